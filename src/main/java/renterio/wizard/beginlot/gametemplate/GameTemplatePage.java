/*
 * Offers as image choices every game template the wizard has a handler for, and marks the
 * templates used by the cup's other editions as defaults. Running or leaving the page stores the
 * selection in the wizard. It then calls tearPages(1) on the template chapter and runs the new
 * template's handler. If a settings chapter exists, the settings and category chapters are
 * refreshed as well.
 */
package renterio.wizard.beginlot.gametemplate;

import common.T;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

import renterio.Group;
import renterio.ImageChooserViewer;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardChapter;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.categories.CategoryChapter;
import renterio.wizard.beginlot.settings.SettingsChapter;

public class GameTemplatePage extends WizardPage {

	/**
	 * Fills the two %d placeholders with the cup and this edition. It excludes the current edition
	 * and empty values, and DISTINCT lists each template name once.
	 */
	private static final Query getGameTemplates = new Query(GameTemplatePage.class, 0,
			"SELECT DISTINCT gameTemplate FROM cm.editions WHERE cupId = %d AND id != %d AND gameTemplate != ''");
	private ImageChooserViewer viewer;
	private BeginLotWizard wizard;

	public GameTemplatePage(BeginLotWizard wizard) {
		this.wizard = wizard;
		tipwidth = 160;
	}

	@Override
	public Control createControl(Group g) {
		viewer = g.createBodyViewer(ImageChooserViewer.class, SWT.BORDER | SWT.CHECK);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
			
			@Override
			public Image getImage(Object object) {
				Edition.GameTemplates t = (Edition.GameTemplates) object;
				// Object is one of the GameTemplates values set as input below. Each has a
				// handler, so the handler lookup in both methods has something to call.
				return GUI.loadImage(wizard.getGameTemplateHandler(t).getImage(), true);
			}

			@Override
			public String getText(Object object) {
				Edition.GameTemplates t = (Edition.GameTemplates) object;
				return wizard.getGameTemplateHandler(t).getLabel();
			}
			
		} );
		// Only the templates that the wizard has a handler for can be chosen.
		List<Edition.GameTemplates> templates = new ArrayList<Edition.GameTemplates>();
		for (Edition.GameTemplates t : Edition.GameTemplates.values())
			if (wizard.getGameTemplateHandler(t) != null)
				templates.add(t);
		viewer.setInput(templates.toArray());
		setDefaults();
		viewer.refresh();
		GUI.highlight(viewer.getControl());
		return viewer.getControl();
	}

	@Override
	public String getLabel() {
		return T.T("Välj en spelmall");
	}

	@Override
	public String getTipText() {
		// The longer tip, which says the template applies to every sport, appears only when the
		// edition has more than one subcup.
		if(wizard.getEdition().getSubCups().size() > 1)
			return T.T("Välj vilken spelmall som passar din turnering. Samma spelmall kommer att användas till alla sporterna i turneringen.");
		else
			return T.T("Välj vilken spelmall som passar din turnering");
	}

	// Marks the game templates used by the cup's other editions as defaults
	private void setDefaults() {
		DataSet ds = getGameTemplates.runQuery(wizard.getEdition().getCup(), wizard.getEdition());
		List<Edition.GameTemplates> used = new ArrayList<Edition.GameTemplates>();
		while(ds.next())
			used.add(Edition.GameTemplates.valueOf(ds.getString()));
		viewer.setDefaults(used);
	}

	@Override
	public void init() {
		// Reselects the template the wizard already holds, so returning to the page keeps the
		// earlier choice.
		if(wizard.getGameTemplate() != null)
			viewer.setSelection(new StructuredSelection(wizard.getGameTemplate()));
		else
			ViewerHandler.select(viewer);
	}

	@Override
	public boolean leave() {
		// Leaving commits the selection just as running does.
		return run();
	}

	@Override
	public boolean run() {
		Edition.GameTemplates gt = (Edition.GameTemplates) GUI.getSelection(viewer);
		// Set first because CategoryChapter.refresh reads wizard.getGameTemplate() to decide
		// whether a league stage needs category pages.
		wizard.setGameTemplate(gt);
		IWizardChapter chapter = wizard.getChapter(GameTemplateChapter.class);
		chapter.tearPages(1);
		wizard.getGameTemplateHandler().run();
		// Only the settings chapter is checked for null, but when it exists both it and the
		// category chapter are refreshed.
		if(wizard.getChapter(SettingsChapter.class) != null) {
			wizard.getChapter(SettingsChapter.class).refresh();
			wizard.getChapter(CategoryChapter.class).refresh();
		}
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
