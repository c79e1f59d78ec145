/*
 * Shows a modal title-area dialog that asks which arena of the edition's cup matches a piece of
 * text, and whether that choice should be remembered. createDialogArea builds a read-only label
 * with the text, a combo of the cup's arenas sorted by their 'arena_simple' formatted name, and a
 * checkbox. The combo's listener writes arena and the checkbox writes save. Once the dialog has
 * closed, callers read getArena and shouldSave.
 */
package renterio.schedulenew.imports;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class ChooseArenaDialog extends TitleAreaDialog {

	/**
	 * Set only by the combo's selection listener; null until a selection event arrives.
	 */
	private Arena arena;
	private String name;
	/**
	 * Starts true to match the checkbox's initial checked state, so leaving it untouched means
	 * save.
	 */
	private boolean save;
	private Edition edition;
	private SubCup subcup;

	public ChooseArenaDialog(Shell parentShell,String name, Edition edition, SubCup subcup) {
	    super(parentShell);
		this.save = true;
		this.name = name;
		this.edition = edition;
		this.subcup = subcup;
	}

	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);


        Label label = new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_CENTER|GridData.GRAB_VERTICAL);

        InputGrid column = new InputGrid(parent, 0);
        column.setLayoutData(gridData);


        CLabel textControl = column.createInputControl("Text:", CLabel.class, SWT.NONE);
        textControl.setText(name);
        // Arenas come from the byCupAndEdition lookup for the edition's cup and the edition
        // itself; the list is sorted in place below.
        final List<Arena> arenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, edition.getCup(), edition);
        Collections.sort(arenas, new Comparator<Arena>() {
            @Override
            public int compare(Arena o1, Arena o2) {
                // Both sides use the same format as the label provider and the matching loop, so
                // the combo's order follows the displayed names, compared case-sensitively.
                String name1 = o1.getName().format(edition.getCup().getFormats().format("<*'arena_simple'*>"));
                String name2 = o2.getName().format(edition.getCup().getFormats().format("<*'arena_simple'*>"));
                return name1.compareTo(name2);
            }
        });
        ComboViewer combo = column.createInputViewer(T.T("Välj spelplats:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        combo.setContentProvider(new ListContentProvider());
        NameableLabelProvider arenaLabelProvider = new NameableLabelProvider("<*'arena_simple'*>", combo, edition, subcup);
        combo.setLabelProvider(arenaLabelProvider);
        combo.addSelectionChangedListener(new SelectionChangedListener<Arena>() {
            public void selectionChanged(Arena object) {
                arena = object;
            }
        });
        combo.setInput(arenas);
        // Shows up to 30 arenas before the dropdown scrolls.
        combo.getCombo().setVisibleItemCount(30);


        // Preselects the arena whose formatted name equals the text ignoring case, defaulting to
        // index 0 when none match; with several matches the last one wins, e.g. text 'hall a'
        // against 'Hall A' at index 3 selects index 3.
        int selectIndex = 0;
        for (int i = 0; i < arenas.size(); i++) {
            Arena arenaItem = arenas.get(i);

            String label1 = arenaItem.getName().format(edition.getCup().getFormats().format("<*'arena_simple'*>"));
            System.out.println(label1 + "==" + name);
            if(StringUtils.equalsIgnoreCase(label1, name)) {
                selectIndex = i;
            }
        }
        ViewerHandler.select(combo, selectIndex);


        final Button check = column.createInputControl("", Button.class, SWT.CHECK);
        check.setText(T.T("Använd direkt nästa gång"));
        check.setSelection(true);
        check.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                save = check.getSelection();
            }
        });

        label = new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Välj spelplats"));
		setTitle(T.T("Välj spelplats"));
		setMessage(T.T("Vilken spelplats motsvarar den här texten?"));

		return null;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter confirms the current selection.
		createButton(parent, IDialogConstants.OK_ID , "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}

	public Arena getArena() {
		return arena;
	}

	/**
	 * Reflects the checkbox as last toggled; true if it was never touched.
	 */
	public boolean shouldSave() {
		return save;
	}

}
