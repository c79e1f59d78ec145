/*
 * Represents the license sub form of the referee cup form, stored in regman.forms and built from a
 * DataSet row; its only own behaviour is wrapping each post as a LocalRefereeLicensePostWrapper.
 */
package modules.regman.impl.forms.referee;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeLicenseForm;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;

@EntityTable("regman.forms")
public class LocalRefereeLicenseFormImpl extends SubFormImpl<LocalRefereeLicensePostWrapper, LocalRefereeForm> implements LocalRefereeLicenseForm {

	public LocalRefereeLicenseFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LocalRefereeLicensePostWrapper wrap(Post post) {
		return new LocalRefereeLicensePostWrapper(post);
	}
}
