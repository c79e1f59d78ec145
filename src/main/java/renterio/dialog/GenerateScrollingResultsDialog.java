/*
 * Lets the user pick a tournament's lot categories and builds a results link for a scrolling view
 * from them. createDialogArea loads the categories, checks all of them, and a check-state listener
 * keeps selectedCategories in step with the checkbox combo. Pressing the generate button writes
 * the result of generateUrl into a read-only text field. generateUrl starts from
 * makeUrlGenerator's cup, subcup and language ids, then adds the edition and a category path. Only
 * a Close button is shown, and runTask does nothing.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.web.core.util.generator.UrlGenerator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.async.AsyncTask;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;

public class GenerateScrollingResultsDialog extends ActionTitleAreaDialog {

	private Edition edition;
	private SubCup subcup;
	private List<LocalCategory> categories;
	/**
	 * Mirrors the checked combo items; generateUrl compares its size with categories to tell
	 * whether every category is checked.
	 */
	private Set<Category> selectedCategories = new HashSet<Category>();

	public GenerateScrollingResultsDialog(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		categories = TournamentImpl.get(edition, subcup).getLotCategories();
		// Every category starts selected, matching setCheckedElements below, so the first link
		// covers all categories.
		selectedCategories.addAll(categories);

		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.setLayoutData(getBodyGridData());

		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, true);
		CheckboxCombo catCombo = ig.createInputViewer(T.T("Klasser:"), CheckboxCombo.class, SWT.BORDER);
		catCombo.setContentProvider(new ListContentProvider());
		catCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", catCombo),	catCombo, T.T("Alla klasser")));
		catCombo.setInput(categories);
		catCombo.setCheckedElements(categories.toArray());
		catCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				if(event.getChecked())
					selectedCategories.add((Category) event.getElement());
				else
					selectedCategories.remove((Category) event.getElement());
			}
		});
			
		final Button generateButton = ig.createInputControl("", Button.class, SWT.PUSH);
		generateButton.setText( T.T("Generera länk nedan"));
		 
		final Text urlText = ig.createInputControl(T.T("Länk:"), Text.class, SWT.BORDER);
		urlText.setEditable(false);
		urlText.addFocusListener( new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selection of the link text goes through an AsyncTask whose runTask is empty, so
				// updateGUI's selectAll is its only effect.
				new AsyncTask() {
					@Override
					protected void updateGUI() {
						urlText.selectAll();
					}
					
					@Override
					protected void runTask() {}
				}.start();
			}
		});
		generateButton.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				urlText.setText( generateUrl() );
			}
		});

		getShell().setText(T.T("Rullande resultat"));
		setTitle(T.T("Rullande resultat"));

		body.layout();

		return body;
	}

	private UrlGenerator makeUrlGenerator() {
		UrlGenerator urlGen = new UrlGenerator();
		urlGen.getIdsGenerator().cup( edition.getCup().getId() );
		urlGen.getIdsGenerator().subCup( subcup.getId() );
		urlGen.getIdsGenerator().lang( edition.getCup().getDefaultLanguage() );

		return urlGen;
	}
		
	private String generateUrl() {
		// With no category checked, the link is an empty string, which clears the text field.
		if (selectedCategories.size() == 0) {
			return "";
		}
				
		UrlGenerator urlGen = makeUrlGenerator();
		urlGen.getIdsGenerator().editionName(edition.getId()).param("wrap", "clean");
		urlGen.setHostType(UrlGenerator.HostType.Results);
		// If every category is checked, the path carries no ids. For example, with categories 4
		// and 9 and only 9 checked, the path is /scrolling2/9; with both checked it is
		// /scrolling2. Ids are joined with commas in the set's iteration order.
		if (categories.size() == selectedCategories.size()) {
			urlGen.setPath("/scrolling2");
		} else {
			List<Integer> ids = new ArrayList<Integer>();
			for (Category cat : selectedCategories) {
				ids.add(cat.getId());
			}
			urlGen.setPath("/scrolling2/"+Util.join(ids, ","));
		}

		return urlGen.getAbsoluteUrl();
	}
	
	
	
	@Override
	protected boolean doPrepare(int selection) {
		if (selection == IDialogConstants.OK_ID)
			return true;
		return false;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default buttons with a single Close button, which is the default button.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected void init() {
		getShell().layout();
	}

	protected void validate() {}

	@Override
	protected void runTask(ProgressListener pl, int selection) {}
}
