/*
 * Represents the sub form whose posts are wrapped as LocalRefereeSubPostWrapper, the type the
 * referee form returns from getSubReferees, stored in regman.forms. It also reaches its own time
 * sub form through getSubForm.
 */
package modules.regman.impl.forms.referee;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.referee.LocalRefereeSubPostWrapper;

@EntityTable("regman.forms")
public class LocalRefereeSubFormImpl extends SubFormImpl<LocalRefereeSubPostWrapper, LocalRefereeForm> {
	private static final long serialVersionUID = 8033100382061134077L;
	
	/**
	 * Lists the fields kept for each sub referee entry; the enum carries no logic of its own.
	 */
	public enum LocalSubRefereeFields {
		 Name,
		 BirthDate,
		 PersonNrSuffix,
		 ShirtSize
	}

	public LocalRefereeSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LocalRefereeSubPostWrapper wrap(Post post) {
		return new LocalRefereeSubPostWrapper(post);
	}
	
	/**
	 * Passes the same class and flag as LocalRefereeFormImpl.getTimeSubForm, but looks the sub
	 * form up from this form.
	 */
	public LocalRefereeTimeFormImpl getTimeSubForm() {
		return getSubForm(LocalRefereeTimeFormImpl.class, true);
	}
}
