/*
 * Sub-form stored in regman.forms under a TeamSubFormImpl parent; its only behavior of its own is
 * wrapping posts as TeamCostSubPostWrapper.
 */
package modules.regman.impl.forms.club;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.TeamCostSubPostWrapper;

@EntityTable("regman.forms")
public class TeamCostSubFormImpl extends SubFormImpl<TeamCostSubPostWrapper, TeamSubFormImpl> {

	public TeamCostSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public TeamCostSubPostWrapper wrap(Post post) {
		return new TeamCostSubPostWrapper(post);
	}

}
