/*
 * Builds a sashed part whose left panel lists the cup forms, whose body holds two tile grids and
 * whose right story panel holds a settings grid. Choosing a form calls showForm, which wraps the
 * form in an SWTFormWrapper. It then fills the used tiles with the form's parts and tasks, and the
 * unused tiles with what the wrapper reports as unused. Choosing a tile calls showSettings, which
 * builds that tile's settings from the wrapper showForm stored last. So formWrapper is the state
 * the two handlers share. A refresh reloads the list from the edition and sub-cup of the selection
 * handler.
 */
package renterio.regman.form;

import common.T;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.CupForm;
import modules.regman.impl.forms.club.CupFormImpl;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.SelectionChangedListener;
import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.main.SashedProgramPart;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.SWTFormWrapper;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.newform.CreateFormWizard;

/**
 * Lists the registration forms of the edition and sub-cup. The parts and tasks of the chosen form
 * are shown as tiles, the used ones above the unused; the settings of a chosen tile open on the
 * right. New forms are made with the form wizard.
 */
public class FormDesignerPart extends SashedProgramPart {

	/**
	 * Set in createButtonPanel; doRefresh skips it while it is null or its control is disposed.
	 */
	private ListViewer formsViewer;
	private FormTaskComposite usedTiles;
	private FormTaskComposite unusedTiles;
	private ColumnGrid settings;
	/**
	 * Null while no form is chosen. Tiles exist only when a form was chosen, so a tile selection
	 * always finds this set.
	 */
	private SWTFormWrapper<?> formWrapper;

	public FormDesignerPart() {
		super(SWT.V_SCROLL, SWT.V_SCROLL);
	}

	@Override
	public String getButtonLabel() {
		return T.T("Formulär");
	}

	@Override
	public Color getButtonColor() {
		// Takes the second color of the system triade; the mail part takes the third.
		return GUI.getSystemTriade()[1];
	}

	@Override
	public boolean dispose() {
		return true;
	}

	@Override
	public void show() {
		refresh();
	}

	@Override
	protected void doRefresh() {
		if (formsViewer != null && !formsViewer.getControl().isDisposed()) {
			// The input is the list of forms matching both the current edition id and the current
			// sub-cup id.
			formsViewer.setInput(CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId()));
		}
	}

	@Override
	protected Image loadImage() {
		return null;
	}

	@Override
	protected Composite createButtonPanel(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		CLabel title = grid.createControl(CLabel.class, SWT.NONE, false);
		title.setText(T.T("Formulär"));
		GUI.setLarge(title);

		// SWT.SINGLE keeps the selection to one form, which is what the listener below expects.
		formsViewer = grid.createViewer(ListViewer.class, SWT.BORDER | SWT.SINGLE, true);
		formsViewer.setContentProvider(new ListContentProvider());
		formsViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CupForm<?>) element).getName().format("<'name'>");
			}
		});
		formsViewer.addSelectionChangedListener(new SelectionChangedListener<CupForm<?>>() {
			@Override
			public void selectionChanged(CupForm<?> form) {
				// showForm also accepts null: it then empties both tile grids and drops the
				// wrapper.
				showForm(form);
			}
		});

		ImageLinkButton create = grid.createControl(ImageLinkButton.class, SWT.NONE, false);
		create.setText(T.T("Skapa nytt formulär"));
		create.setImage("images/silk/add.png");
		create.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				WizardDialog dialog = new WizardDialog(formsViewer.getControl().getShell());
				dialog.setWizard(new CreateFormWizard(sh));
				dialog.open();
				// Refreshing after the wizard reloads the form list, so a form it created can
				// appear.
				refresh();
			}
		});
		return grid;
	}

	@Override
	protected Composite createBodyPanel(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		CLabel used = grid.createControl(CLabel.class, SWT.NONE, false);
		used.setText(T.T("Delar i formuläret"));
		// Both grids come from createTiles, so selecting a tile in either grid shows its settings
		// the same way.
		usedTiles = createTiles(grid);
		CLabel unused = grid.createControl(CLabel.class, SWT.NONE, false);
		unused.setText(T.T("Delar som inte används"));
		unusedTiles = createTiles(grid);
		return grid;
	}

	@Override
	protected Composite createStoryPanel(Composite parent) {
		// Stays empty, with the story panel hidden, until a tile is selected.
		settings = new ColumnGrid(parent, SWT.NONE);
		return settings;
	}

	private FormTaskComposite createTiles(ColumnGrid grid) {
		FormTaskComposite tiles = new FormTaskComposite(grid, SWT.NONE) {
			// The empty override gives the tiles no drag source listener.
			@Override
			public void addDragSourceListener(FormTaskComponent component) {
			}
		};
		tiles.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
		tiles.setContentProvider(new ArrayContentProvider());
		tiles.addSelectionListener(new SelectionListener() {
			@Override
			public void select(CustomComponent component, boolean selected) {
				// Only a selection acts; a deselection leaves the current settings in place.
				if (selected) {
					showSettings(((FormTaskComponent) component).getObject());
				}
			}
		});
		return tiles;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showForm(CupForm<?> form) {
		// Clearing the settings and hiding the panel first keeps a previous form's tile settings
		// from staying on screen.
		settings.clear();
		hideStoryPanel();
		if (form == null) {
			formWrapper = null;
			usedTiles.setInput(new Object[0]);
			unusedTiles.setInput(new Object[0]);
		} else {
			formWrapper = new SWTFormWrapper(form, sh);
			// Parts and tasks go into one Enum list, parts first. For example, two parts and one
			// task give three used tiles in that order.
			List<Enum> used = new ArrayList<Enum>(form.getFormParts());
			used.addAll(form.getFormTasks());
			// The unused side comes from the wrapper, not from the form itself.
			List<Enum> unused = new ArrayList<Enum>(formWrapper.getUnusedParts());
			unused.addAll(formWrapper.getUnusedTasks());
			usedTiles.setInput(used.toArray());
			unusedTiles.setInput(unused.toArray());
		}
		// Both grids are refreshed and the whole content is laid out again in either branch, since
		// the number of tiles changes.
		usedTiles.refresh();
		unusedTiles.refresh();
		getContent().layout(true, true);
	}

	private void showSettings(final Enum part) {
		settings.clear();
		// The listener refreshes the selection handler whenever the settings fire an event, so
		// other views pick up the change.
		FormPartSettingsFactory.createSidebarSettings(settings, part, formWrapper, new Listener() {
			@Override
			public void handleEvent(Event event) {
				sh.refresh();
			}
		});
		// The panel is shown after it is filled; the layout call then places the new controls.
		showStoryPanel();
		settings.layout(true, true);
	}
}
