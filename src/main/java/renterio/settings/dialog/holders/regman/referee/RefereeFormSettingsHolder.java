/*
 * Builds the referee settings page, where each checkbox, text area and combo is created in a grid
 * and then registered through ControlRegistrationBuilder against a named property of
 * RefereeFormSettingsTemplate. The master checkbox bound to useReferees is the condition that most
 * of the other registrations name in requireThat. Some controls also depend on a second flag:
 * mustEnterBankingInfo on shouldEnterBankingInfo, the contract text on hasContractPart, the
 * departure checkbox and arrival text on shouldAskForArrivalInformation, and the role list on
 * shouldAskForRefereeRole. The registration form block, the birth-date combo and the arrival block
 * are laid out in that order, with the last two placed in the indented grid.
 */
package renterio.settings.dialog.holders.regman.referee;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.LocalRefereeForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.CheckboxCombo;
import renterio.Group;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Domare")
@SettingsTitle("Domare")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.referee })
@SettingsRequireModule(Cup.Modules.referee)
public class RefereeFormSettingsHolder extends ViewerSettingsHolder<RefereeFormSettingsModel.RefereeFormSettingsTemplate> {

	public RefereeFormSettingsHolder(final SuperModel supermodel) {
		// Looks up the referee form model from the supermodel and hands it to the base holder, so
		// every bindTo name below must match a property of that model's template.
		super(supermodel, supermodel.model(RefereeFormSettingsModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// -- Main --
		final Button enabled = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		enabled.setText(T.T("Hantera domare och domartillsättning av matcher"));
		// This is the master switch: its property name, useReferees, is what the later requireThat
		// calls refer to, so renaming it here means renaming it in each of them.
		register(ControlRegistrationBuilder //
				.button(enabled).bindTo("useReferees") //
				.help(T.T(""
						+ "Är rutan iklickad kommer det att finnas ett anmälningsformulär för domare så att de kan anmäla sig via hemsidan. "
						+ "Ni kommer att kunna tillsätta domarna till de matcher som ni schemalägger")));

		Button registrationOpen = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		registrationOpen.setText(T.T("Öppna domaranmälan"));
		// Registers a condition on useReferees being true, so the open-registration flag sits
		// under the master switch.
		register(ControlRegistrationBuilder.button(registrationOpen) //
				.bindTo("registrationOpen") //
				.requireThat("useReferees", true) //
				.help(T.T("Är rutan iklickad kan domare själva anmäla sig via anmälningsformuläret. "
						+ "Är anmälan stängd kan du fortafarande anmäla domare som administratör. "
						+ "Antingen via formuläret eller genom att importera domare via en excelfil.")));

		{ // Indent
			// Rebinds the method parameter rather than a local variable, so the indented grid
			// stays in use after this block closes, and the birth-date combo and the arrival group
			// below are also created in it.
			inputGrid = inputGrid.createIndentedInputGrid();

			final Group group = inputGrid.createInputControl("NO LABEL", Group.class, 0);
			group.setText(T.T("Domaranmälan"));

			// The group's body is a separate grid; bindHelp ties it to the outer indented grid so
			// that help text from the controls inside has somewhere to be shown.
			InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, 0);
			ig.bindHelp(inputGrid);

			// The trailing true and the 200-pixel height hint give the text area a fixed, taller
			// box; the cast assumes createVerticalInputControl has set GridData as the layout
			// data.
			LangTextArea refereeRegistrationInfo = ig.createVerticalInputControl(
					T.T("Information överst i anmälan:"), LangTextArea.class, 0, true);
			((GridData) refereeRegistrationInfo.getLayoutData()).heightHint = 200;
			register(ControlRegistrationBuilder //
					.langText(refereeRegistrationInfo).bindTo("refereeRegistrationInfo") //
					.requireThat("useReferees", true));
			Button shouldEnterBankingInfo = ig.createInputControl("", Button.class, SWT.CHECK);
			shouldEnterBankingInfo.setText(T.T("Låt domarna ange information om sitt bankkonto"));
			register(ControlRegistrationBuilder //
					.button(shouldEnterBankingInfo).bindTo("shouldEnterBankingInfo") //
					.requireThat("useReferees", true) //
					.help(T.T("Så att ni kan betala dem enklare")));

			Button mustEnterBankingInfo = ig.createInputControl("", Button.class, SWT.CHECK);
			mustEnterBankingInfo.setText(T.T("Tvinga dem att ange information om sitt bankkonto"));
			// Carries two conditions, useReferees and shouldEnterBankingInfo, so requiring bank
			// details is tied to first letting referees enter them.
			register(ControlRegistrationBuilder //
					.button(mustEnterBankingInfo).bindTo("mustEnterBankingInfo") //
					.requireThat("useReferees", true) //
					.requireThat("shouldEnterBankingInfo", true) //
					.help(T.T("Så att ni kan betala dem enklare")));

			Button shouldAskForRefereeNr = ig.createInputControl("", Button.class, SWT.CHECK);
			shouldAskForRefereeNr.setText(T.T("Kräv att domarna anger sitt domarnummer"));
			register(ControlRegistrationBuilder //
					.button(shouldAskForRefereeNr).bindTo("shouldAskForRefereeNr") //
					.requireThat("useReferees", true) //
					.help(T.T("Om denna rutan är ikryssad måste domarna ange sitt domarnummer")));

			// The checkbox is only created when the cup uses the refereeRegister module; for other
			// cups mayOnlyRegisterFromRegister has no control on this page.
			if (supermodel.getCup().uses(Cup.Modules.refereeRegister)) {
				Button mayOnlyRegisterFromRegister = ig.createInputControl("", Button.class, SWT.CHECK);
				mayOnlyRegisterFromRegister.setText(T.T("Kräv att domarna finns i registret"));
				register(ControlRegistrationBuilder //
						.button(mayOnlyRegisterFromRegister).bindTo("mayOnlyRegisterFromRegister") //
						.requireThat("useReferees", true) //
						.help(T.T("Om denna rutan är ikryssad måste domarna finnas i registret")));
			}

			{
				final Button shouldAskForExtraEmails = ig.createInputControl("", Button.class, SWT.CHECK);
				shouldAskForExtraEmails.setText(T.T("Låt domarna ange extra epostadresser"));
				register(ControlRegistrationBuilder //
						.button(shouldAskForExtraEmails).bindTo("shouldAskForExtraEmails") //
						.requireThat("useReferees", true) //
						.help(T.T(""
								+ "Om denna rutan är ikryssad får domarna möjlighet att fylla i extra epostadresser som mail kommer att skickas till")));
			}

			Button hasPartnerPart = ig.createInputControl("", Button.class, SWT.CHECK);
			hasPartnerPart.setText(T.T("Låt domarna välja vem de vill döma med (partners)"));
			register(ControlRegistrationBuilder //
					.button(hasPartnerPart).bindTo("hasPartnerPart") //
					.requireThat("useReferees", true) //
					.help(T.T(""
							+ "Om denna rutan är ikryssad får domarna möjligheten att ange andra redan registrerade domare som de skulle vilja döma tillsammans med")));

			Button offersShirt = ig.createInputControl("", Button.class, SWT.CHECK);
			offersShirt.setText(T.T("Låt domarna välja tröjstorlek"));
			register(ControlRegistrationBuilder //
					.button(offersShirt).bindTo("offersShirt") //
					.requireThat("useReferees", true) //
					.help(T.T("Om domarna får tröjor av er kan det vara bra för er att låta dem ange tröjstorleken")));

			Button offersAccommodation = ig.createInputControl("", Button.class, SWT.CHECK);
			offersAccommodation.setText(T.T("Fråga domarna om boende"));
			register(ControlRegistrationBuilder //
					.button(offersAccommodation).bindTo("offersAccommodation") //
					.requireThat("useReferees", true) //
					.help(T.T("Fråga domarna om de vill ha boende eller om de fixar eget")));

			Button askIfFirstTime = ig.createInputControl("", Button.class, SWT.CHECK);
			askIfFirstTime.setText(T.T("Fråga domarna om det är deras första gång"));
			register(ControlRegistrationBuilder //
					.button(askIfFirstTime).bindTo("askIfFirstTime") //
					.requireThat("useReferees", true));

			Button hasSubRefereeTask = ig.createInputControl("", Button.class, SWT.CHECK);
			hasSubRefereeTask.setText(T.T("Låt vissa domare anmäla underdomare"));
			register(ControlRegistrationBuilder //
					.button(hasSubRefereeTask).bindTo("hasSubRefereeTask") //
					.requireThat("useReferees", true) //
					.help(T.T(
							"Ni styr vilka domare som får anmäla underdomare. De kan sedan göra det från sin inloggning")));

			Button letRefereesEditTimeNotes = ig.createInputControl("", Button.class, SWT.CHECK);
			letRefereesEditTimeNotes.setText(T.T("Låt domarna skriva kommentarer om sina tider"));
			register(ControlRegistrationBuilder //
					.button(letRefereesEditTimeNotes).bindTo("letRefereesEditTimeNotes") //
					.requireThat("useReferees", true));

			// The contract text area further down names hasContractPart in its own requireThat, so
			// this checkbox gates whether the contract is used at all.
			Button hasContractPart = ig.createInputControl("", Button.class, SWT.CHECK);
			hasContractPart.setText(T.T("Kräv att domarna godkänner följande avtal:"));
			register(ControlRegistrationBuilder //
					.button(hasContractPart).bindTo("hasContractPart") //
					.requireThat("useReferees", true) //
					.help(T.T(""
							+ "Om denna rutan är ikryssad kommer avtalet nedan att visas vid anmälan tillsammans med en fråga om man accepterar det. "
							+ "Där måste man välja 'Ja' för att kunna fortsätta genomföra anmälan")));

			// Created with "NO LABEL" so it sits straight under the hasContractPart checkbox,
			// which serves as its caption.
			LangTextArea refereeContract = ig.createVerticalInputControl("NO LABEL", LangTextArea.class, 0, true);
			((GridData) refereeContract.getLayoutData()).heightHint = 200;
			// Depends on both useReferees and hasContractPart; the help text is set to an empty
			// string.
			register(ControlRegistrationBuilder //
					.langText(refereeContract).bindTo("refereeContract") //
					.requireThat("useReferees", true) //
					.requireThat("hasContractPart", true) //
					.help(""));
		}
		{
			// Created in the indented grid, not in the group's body, so it appears below the
			// registration group rather than inside it.
			final ComboViewer birthDateInfo = inputGrid.createInputViewer(T.T("Domarna måste ange:"), ComboViewer.class,
					SWT.DROP_DOWN | SWT.READ_ONLY);
			birthDateInfo.setContentProvider(new ArrayContentProvider());
			// The three labels describe a birth year, a birth date and a personal identity number,
			// in the formats shown in brackets.
			birthDateInfo.setLabelProvider(new EnumLabelProvider(T.T("Födelseår (YYYY)"), T
					.T("Födelsedatum (YYYYMMDD)"), T.T("Personnr (YYYYMMDD-XXXX)")));
			birthDateInfo.setInput(LocalRefereeForm.BirthDateInfo.values());
			// When the model has no value, the combo defaults to BirthDateInfo.BirthYear, the
			// least detailed of the three options.
			register(ControlRegistrationBuilder //
					.combo(birthDateInfo).bindTo("birthDateInfo") //
					.defaultValue(LocalRefereeForm.BirthDateInfo.BirthYear));
		}

		// -- Ankomstinformation --

		{
			final Group group = inputGrid.createInputControl("NO LABEL", Group.class, 0);
			group.setText(T.T("Ankomstinformation"));

			InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, 0);
			ig.bindHelp(inputGrid);

			Button arrival = ig.createInputControl("", Button.class, SWT.CHECK);
			arrival.setText(T.T("Be domarna om ankomstinformation"));
			// Unlike most registrations above, this one has no requireThat, so the arrival flag is
			// not tied to useReferees.
			register(ControlRegistrationBuilder //
					.button(arrival).bindTo("shouldAskForArrivalInformation") //
					.help(T.T(""
							+ "Är rutan iklickad kommer domarna kunna ange ankomstinformation när de anmält sig till turneringen. \n"
							+ "De kan ange ankomsttid och dag, vilket sätt de reser med samt en fritextbeskrivning")));

			{
				Button shouldAskForDepartureInformation = ig.createInputControl("", Button.class, SWT.CHECK);
				shouldAskForDepartureInformation.setText(T.T("Be domarna om information om deras avresa"));
				// Depends only on shouldAskForArrivalInformation, so departure details can only be
				// requested along with arrival details.
				register(ControlRegistrationBuilder //
						.button(shouldAskForDepartureInformation).bindTo("shouldAskForDepartureInformation") //
						.requireThat("shouldAskForArrivalInformation", true) //
						.help(T.T("Är rutan iklickad kan domarna förutom ankomstinformation också ange hur och när de tänker lämna turneringen.")));
			}
			LangTextArea arrivalInformation = ig.createVerticalInputControl(
					T.T("Information till domarna om ankomstinformation:"), LangTextArea.class, 0, true);
			((GridData) arrivalInformation.getLayoutData()).heightHint = 200;
			// The text shares the arrival checkbox's condition; it is shown to referees once they
			// are logged in.
			register(ControlRegistrationBuilder //
					.langText(arrivalInformation).bindTo("arrivalInformation") //
					.requireThat("shouldAskForArrivalInformation", true) //
					.help(T.T("Texten du fyller i kommer att synas för domarna i deras inloggning.")));

			{
				Button shouldAskForRefereeRole = ig.createInputControl("", Button.class, SWT.CHECK);
				shouldAskForRefereeRole.setText(T.T("Be domare att ange roll"));
				// This flag is the condition named by the role list registered just after it.
				register(ControlRegistrationBuilder //
						.button(shouldAskForRefereeRole).bindTo("shouldAskForRefereeRole") //
						.requireThat("useReferees", true));

				// Created through the holder's own createInputViewer rather than through ig, the
				// group's body.
				final CheckboxCombo availableRefereeRoles = createInputViewer(T.T("Tillgängliga roller:"),
						CheckboxCombo.class, SWT.BORDER);
				availableRefereeRoles.setContentProvider(new ArrayContentProvider());
				register(ControlRegistrationBuilder //
						.checkboxCombo(availableRefereeRoles).bindTo("availableRefereeRoles") //
						.requireThat("shouldAskForRefereeRole", true));
				// Wraps a plain label provider that casts each element to RefereeRole and shows
				// human(); it also receives every role and a caption for the all-options case.
				availableRefereeRoles.setLabelProvider(new CheckboxComboLabelProvider(new LabelProvider() {
					@Override
					public String getText(final Object element) {
						final LocalRefereeForm.RefereeRole role = (LocalRefereeForm.RefereeRole) element;
						return role.human();
					}
				}, LocalRefereeForm.RefereeRole.values(), "Alla alternativ"));
				// The input is every RefereeRole constant, the same array passed to the label
				// provider just above.
				availableRefereeRoles.setInput(LocalRefereeForm.RefereeRole.values());
			}
		}
	}
}
