/*
 * Standard club registration form built on the shared FormParts and FormTasks enums, wrapping
 * posts as StandardPostWrapper. Its validation requires the Klasser and Klubbinformation parts and
 * requires Tröjfärg to come after Klubbinformation.
 */
package modules.regman.impl.forms.club;

import db.DataSet;
import db.Query;

import java.util.Arrays;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.messages.MessageTemplate;
import modules.regman.iface.Post;
import modules.regman.iface.StandardForm;
import modules.regman.wrap.club.StandardPostWrapper;

@EntityTable("regman.cupForms")
public class StandardFormImpl extends RegClubFormImpl<StandardPostWrapper> implements StandardForm {

	@SuppressWarnings("hiding")
	public static Query SQL = new Query(StandardFormImpl.class, 0, 
			"SELECT * FROM regman.entityView_cupForms WHERE id = %d\n");

	public StandardFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public List<? extends Enum> getAvailiableFormParts() {
		return Arrays.asList(FormParts.values());
	}
	

	@Override
	public List<? extends Enum> getAvailiableFormTasks() {
		return Arrays.asList(FormTasks.values());
	}

	@Override
	public Enum parseFormPart(String name) {
		return FormParts.valueOf(name);
	}

	@Override
	public Enum parseFormTask(String name) {
		return FormTasks.valueOf(name);
	}

	@Override
	public StandardPostWrapper wrap(Post post) {
		return new StandardPostWrapper(post);
	}

	@Override
	public String validate() {

		if (!containsAny(FormParts.CategoryPart)) {
			return common.T.T("Formuläret måste innehålla byggdelen 'Klasser'!");
		}

		if (!containsAny(FormParts.ClubInfoPart)) {
			return common.T.T("Formuläret måste innehålla byggdelen 'Klubbinformation'!");
		}

		// The order is checked only when shirt color is present. With parts [ShirtColorPart,
		// ClubInfoPart], index 0 < 1, so the form is rejected.
		if (containsAny(FormParts.ShirtColorPart) && getFormParts().indexOf(FormParts.ShirtColorPart) < getFormParts().indexOf(FormParts.ClubInfoPart)) {
			return common.T.T("'Tröjfärg' måste ligga efter 'Klubbinformation' i formuläret!");
		}

		return null;
	}
	
	/**
	 * True when the economy task is among this form's configured tasks.
	 */
	public boolean hasEconomyTask() {
		return containsAny(FormTasks.EconomyTask);
	}

	@Override
	public MessageTemplate.MessageSituation getMessageSituation() {
		return MessageTemplate.MessageSituation.StandardForm;
	}

}
