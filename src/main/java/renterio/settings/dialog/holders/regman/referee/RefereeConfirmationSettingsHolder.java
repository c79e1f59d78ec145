/*
 * Builds the page for the confirmation mail sent to referees after they register. The first
 * control is a checkbox bound to shouldSendConfirmation, tied to useReferees being true. The input
 * grid is then swapped for an indented one, so the group that follows sits under the checkbox.
 * That group holds a multi-language extra-information field and a read-only preview of the mail.
 * The preview is filled with the current cup and edition names and is never registered, so it only
 * displays text and is not stored.
 */
package renterio.settings.dialog.holders.regman.referee;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.Group;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Mailutskick/Bekräftelse till domare")
@SettingsTitle("Domare")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.referee})
@SettingsRequireModule(Cup.Modules.referee)
public class RefereeConfirmationSettingsHolder extends ViewerSettingsHolder<RefereeFormSettingsModel.RefereeFormSettingsTemplate>
{
    public RefereeConfirmationSettingsHolder(SuperModel supermodel)
    {
	super(supermodel, supermodel.model(RefereeFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
	Button shouldSendConfirmation = inputGrid.createInputControl("", Button.class, SWT.CHECK);
	shouldSendConfirmation.setText(T.T("Skicka automatiskt bekräftelsemail efter anmälan"));
	// requireThat links this checkbox to useReferees being true; the help text explains that
	// otherwise mail goes out only on approval.
	register(ControlRegistrationBuilder.button(shouldSendConfirmation)
					   .bindTo("shouldSendConfirmation")
					   .requireThat("useReferees", true)
					   .help(T.T("Annars kommer programmet att skicka ett mail först när ni godkänner dem")));

	// Reassigning the parameter means every later control is created inside the indented grid,
	// while the checkbox stays at the outer level.
	inputGrid = inputGrid.createIndentedInputGrid();

	Group group = inputGrid.createInputControl("NO LABEL", Group.class, 0);
	group.setText(T.T("Bekräftelsemail"));
	InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, 0);
	ig.bindHelp(inputGrid);

	// Bound to refereeInfo, which the preview refers to as the extra-information block; the cast
	// assumes GridData layout data.
	LangTextArea refereeInfo = ig.createVerticalInputControl(T.T("Ytterligare information:"), LangTextArea.class, 0, false);
	((GridData)refereeInfo.getLayoutData()).heightHint = 150;
	register(ControlRegistrationBuilder.langText(refereeInfo)
					   .bindTo("refereeInfo"));

	// Takes the first current cup; if getCurrent returns an empty list, get(0) throws and the page
	// is not built.
	String cupname = supermodel.cupModel().getCurrent(true).get(0).name;
	String editionname = supermodel.getEdition().getNameString();

	StyledText mailExample = ig.createVerticalInputControl("Exempel på mailet som skickas:", StyledText.class, 0, false);
	// The preview is disabled and not editable, and it is not registered, so nothing typed or
	// shown here is saved.
	mailExample.setEditable(false);
	mailExample.setEnabled(false);
	// cupname and editionname are passed to T.T together with the template text.
	mailExample.setText(T.T("Hej FÖRNAMN! \n\n" +
				"Tack för att du anmält dig som domare till CUPEN ÅRET.\n\n" +

				"[ev. YTTERLIGARE INFORMATION, se ovan]\n\n" +

				"Ett användarkonto har skapats till dig på CUPENs hemsida.\n" +
				"För att se din profil och kunna ändra information om dig själv, logga in här:\n" +
				"LÄNK. \n\n" +

				"För att redigera denna anmälan, använd följande länk:\n" +
				"LÄNK\n\n" +

				"Använd din e-postadress (EPOSTEN) och lösenord när du loggar in.\n\n" +

				"Svara INTE på det här mejlet, använd istället meddelandefunktionen som är inbyggd i ditt användarkonto.\n\n" +

				"Med vänliga hälsningar,\n" +
				"X Y", cupname, editionname));
	// The widget background colour and the 20 by 10 pixel indents set the disabled preview apart
	// as an inset sample inside the group.
	GUI.setSmall(mailExample);
	mailExample.setBackground(GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND));
	((GridData)mailExample.getLayoutData()).horizontalIndent = 20;
	((GridData)mailExample.getLayoutData()).verticalIndent = 10;
    }
}
