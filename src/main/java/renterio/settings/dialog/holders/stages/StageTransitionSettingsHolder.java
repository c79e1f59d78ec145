/*
 * Settings page for the transitions between stages. All editing happens in a TransitionViewer that
 * takes the whole supermodel as input. buildUI creates that viewer and registers the five
 * transition field names, and show() sets the input again each time the page is shown, so the
 * viewer rebuilds from the current model state.
 */
package renterio.settings.dialog.holders.stages;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.SettingsHolderImpl;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.SuperModel;

@SettingsHolder.Multi
@SettingsHolder.CustomViewer
@SettingsTitle("Övergångar")
@SettingsPath("Lottning/Stadier/Övergångar")
@SettingsTags({"Slutspel", "Gruppspel", "Stadier"})
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
public class StageTransitionSettingsHolder extends SettingsHolderImpl<StageTransitionsModel.StageTransitionModelTemplate> {

	private Cup cup;
	private TransitionViewer viewer;
	// Kept so show() can hand the same supermodel to the viewer again later.
	private SuperModel supermodel;

	public StageTransitionSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.stageTransitionsModel());
		this.cup = supermodel.getCup();
		this.supermodel = supermodel;
	}
	
	public void buildUI(final SuperModel supermodel, ColumnGrid parent) {
		
		viewer = parent.createControl(TransitionViewer.class, 0, true);
		// The viewer receives the whole supermodel rather than a single list, so it can read
		// whatever it needs from it.
		viewer.setInput(supermodel);

		registerFieldName("from", "to", "divisionSize", "maxTeamRank", "type");
	}

	public void show() {
		// Setting the input again makes the viewer pick up stage changes made on other pages since
		// it was last shown.
		viewer.setInput(supermodel);
	}

	// Hides or shows the viewer and lays out its parent again so the space is reclaimed.
	public void setVisible(boolean visible) {
		viewer.setVisible(visible);
		viewer.getParent().layout();
	}

	public StructuredViewer buildTemplateViewer(SuperModel supermodel,
			Composite parent, ISelectionChangedListener listener) {
		return null;
	}
}
