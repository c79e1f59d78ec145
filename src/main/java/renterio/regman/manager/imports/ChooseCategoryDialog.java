/*
 * Asks the user which registration category an imported piece of text stands for. The text is
 * shown above a read-only combo filled with the categories of the given edition and subcup. The
 * combo's listener and the create button both write the choice into a field that getCategory
 * returns after the dialog closes, and shouldSave reports the checkbox beside it. The create
 * button instead builds a new category named after the text, commits it, and closes the dialog as
 * if OK were pressed.
 */
package renterio.regman.manager.imports;

import common.ProgressAdapter;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;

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
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class ChooseCategoryDialog extends TitleAreaDialog {

	private Category category;
	private String name;
	/**
	 * Starts true to match the checkbox, which is created already ticked; the create button also
	 * forces it true whatever the checkbox shows.
	 */
	private boolean save = true;
	private Edition edition;
	private SubCup subcup;

	public ChooseCategoryDialog(Shell shell, Edition edition, SubCup subcup, String name) {
		super(shell);
		this.name = name;
		this.edition = edition;
		this.subcup = subcup;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Image img = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(img);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.VERTICAL_ALIGN_CENTER);
		final InputGrid column = new InputGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		CLabel textLabel = column.createInputControl("Text:", CLabel.class, SWT.NONE);
		textLabel.setText(name);

		final ComboViewer viewer = column.<ComboViewer> createInputViewer(
				common.T.T("Välj klass:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		viewer.setContentProvider(new ListContentProvider<Category>());
		viewer.setLabelProvider(new NameableLabelProvider<Category>("<'name'>", viewer));
		// Registered before setInput and the initial select, so any selection those calls make is
		// already recorded in category.
		viewer.addSelectionChangedListener(new SelectionChangedListener<Category>() {
			@Override
			public void selectionChanged(Category object) {
				category = object;
			}
		});
		viewer.setInput(TournamentImpl.get(edition, subcup).getRegistrationCategories());
		viewer.getCombo().setVisibleItemCount(30);

		ViewerHandler.select(viewer);

		final Button createCategoryButton = column.createInputControl("",
				Button.class, SWT.NONE);
		createCategoryButton.setText(common.T.T("Skapa ny klass med detta namn"));
		createCategoryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Builds a model for this edition and subcup and adds one template to its
				// categories model, with both name and short name set to the imported text.
				// Manifest then commits the model, and only after that is the template's category
				// field read as the choice. okPressed closes the dialog with the OK code, so the
				// caller sees the new category as if it had been picked.
				SuperModel supermodel = new SuperModel(edition, subcup);
				CategoriesModel model = supermodel.categoriesModel();
				supermodel.buildModel(model);
				CategoriesModel.CategoryModelTemplate c = model.create();
				c.name = name;
				c.shortName = name;
				supermodel.manifest(new ProgressAdapter());
				category = c.category;
				save = true;
				okPressed();
			}
		});

		final Button check = column.createInputControl("", Button.class, SWT.CHECK);
		check.setText(common.T.T("Använd direkt nästa gång"));
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		getShell().setText(common.T.T("Välj klass"));
		setTitle(common.T.T("Välj klass"));
		setMessage(common.T.T("Vilken klass motsvarar den här texten?"));

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "OK", true);
		createButton(parent, CANCEL, common.T.T("Avbryt"), false);
	}

	/**
	 * Stays null unless the combo's listener or the create button assigned a category.
	 */
	public Category getCategory() {
		return category;
	}

	public boolean shouldSave() {
		return save;
	}
}
