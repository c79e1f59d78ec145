/*
 * Offers a choice between two sets of contact details collected for each team leader: name, phone
 * and email, or name and email only. init() binds this choice to the team leader sub-form's info
 * type setting.
 */
package renterio.regman.form.settings;

import common.T;

import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl.TeamleaderInfoTypes;

import org.eclipse.swt.widgets.Composite;

public class TeamleaderSettings extends FormPartSettings {

	/**
	 * Field initializers run after super(parent, style) returns and before the constructor body,
	 * so the group is created on the finished panel and is ready when the constructor adds its
	 * fields.
	 */
	private FieldSetting<TeamleaderInfoTypes> fieldsGroup = createControl(FieldSetting.class, 0, false);

	public TeamleaderSettings(Composite parent, int style) {
		super(parent, style);

		fieldsGroup.setText(T.T("Kontaktuppgifter till ledare"));
		fieldsGroup.addField(
				T.T("1. Namn\n2. Telefonnummer\n3. E-postadress"),
				TeamleaderInfoTypes.NamePhoneEmail);
		fieldsGroup.addField(
				T.T("1. Namn\n2. E-postadress"),
				TeamleaderInfoTypes.NameEmail);
	}

	@Override
	public void init() {
		TeamTeamleaderSubFormImpl tlForm = ((RegClubForm) form.getForm()).getTeamSubForm().getTeamleaderSubForm();
		// Passing listener here is what wires change notification for the choice group.
		fieldsGroup.setSettings(TeamleaderInfoTypes.class, tlForm.getTeamleaderInfoType(), listener);
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du välja vilka kontaktuppgifter som skall " +
				"matas in till varje ledare.\n ");
	}
}
