/*
 * Adds a page, shown only when the cup uses the social app module, with one read-only combo that
 * chooses how the bot comments. The choice is stored in the template's botCommentScheme, and happy
 * is the registered default.
 */
package renterio.settings.dialog.holders.cup;

import static common.T.T;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Turneringsapp/Polly [GUD]")
@SettingsTitle("Hur ska polly bete sig?")
@SettingsRequireModule(Cup.Modules.socialapp)
public class CupBotCommentSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupBotCommentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// Every Cup.BotCommentSchemes value is listed through ArrayContentProvider.
		// EnumLabelProvider gets two labels, cheerful and neutral, to show for those values.
		ComboViewer botCommentScheme = inputGrid.createInputViewer(
				T("Beteende:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		botCommentScheme.setContentProvider(new ArrayContentProvider());
		botCommentScheme.setLabelProvider(new EnumLabelProvider(T("Glad"), T("Neutral")));
		botCommentScheme.setInput(Cup.BotCommentSchemes.values());

		register(ControlRegistrationBuilder.combo(botCommentScheme)
				.bindTo("botCommentScheme").defaultValue(Cup.BotCommentSchemes.happy));
	}
}
