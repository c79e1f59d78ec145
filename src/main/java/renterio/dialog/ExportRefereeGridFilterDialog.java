/*
 * Filters referee-grid export by play days and playing-area sizes, using two checkbox combos. The
 * constructor loads every day of the edition and works out the distinct sizes by reading each lot
 * category's arena-size rule setting. Each combo's check listener keeps its working list in step
 * with the checkboxes, and callers read the result through the getters once the dialog has closed.
 * Unlike the general export filter, these rows have no toggle-all buttons and no grouping choice.
 */
package renterio.dialog;

import common.T;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RuleTemplate;
import modules.cup.impl.TournamentImpl;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;

/**
 * This dialog allows the user to decide for what days and sizes
 * the referee grid shall be printed..
 */
public class ExportRefereeGridFilterDialog extends TitleAreaDialog{

	/**
	 * Provides the edition and sub-cup for loading, and is passed on to the name label providers.
	 */
	private SelectionHandler sh;
	private CheckboxCombo dayCombo, sizeCombo;
	private List<EditionDay> days;
	private List<Size> sizes;
	private List<EditionDay> allDays;
	private List<Size> allSizes;


	public ExportRefereeGridFilterDialog(Shell parentShell, SelectionHandler sh) {
		super(parentShell == null? new Shell(): parentShell);
		this.sh = sh;

		// The day list is kept as returned, and the working days list is a separate copy of it.
		allDays = sh.getEdition().getPlayDays();
		days = new ArrayList<>(allDays);

		/*
		 * Find all different sizes used in the tournament.
		 */
		Set<Size> sizeSet = new LinkedHashSet<>();
		// Each lot category contributes the Size entity loaded by the integer id in its local rule
		// template's arenaSize setting.
		for(Category category : TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories()){
			RuleTemplate rt = category.getLocal(sh.getSubCup(), sh.getEdition()).getRuleTemplate();
			// The setting's integer value is used directly as the entity key. The cast assumes
			// getEntity returns a Size.
			Size size = (Size) SizeImpl.SQL.getEntity(rt.getRuleSetting(RuleTemplate.Settings.arenaSize).getInt());
			// The LinkedHashSet drops repeats while keeping first-seen order; for example,
			// categories with sizes A, B, A yield [A, B]. Whether two values count as repeats
			// depends on how Size defines equality.
			sizeSet.add(size);
		}
		// allSizes is the fixed baseline, and sizes is the working copy that the size combo edits.
		allSizes = new ArrayList<Size>(sizeSet);
		sizes = new ArrayList<Size>(allSizes);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		/*
		 * Create main contents.
		 */
		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
		column.setLayoutData(data);
		InputGrid input = column.createControl(InputGrid.class, SWT.NONE, false);

		/*
		 * Day filter.
		 */
		dayCombo = input.createInputViewer(T.T("Speldagar"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);

		// This row is created with createInputViewer, which returns only the combo, so there is no
		// paired toggle button here.
		dayCombo.setContentProvider(new ListContentProvider());
		dayCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider(T.T("Dag <'index'> <'date' format='date(EEEE)'>"), dayCombo, sh),
																allDays,
																T.T("Exportera fr\u00e5n alla dagar")));

		dayCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				EditionDay day = (EditionDay)event.getElement();
				// Checking appends the day and unchecking removes its first equal occurrence,
				// keeping days in step with the combo.
				if(event.getChecked())
					days.add(day);
				else
					days.remove(day);}});

		// Setting the input before checking all gives the combo elements to check, and a fully
		// checked combo matches the full copy made in the constructor.
		dayCombo.setInput(allDays);
		dayCombo.setAllChecked(true);

		/*
		 * Arena size filter.
		 */
		sizeCombo = input.createInputViewer(T.T("Storlekar p\u00e5 spelplan"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		sizeCombo.setContentProvider(new ListContentProvider());
		sizeCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", sizeCombo, sh),
																allSizes,
																T.T("Exportera fr\u00e5n alla storlekar")));

		// Same add/remove mirroring as for days, but applied to the sizes working list.
		sizeCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Size size = (Size)event.getElement();
				if(event.getChecked())
					sizes.add(size);
				else
					sizes.remove(size);}});

		sizeCombo.setInput(allSizes);
		sizeCombo.setAllChecked(true);

		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		/*
		 * Create title and message.
		 */
		getShell().setText(T.T("Exportera"));
		setTitle(T.T("V\u00e4lj vad du vill exportera"));
		return null;
	}

	/**
	 * True when at least one day is unchecked. Sizes have no matching check, so callers compare
	 * getSizes themselves.
	 */
	public boolean isDaysFiltered(){
		return allDays.size() > days.size();
	}

	/**
	 * Both getters return the live working lists rather than copies.
	 */
	public List<EditionDay> getDays(){
		return days;
	}

	public List<Size> getSizes(){
		return sizes;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		// Standard ids go to the superclass. PROCEED_ID is recorded as the return code and the
		// dialog closes.
		if(buttonId == IDialogConstants.PROCEED_ID){
			setReturnCode(IDialogConstants.PROCEED_ID);
			close();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
