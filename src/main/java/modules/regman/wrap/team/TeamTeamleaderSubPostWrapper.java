/*
 * Wraps a team-leader sub-post of a team registration. It exposes the post's stored name, email,
 * phone and role and mirrors them onto a Teamleader entity. doManifest creates or reuses that
 * entity once the parent team exists and links it to the post, then updateManifestation copies the
 * fields onto it; any status change reruns the copy. Static lookups find posts by current or
 * previous email, which changeEmail keeps in OldEmail.
 */
package modules.regman.wrap.team;

import common.cache.Cached;
import common.cache.Taints;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import db.Query;

import java.util.List;

import modules.common.iface.messages.Message;
import modules.common.impl.DefaultingSetting;
import modules.common.impl.EnumSettingImpl;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.apache.commons.lang.StringUtils;

public class TeamTeamleaderSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {
	
	private static final long serialVersionUID = -7494245162532694734L;
	
	/**
	 * Matches case-insensitively against both the current and the previous email, so a post stays
	 * findable under the address it had before changeEmail.
	 */
	@Cached(Taints.post)
	private static Query query_byEmail = new Query(TeamTeamleaderSubPostWrapper.class, 0, "SELECT * FROM regman.view_teamleaderposts WHERE lower('%s') IN (lower(email), lower(oldEmail))");
	/**
	 * Same match as query_byEmail, narrowed to one form, which fills the formId placeholder.
	 */
	@Cached(Taints.post)
	private static Query query_byEmailAndForm = new Query(TeamTeamleaderSubPostWrapper.class, 1, "SELECT * FROM regman.view_teamleaderposts WHERE lower('%s') IN (lower(email), lower(oldEmail)) AND formId = %d");
	
	public static PostCollection<TeamTeamleaderSubPostWrapper> getByEmail(String email) {
		List<Post> posts = query_byEmail.getEntities(Post.class, email);
		return new PostCollection<TeamTeamleaderSubPostWrapper>(posts);
	}
	
	public static PostCollection<TeamTeamleaderSubPostWrapper> getByEmail(String email, TeamTeamleaderSubFormImpl form) {
		List<Post> posts = query_byEmailAndForm.getEntities(Post.class, email, form);
		return new PostCollection<TeamTeamleaderSubPostWrapper>(posts);
	}
	
	public static enum TeamTeamleaderFields {
		Name,
		Email,
		Phone,
		Role, 
		OldEmail
	}

	public TeamTeamleaderSubPostWrapper(Post post) {
		super(post);
	}
	
	public @Override TeamTeamleaderSubFormImpl getForm() {
		return (TeamTeamleaderSubFormImpl) super.getForm();
	}
	
	public Teamleader getTeamleader() {
		return (Teamleader) getEntity(PostImpl.RelationTypes.Teamleader);
	}

	/**
	 * Returns null and creates nothing while the parent has no Team. The leader is related to this
	 * post before updateManifestation runs because that method finds the leader only through this
	 * relation; in the reverse order a newly constructed leader would not receive the post's
	 * fields.
	 */
	@Override
	protected Teamleader doManifest() {
		Team team = getParent().getTeam();
		if(team != null) {
			Teamleader teamleader = this.getTeamleader();
			if(teamleader == null) {
				teamleader = TeamleaderImpl.construct(team);
				this.relateEntityPost(teamleader, PostImpl.RelationTypes.Teamleader);
			}
			this.updateManifestation();
			return teamleader;
		}
		return null;
	}
	
	@Override
	public boolean isManifested() {
		return this.getTeamleader() != null;
	}

	@Override
	public void updateManifestation() {
		// Copies nothing unless both this post and the parent team post are manifested.
		if(this.isManifested() && getParent().isManifested()) {
			Teamleader leader = this.getTeamleader();
			leader.setName(getNameString());
			leader.setEmail(getEmail());
			leader.setPhone(getPhone());
			leader.setRole(getRoleValue().getEnum(TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader));
		}
	}
	
	@Override
	public void removeManifestation() {
		if(this.isManifested()) {
			this.getTeamleader().remove();
		}
	}
	
	/**
	 * Wraps the raw Role value with "Leader" as its default text and reads it as a TeamLeaderRoles
	 * constant; a new wrapper is built on every call.
	 */
	public EnumSettingImpl<TeamTeamleaderSubFormImpl.TeamLeaderRoles> getRoleValue() {
		return new EnumSettingImpl<TeamTeamleaderSubFormImpl.TeamLeaderRoles>(
				TeamTeamleaderSubFormImpl.TeamLeaderRoles.class,
				new DefaultingSetting(getPost().getValue(TeamTeamleaderFields.Role), "Leader"));
	}

	public String getNameString() {
		return getPost().getValue(TeamTeamleaderFields.Name).get();
	}
	public void setName(String name) {
		this.getPost().getValue(TeamTeamleaderFields.Name).set(name);
	}
	
	public String getPhone() {
		return getPost().getValue(TeamTeamleaderFields.Phone).get();
	}
	public void setPhone(String phone) {
		this.getPost().getValue(TeamTeamleaderFields.Phone).set(phone);
	}
	
	public String getEmail() {
		return getPost().getValue(TeamTeamleaderFields.Email).get();
	}
	public void setEmail(String email) {
		this.getPost().getValue(TeamTeamleaderFields.Email).set(email);
	}
	
	public String getOldEmail() {
		return getPost().getValue(TeamTeamleaderFields.OldEmail).get();
	}
	public void setOldEmail(String email) {
		this.getPost().getValue(TeamTeamleaderFields.OldEmail).set(email);
	}
	
	public boolean changeEmail(String email) {
		String oldEmail = getEmail();
		if(StringUtils.equalsIgnoreCase(email.trim(), oldEmail.trim()))
			return false;

		setEmail(email);
		setOldEmail(oldEmail);
		UserCupManager.me().createUser(email);
		return true;
	}

	/**
	 * Takes the message context and language from the team post's parent, reached through two
	 * getParent calls that each build a new wrapper.
	 */
	public Receiver getReceiver() {
		return Receiver.full(
				new Message.PostOrCup(getParent().getParent()), 
				this.getNameString(), 
				this.getEmail(), 
				this.getPhone(), 
				getParent().getParent().getLanguage());
	}
	
	/**
	 * Takes the message context and language from the given club wrapper instead of walking the
	 * parent chain.
	 */
	public Receiver getReceiver(TeamSubPostWrapper context_tspw, RegClubPostWrapper context_rcpw) {
		return Receiver.full(
				new Message.PostOrCup(context_rcpw), 
				this.getNameString(), 
				this.getEmail(), 
				this.getPhone(), 
				context_rcpw.getLanguage());
	}

	public @Override TeamSubPostWrapper getParent() {
		return new TeamSubPostWrapper(this.getParentPost());
	}

	public @Override Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.getNameString());
		name.add("email", this.getEmail());
		name.add("phone", this.getPhone());
		
		return name;
	}

	/**
	 * Every status, approved or not, only refreshes an existing Teamleader; it never creates or
	 * removes one.
	 */
	@Override
	protected void doSetStatus(Revision.Status status, PostRevision rev) {
		this.updateManifestation();
	}

}
