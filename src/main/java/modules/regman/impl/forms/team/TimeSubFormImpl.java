/*
 * Time subform under a team subform: it views stored posts as time posts and offers the selectable
 * times as a FormDateList built on this form.
 */
package modules.regman.impl.forms.team;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.list.FormDateList;
import modules.regman.wrap.team.TimeSubPostWrapper;

@EntityTable("regman.forms")
public class TimeSubFormImpl extends SubFormImpl<TimeSubPostWrapper, TeamSubFormImpl> {
	private static final long serialVersionUID = -7312183233104434838L;

	public TimeSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public TimeSubPostWrapper wrap(Post post) {
		return new TimeSubPostWrapper(post);
	}

	public FormDateList getAvailableTimes() {
		return new FormDateList(this);
	}
}
