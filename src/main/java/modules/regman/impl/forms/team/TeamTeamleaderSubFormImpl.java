/*
 * Team leader subform of a team subform. It views posts as team leader posts and exposes which
 * contact fields and leader roles a registration offers; init stores NamePhoneEmail and Parents
 * before the superclass init.
 */
package modules.regman.impl.forms.team;

import db.DataSet;

import modules.common.EntityTable;
import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;
import modules.common.impl.DefaultingSetting;
import modules.common.impl.EnumSettingImpl;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

@EntityTable("regman.forms")
public class TeamTeamleaderSubFormImpl extends SubFormImpl<TeamTeamleaderSubPostWrapper, TeamSubFormImpl> {

	public TeamTeamleaderSubFormImpl(DataSet rs) {
		super(rs);	
	}

	@Override
	public TeamTeamleaderSubPostWrapper wrap(Post post) {
		return new TeamTeamleaderSubPostWrapper(post);
	}
	
	public static enum TeamleaderInfoTypes {
		NameEmail,
		NamePhoneEmail
	}
	
	public static enum TeamLeaderRoles {
		Leader,
		Parent,
		Registrator, 
		Companion
	}
	
	/**
	 * Unlike the other enum settings in this file, this one is built from the enum class and is
	 * given no fallback value.
	 */
	public EnumSetting<TeamleaderInfoTypes> getTeamleaderInfoType() {
		return new EnumSettingImpl<TeamleaderInfoTypes>(TeamleaderInfoTypes.class, getValueSetting("TeamleaderInfoType"));	
	}
	
	public static enum AvailiableRoles {
		None,
		Leader,
		Leaders,
		Parents,
		Companions
	}
	
	/**
	 * The stored value is wrapped so that an empty setting reads as "Parents", and Parents is also
	 * the enum fallback, so both layers agree.
	 */
	public EnumSetting<AvailiableRoles> getAvailableRoles() {
		Setting s = getValueSetting("TeamleaderAvailiableRoles");
		return new EnumSettingImpl<AvailiableRoles>(new DefaultingSetting(s, "Parents"), AvailiableRoles.Parents); 
	}
	
	public Setting requireLeaders() {
		return getSetting("requireLeaders");
	}
	
	public void init() {
		getTeamleaderInfoType().set(TeamleaderInfoTypes.NamePhoneEmail);
		getAvailableRoles().set(AvailiableRoles.Parents);
		super.init();
	}
	
}
