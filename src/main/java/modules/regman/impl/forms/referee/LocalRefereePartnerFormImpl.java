/*
 * Represents the partner sub form of the referee cup form, stored in regman.forms and built from a
 * DataSet row; its only own behaviour is wrapping each post as a LocalRefereePartnerPostWrapper.
 */
package modules.regman.impl.forms.referee;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereePartnerForm;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.referee.LocalRefereePartnerPostWrapper;

@EntityTable("regman.forms")
public class LocalRefereePartnerFormImpl extends SubFormImpl<LocalRefereePartnerPostWrapper, LocalRefereeForm> implements LocalRefereePartnerForm {

	public LocalRefereePartnerFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LocalRefereePartnerPostWrapper wrap(Post post) {
		return new LocalRefereePartnerPostWrapper(post);
	}
}
