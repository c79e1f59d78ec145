/*
 * Builds the cup naming page: display name, SMS sender, technical name, mail sender name and
 * address, and organizer. Input filters on the SMS and technical-name fields limit which
 * characters can be typed. The mail sender fields take their defaults from the name and
 * technical-name fields. The technical name shares a row with a button that copies its current
 * text to the system clipboard. The organizer combo adds an extra '(Ingen)' entry, which the
 * registration maps to null.
 */
package renterio.settings.dialog.holders.cup;

import static common.T.T;

import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.ImageButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper;
import renterio.verifiers.VerifyRegexListener;

@SettingsPath("Cup")
@SettingsTags({ "Namn", "Språk", "Valuta", "SMS" })
@SettingsTitle("Olika namn [GUD]")
public class CupGeneralSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	// Shared by the organizer content provider and the registration's valueMeansNull, so the extra
	// entry and the null mapping refer to the same string.
	private static final String NO_ORGANIZER = "(Ingen)";

	public CupGeneralSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		Text name = inputGrid.createInputControl(T("Namn:"), Text.class,
				SWT.BORDER);
		register(ControlRegistrationBuilder.text(name).bindTo("name"));

		Text smsName = inputGrid.createInputControl(T("SMS-avsändare:"),
				Text.class, SWT.BORDER);
		// The pattern allows only ASCII letters and digits, zero to eleven characters. For
		// example, 'SummerCupABC' has 12 characters and is too long.
		smsName.addVerifyListener(new VerifyRegexListener("[a-zA-Z0-9]{0,11}"));
		register(ControlRegistrationBuilder.text(smsName).bindTo("smsName"));

		// Margins are removed so the row adds no extra padding around the text field and the copy
		// button.
		RowGrid alphaNameRg = createInputControl(T("Tekniskt namn:"),
				RowGrid.class, SWT.NONE);
		alphaNameRg.removeMargins();

		Text alphaName = alphaNameRg.createControl(Text.class, SWT.BORDER, true);
		// \w* admits only letters, digits and underscore, so spaces and dashes are rejected.
		alphaName.addVerifyListener(new VerifyRegexListener("\\w*"));
		// Registered with Require.NO as its edit rule, unlike the other fields here, which
		// register with none.
		register(
				ControlRegistrationBuilder.text(alphaName)
					.bindTo("alphaName")
					.require(RequireControllerWrapper.Require.NO));

		final ImageButton copyEmail = alphaNameRg.createControl(
				ImageButton.class, SWT.PUSH, false);
		copyEmail.setImage("images/silk/page_copy.png");
		copyEmail.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// A new Clipboard is opened on each click and disposed right after, which releases
				// its native resources. The text copied is whatever the field currently shows,
				// whether saved or not.
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[] { alphaName.getText() },
						new Transfer[] { textTransfer });
				clipboard.dispose();
			}
		});

		Text mailSenderName = inputGrid.createInputControl(T("Mail-avsändare:"),
				Text.class, SWT.BORDER);
		// defaultFrom('name') names the display-name field as the source of this field's default.
		register(
				ControlRegistrationBuilder.text(mailSenderName)
					.bindTo("mailSenderName")
					.defaultFrom("name"));

		Text mailSenderAlphaName = inputGrid.createInputControl(
				T("Mail-avsändaradress:"), Text.class, SWT.BORDER);
		// Uses the same word-character filter as the technical name, which is also its default
		// source.
		mailSenderAlphaName.addVerifyListener(new VerifyRegexListener("\\w*"));
		register(
				ControlRegistrationBuilder.text(mailSenderAlphaName)
					.bindTo("mailSenderAlphaName")
					.defaultFrom("alphaName"));

		ComboViewer organizer = inputGrid.createInputViewer(T("Arrangör:"),
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		organizer.getCombo().setVisibleItemCount(25);
		// Wraps the organizer entity list with one extra '(Ingen)' item, so that no organizer can
		// be picked.
		organizer.setContentProvider(ExtraItemProvider.single(
				new EntityProvider<Organizer>(Organizer.class, OrganizerImpl.getAll),
				NO_ORGANIZER));
		// The label combines name, nation code and organisation number, e.g. 'Name (code number)'.
		organizer.setLabelProvider(new NameableLabelProvider(
				"<'name'> (<'nation.code'> <'orgNumber'>)", organizer));
		organizer.setInput(new Object[0]);
		// Choosing the NO_ORGANIZER entry stores null in the template's organizer field.
		register(
				ControlRegistrationBuilder.combo(organizer)
					.bindTo("organizer")
					.valueMeansNull(NO_ORGANIZER));
		((GridData) organizer.getCombo().getParent().getLayoutData()).horizontalSpan = 1;

	}
}
