/*
 * Builds the general page for a cup edition: a display name, a technical name limited to letters
 * and digits, and two extra combos. A tournament state combo appears only for privileged users,
 * and an onboarding state combo only in a developer context. These are two separate checks, so
 * either combo can appear without the other. Every control is bound to a property of the edition
 * model.
 */
package renterio.settings.dialog.holders.cup;

import common.T;
import common.context.Context;
import common.privileges.HierarchyGuard;

import db.state.TournamentStateFSM;

import modules.cup.impl.EditionImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.verifiers.VerifyRegexListener;

@SettingsPath("Cup")
@SettingsTags("År")
@SettingsTitle("[GUD] Edition")
public class EditionGeneralSettingsHolder extends ViewerSettingsHolder<EditionModel.EditionTemplate> {

	public EditionGeneralSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(EditionModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Text name = inputGrid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(name).bindTo("name"));

		Text alphaName = inputGrid.createInputControl(T.T("Tekniskt namn:"), Text.class, SWT.BORDER);
		// Only ASCII letters and digits can be typed, with no spaces, hyphens or underscores. The
		// * also allows an empty name.
		alphaName.addVerifyListener(new VerifyRegexListener("[a-zA-Z0-9]*"));
		register(ControlRegistrationBuilder.text(alphaName).bindTo("alphaName"));

		// When this check fails the combo is never registered, so tournamentState can't be changed
		// from this page.
		if (HierarchyGuard.isGod()) {
			ComboViewer tournamentState = inputGrid.createInputViewer(T.T("[GUD] Tournament state:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			tournamentState.setContentProvider(new ArrayContentProvider());
			tournamentState.setLabelProvider(new StandardLabelProvider() {

				@Override
				public String getText(Object o) {
					// The cast relies on setInput below supplying only EditionImpl.TournamentState
					// values, and human() gives the readable caption.
					final EditionImpl.TournamentState ts = (EditionImpl.TournamentState) o;
					return ts.human();
				}

			});
			tournamentState.setInput(EditionImpl.TournamentState.values());
			register(ControlRegistrationBuilder.combo(tournamentState).bindTo("tournamentState"));
		}

		// This is gated on the developer context rather than the privilege check above, even
		// though the label carries the same prefix.
		if (Context.getContext().isDeveloperContext()) {

			ComboViewer onboardingState = inputGrid.createInputViewer(T.T("[GUD] Onboarding state:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			onboardingState.setContentProvider(new ArrayContentProvider());
			onboardingState.setLabelProvider(new StandardLabelProvider() {

				@Override
				public String getText(Object o) {
					final TournamentStateFSM.OnboardingTournamentState ts = (TournamentStateFSM.OnboardingTournamentState) o;
					// The raw toString() is shown, so the captions are the enum constant names as
					// declared.
					return ts.toString();
				}

			});
			onboardingState.setInput(TournamentStateFSM.OnboardingTournamentState.values());
			register(ControlRegistrationBuilder.combo(onboardingState).bindTo("onboardingState"));
		}
	}

}
