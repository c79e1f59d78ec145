/*
 * Wraps a team's time sub-post, whose Times value holds a set of dates, and copies those dates
 * onto the parent team's time list once the post is approved.
 */
package modules.regman.wrap.team;

import common.DateCommaSet;
import common.name.Name;
import common.name.NameImpl;

import java.util.Date;
import java.util.Set;

import modules.cup.iface.Team;
import modules.cup.wrap.TeamTimeWrapper;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.TimeSubFormImpl;
import modules.regman.wrap.SubPostWrapper;

public class TimeSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = 5634260283928530445L;
	
	public static enum TimeFields {
		Times
	}
	
	public TimeSubPostWrapper(Post post) {
		super(post);
	}
	
	public @Override TeamSubPostWrapper getParent() {
		return new TeamSubPostWrapper(this.getParentPost());
	}
	
	public @Override TimeSubFormImpl getForm() {
		return (TimeSubFormImpl) super.getForm();
	}
	
	public @Override Name getName() {
		return new NameImpl("name", common.T.T("Nåt bättre"));
	}
	
	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
		// Only APPROVED triggers manifest; other statuses leave any times already copied to the
		// team in place.
		if(status == Revision.Status.APPROVED)
			this.manifest();
	}
	
	public Set<Date> getTimes() {
		return new DateCommaSet(this.post.getValue(TimeFields.Times));
	}
	
	@Override
	protected Team doManifest() {
		Team team = getParent().getTeam();
		if(team != null) {
			TeamTimeWrapper ttw = new TeamTimeWrapper(team);
			// Clearing before adding replaces the team's times instead of accumulating them, so
			// manifesting twice yields the same set.
			ttw.clearTimes();
			ttw.addTimes(this.getTimes());
		}
		// Returns the team, or null when the parent has none yet.
		return team;
	}
	
	@Override
	public void removeManifestation() {
		Team team = getParent().getTeam();
		if(team != null) {
			TeamTimeWrapper ttw = new TeamTimeWrapper(team);
			ttw.clearTimes();
		}
	}
	
}
