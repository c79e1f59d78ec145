/*
 * Sub-form stored in regman.forms under a RegClubFormImpl parent; its only behavior of its own is
 * wrapping posts as RegClubTeamleaderSubPostWrapper.
 */
package modules.regman.impl.forms.club;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.club.RegClubTeamleaderSubPostWrapper;

@EntityTable("regman.forms")
public class RegClubTeamleaderSubFormImpl extends SubFormImpl<RegClubTeamleaderSubPostWrapper, RegClubFormImpl> {

	public RegClubTeamleaderSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public RegClubTeamleaderSubPostWrapper wrap(Post post) {
		return new RegClubTeamleaderSubPostWrapper(post);
	}

}
