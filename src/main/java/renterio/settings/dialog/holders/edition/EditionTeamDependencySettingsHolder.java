/*
 * Builds the team-relation settings page on the edition settings model. It adds three checkboxes,
 * for player, leader and other team relations, and follows each with a minimum-rest spinner. Every
 * spinner registration carries a requireThat on its own checkbox property being true, which ties
 * the rest value to that toggle. The annotations give the path, title and planning or cup-admin
 * permissions, and a not condition on the simple module.
 */
package renterio.settings.dialog.holders.edition;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionSettingsModel;
import renterio.settings.dialog.models.EditionSettingsModel.EditionSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Schema/Automatiskt/Lagrelationer")
@SettingsTitle("Lagrelationer - Automatisk schemaläggning")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@SettingsRequireModule(not = Cup.Modules.simple)
public class EditionTeamDependencySettingsHolder extends ViewerSettingsHolder<EditionSettingsTemplate> {
	// Uses the supermodel's EditionSettingsModel as this holder's model, which matches the
	// EditionSettingsTemplate type parameter.
	public EditionTeamDependencySettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(EditionSettingsModel.class));
	}
    // Adds the three toggle-and-rest pairs in a fixed order. The two locals are reused, and each
    // control is registered before its variable is reassigned.
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Spinner spinner;
	    Button button;

        // Created with the placeholder label string; the visible text comes from setText two lines
        // below.
        button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("usePlayerTeamDependenciesInSchedule")); //$NON-NLS-1$
	    button.setText(T.T("Lag med lagrelationer med Spelare ska inte spela samtidigt")); //$NON-NLS-1$

		spinner = createInputControl(T.T("Minsta vila (spelare):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		// Property names are plain strings and must match the model. The spinner's requireThat
		// names the checkbox property bound just above it.
		register(ControlRegistrationBuilder.spinner(spinner).bindTo("playerTeamDependencyRest").requireThat("usePlayerTeamDependenciesInSchedule", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Leader pair, built the same way; its spinner depends on
		// useLeaderTeamDependenciesInSchedule.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useLeaderTeamDependenciesInSchedule")); //$NON-NLS-1$
	    button.setText(T.T("Lag med lagrelationer med Ledare ska inte spela samtidigt")); //$NON-NLS-1$
	    
		spinner = createInputControl(T.T("Minsta vila (ledare):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("leaderTeamDependencyRest").requireThat("useLeaderTeamDependenciesInSchedule", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The third pair covers any team relation that is neither a player nor a leader relation.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useOtherTeamDependenciesInSchedule")); //$NON-NLS-1$
	    button.setText(T.T("Lag med andra lagrelationer ska inte spela samtidigt")); //$NON-NLS-1$
	    
		spinner = createInputControl(T.T("Minsta vila (annat):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("otherTeamDependencyRest").requireThat("useOtherTeamDependenciesInSchedule", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
