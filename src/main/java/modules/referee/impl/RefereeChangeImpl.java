/*
 * Records a request to replace the referee at one position of a match, from an old referee to a
 * new one, with its signature, creator app install and approval state. Approving a change does the
 * exchange on the match: every referee currently holding that position is unassigned and the new
 * referee is assigned. Writes to this entity are tainted under the referee-change cache group, and
 * its lookups are cached under the same group, so cached lists are tied to changes in these rows.
 * The name combines the match, both referees and the referee currently in the slot, computed when
 * it is read.
 */
package modules.referee.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeChange;
import modules.web.app.iface.AppInstall;
import modules.web.app.impl.AppInstallImpl;

@EntityTable("cm.refereeChanges")
@Taint(Taints.referee_change)
@Cached(Taints.referee_change)
public class RefereeChangeImpl extends EntityImpl implements RefereeChange {

	private static final long serialVersionUID = -8595502544451127331L;

	/**
	 * The factory receives the edition last, after match, position, old and new referee, which
	 * differs from this method's parameter order.
	 */
	public static RefereeChange construct(Edition edition, Match match, Referee.RefereePositions position, Referee oldReferee,
			Referee newReferee) {
		return EntityFactory.construct(RefereeChangeImpl.class, match, position, oldReferee, newReferee, edition);
	}

	/**
	 * The left join keeps changes whose match row is missing. COALESCE sorts those with time 0,
	 * ahead of scheduled matches. Within one start time, the newest change comes first.
	 */
	@Cached(Taints.referee_change)
	private static final Query getByEdition = new Query(RefereeChangeImpl.class, 2123,
			"SELECT refereeChanges.* FROM cm.refereeChanges"
					+ " LEFT JOIN cash.matches ON matches.matchId = refereeChanges.matchId"
					+ " WHERE refereeChanges.editionId = %d"
					+ " ORDER BY COALESCE(matches.startTime, 0), created DESC");

	public static List<RefereeChange> byEdition(Edition e) {
		return getByEdition.getEntities(RefereeChange.class, e);
	}

	@Cached(Taints.referee_change)
	private static final Query getPendingByMatch = new Query(RefereeChangeImpl.class, 3,
			"SELECT * FROM cm.refereeChanges WHERE matchId = %d AND refereePosition = '%s' AND approved = 0 ORDER BY created DESC LIMIT 1");

	public static RefereeChange getPendingChange(Match m, Referee.RefereePositions position) {
		return getPendingByMatch.getEntity(m, position);
	}

	/**
	 * Stored as a millisecond timestamp; getCreated wraps it in a new Date on each call.
	 */
	private long created;
	private int appInstallId;
	private boolean approved;
	private int oldRefereeId;
	private int newRefereeId;
	private int matchId;
	private Referee.RefereePositions refereePosition;
	private String signature;
	private int approvedByUserId;
	private int editionId;

	public RefereeChangeImpl(DataSet rs) {
		super(rs);

		created = rs.getLong("created");
		appInstallId = rs.getInt("appInstallId");
		approved = rs.isTrue("approved");
		oldRefereeId = rs.getInt("oldRefereeId");
		newRefereeId = rs.getInt("newRefereeId");
		matchId = rs.getInt("matchId");
		// An unreadable position falls back to None.
		refereePosition = rs.getEnum("refereePosition", Referee.RefereePositions.None);
		signature = rs.getString("signature");
		approvedByUserId = rs.getInt("approvedByUserId");
		editionId = rs.getInt("editionId");
	}

	@Override
	public Date getCreated() {
		return new Date(created);
	}

	@Override
	public AppInstall getAppInstall() {
		return EntityFactory.get(appInstallId, AppInstallImpl.class);
	}

	@Override
	public void setAppInstall(AppInstall ai) {
		easySet("appInstallId", ai);
	}

	@Override
	public void setApproved(boolean approved) {
		// Unassigning everyone in the slot before assigning the new referee leaves that position
		// held only by the new referee. Passing false skips the exchange and leaves assignments as
		// they are.
		if (approved) {
			// Exchange referee
			Match m = getMatch();
			MatchTimeWrapper mtw = new MatchTimeWrapper(m);
			Set<Referee> rs = mtw.getRefereePositions().get(refereePosition);
			for (Referee r : rs)
				r.unAssignMatch(m, refereePosition);
			getNewReferee().assignMatch(m, refereePosition);
		}

		easySet("approved", approved);
		// The approval flag and the acting context user are written in both cases, whether
		// approving or not.
		easySet("approvedByUserId", Context.getContext().getUser());
	}

	@Override
	public boolean isApproved() {
		return approved;
	}

	@Override
	public Referee getOldReferee() {
		return EntityFactory.get(oldRefereeId, RefereeImpl.class);
	}

	@Override
	public Referee getNewReferee() {
		return EntityFactory.get(newRefereeId, RefereeImpl.class);
	}

	@Override
	public Match getMatch() {
		return EntityFactory.get(matchId, MatchImpl.class);
	}

	@Override
	public Referee.RefereePositions getRefereePosition() {
		return refereePosition;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public User getApprovedByUser() {
		return EntityFactory.get(approvedByUserId, UserImpl.class);
	}

	@Override
	public void setSignature(String signature) {
		easySet("signature", signature);
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("match", NameHolder.entity(matchId, MatchImpl.class));
		name.add("newReferee", NameHolder.entity(newRefereeId, RefereeImpl.class));
		name.add("oldReferee", NameHolder.entity(oldRefereeId, RefereeImpl.class));
		// Resolved when read, from the match's current assignments. It yields the first referee
		// found at this position, or null when the slot is empty.
		name.add("currentReferee", new NameHolder() {

			@Override
			public Name get() {
				Match m = getMatch();
				MatchTimeWrapper mtw = new MatchTimeWrapper(m);
				Set<Referee> rs = mtw.getRefereePositions().get(refereePosition);
				if (!rs.isEmpty())
					return rs.iterator().next().getName();
				return null;
			}
		});

		name.add("signature", signature);
		name.add("created", created);
		return name;
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

}
