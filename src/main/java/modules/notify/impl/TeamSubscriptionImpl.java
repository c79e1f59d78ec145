/*
 * Implements a team result subscription. The request text is a team id, optionally followed by
 * "?goals=true". init parses the request into a ResultSubscriptionData payload and returns a
 * confirmation text. Each run reloads that payload, walks the team's cached matches and registers
 * the subscription under match and division cache keys. It sends push notifications for newly
 * finished matches, changed scores and completed groups, then saves the record of what was sent.
 * This record in sentMatches and finishedDivisions is the state shared between runs and keeps each
 * event from being reported twice.
 */
package modules.notify.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Database;
import db.Query;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CupImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.deliver.PushPayload;

@Taint(Taints.subscription)
@Cached(Taints.subscription)
@EntityTable("public.subscriptions")
public class TeamSubscriptionImpl extends SubscriptionImpl<ResultSubscriptionData> {
	private static final long serialVersionUID = 1476894752565151128L;

	/**
	 * Gives the team's final rank in one conference and feeds the pseudo-team lookup in
	 * divisionComplete.
	 */
	private static Query getTeamPlacement = new Query(TeamSubscriptionImpl.class, 1,
			"SELECT rank FROM cash.conferenceresults WHERE teamId = %d\n\tAND conferenceId = %d\n");

	@Cached({Taints.schedule, Taints.general})
	private static Query getNextMatch = new Query(TeamSubscriptionImpl.class, 2,
			"SELECT m.*, ma.role, s2.locationId, s2.startTime AS startTime FROM cm.entityView_matches AS m,\n" +
				"\t\tsched.scheduleEntities AS s2,\n" +
				"\t\tcash.matchActors AS ma\n" +
				"\tWHERE m.id = s2.entityId AND\n" +
				"\t\ts2.entityId = ma.matchId AND\n" +
				"\t\tma.entityId = %d AND\n" +
				"\t\tfinished != 1\n" +
				"\t\tORDER BY s2.startTime ASC LIMIT 1\n");

	/**
	 * A count of zero unfinished matches marks the division as complete in run.
	 */
	private static Query groupFinished = new Query(TeamSubscriptionImpl.class, 4,
			"SELECT count(*) FROM cash.matches \n\tWHERE divisionId = %d AND\n\t\t  finished = 0\n");

	/**
	 * Counts SMS subscriptions whose request is exactly a team id of the edition, so a request
	 * such as "42?goals=true" does not match the id::text value.
	 */
	@Cached(Taints.subscription) private static final Query query_subscriptions = new Query(
			TeamSubscriptionImpl.class, 5,
			"SELECT count(*) FROM subscriptions WHERE method = 'SMS' " +
					" AND request IN (SELECT id::text FROM cm.view_teams WHERE editionId = %d)");

	public static int countSubscriptions(Edition ed) {
		return query_subscriptions.getIntValue(ed);
	}

	@Taint(Taints.subscription)
	private static final Query query_deleteOneExpiredSubscription = new Query(
			TeamSubscriptionImpl.class, 6,
			"DELETE FROM subscriptions WHERE id = (SELECT id FROM subscriptions WHERE expired=1 AND method != 'SMS' LIMIT 1)");

	public static void deleteOneExpiredSubscription() {
		query_deleteOneExpiredSubscription.executeQuery();
	}

	/**
	 * Assigned only in init.
	 */
	private Cup cup;

	public TeamSubscriptionImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public Text init() {

		// Parse request
		ResultSubscriptionData data = new ResultSubscriptionData();

		String request = getRequest();

		// For "42?goals=true" the split gives ["42", "goals=true"], so teamId is 42 and goals is
		// true. Any other parameter is ignored, and a non-numeric first part makes the Integer
		// constructor throw.
		String[] parts = request.split("\\?");
		data.teamId = new Integer(parts[0].trim());

		if (parts.length > 1) {
			parts = parts[1].split("&");

			for (String part : parts) {
				if (part.equals("goals=true"))
					data.goals = true;
			}
		}

		// Store results so far
		setData(data);

		Team team = TeamImpl.SQL.getEntity(data.teamId);
		cup = team.getEdition().getCup();

		Text msg = team.getName().formatText("ResultSubscription-InitMsg");

		return msg;
	}

	/**
	 * Counts one for each recorded match and each finished division. The payload is decoded twice,
	 * once for each collection.
	 */
	public int getSMSCount() {
		return getDataObject().sentMatches.size() + getDataObject().finishedDivisions.size();
	}

	@Override
	public void run() {
		ResultSubscriptionData data = getDataObject();

		// Get team state
		// Check if there were matches finished after last

		try {
			// A missing team or a finished edition expires the subscription and ends the run
			// without touching the stored payload.
			TeamImpl team = TeamImpl.SQL.getEntity(data.teamId);

			if (team == null) {
				setExpired();

				return;
			}

			// remove if edition is finished
			if (team.getEdition().hasStatusTag(team.getSubCup(), Edition.EditionStatusTags.Edition_finished)) {
				setExpired();

				return;
			}

			// next is picked by list position below, so it is the first unfinished match after the
			// current one in the order MatchCache returns.
			List<CachedMatch> matches = MatchCache.me().getMatchesWithTeam(data.teamId);
			Set<Integer> divisions = new HashSet<>();
			CachedMatch match;
			CachedMatch next;

			for (int i = 0; i < matches.size(); i++) {
				match = matches.get(i);

				// Skip matches starting before data.time
				if (match.getStartTime() < data.time)
					continue;
				// Scores hidden
				if (team.getLocalCategory().getRuleTemplate().getHideMatchResults() == true)
					continue;

				// Registration happens for every match past the cutoff, whether or not it has
				// finished.
				SubscriptionManager.me().register(
						new CacheKey(Taints.match_id, match.getMatchId()), this);

				SubscriptionManager.me().register(
						new CacheKey(Taints.division_id, match.getDivisionId()), this);

				divisions.add(match.getDivisionId());

				next = null;

				for (int j = i + 1; j < matches.size(); j++) {
					if (matches.get(j).isFinished() == false) {
						next = matches.get(j);

						break;
					}
				}

				if (match.isFinished()) {
					// sentMatches is keyed by CachedMatch, so this lookup depends on its equals
					// and hashCode. It maps to the version last reported. If old is 1-0 and the
					// current score is 2-0, one change notice is sent, and the put below stores
					// 2-0 so the next run sends nothing more.
					if (data.sentMatches.containsKey(match)) {
						CachedMatch old = data.sentMatches.get(match);

						if (old.getHomeResult() != match.getHomeResult() ||
								old.getAwayResult() != match.getAwayResult()) {
							Stage stage = StageImpl.SQL.getEntity(match.getStageId());
							Division d = DivisionImpl.SQL.getEntity(match.getDivisionId());

							// Playoff wording is used only when the stage type is playoff and the
							// division is also a Playoff; every other case gets the conference
							// wording.
							if (stage.getType() == Stage.StageType.playoff && d instanceof Playoff) {
								playoffChanged(match, data, old);
							} else
								divisionChanged(match, data, old);
						}

						data.sentMatches.put(match, match);

						continue;
					}

					// This is reached only the first time a finished match is seen; recording it
					// straight after sending stops it from being reported again.
					Stage stage = StageImpl.SQL.getEntity(match.getStageId());
					Division d = DivisionImpl.SQL.getEntity(match.getDivisionId());

					if (stage.getType() == Stage.StageType.playoff && d instanceof Playoff) {
						// Playoff match
						playoffFinished(match, data, next);
						data.sentMatches.put(match, match);

						continue;
					} else {
						// Regular division
						divisionFinished(match, data, next);

						data.sentMatches.put(match, match);
					}
				}
			}

			// Drops divisions already recorded as finished, so each group-complete message goes
			// out once.
			divisions.removeAll(data.finishedDivisions);

			for (int divisionId : divisions) {
				int count = groupFinished.getIntValue(divisionId);

				// The division is recorded as finished even when table results are hidden; in that
				// case no message is sent, and none is sent later either.
				if (count == 0) {
					data.finishedDivisions.add(divisionId);

					if (team.getLocalCategory().getRuleTemplate().getHideTableResults() == false)
						divisionComplete(divisionId, data, matches);
				}
			}

			// Saves the updated sent and finished records; the typed setter skips the write when
			// nothing changed.
			setData(data);
		} catch (Exception e) {
			// Saves whatever was recorded before the failure, so notices already sent are not
			// repeated next run, then logs the error and rethrows it wrapped.
			setData(data);

			Logga.Crash(e);

			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the name parameters from the subscribed team's point of view. role is home when the
	 * team is the home side, and anti_role is the other side. last is true when no later
	 * unfinished match exists.
	 */
	private void divisionFinished(final CachedMatch match, final ResultSubscriptionData data,
			final CachedMatch next) {
		Logga.Debug("Subscription", "divisionFinished()");
		CompositeName name = new CompositeName(match.getName());

		Goal.Actor role = null, anti_role = null;

		if (match.getHomeId() == data.teamId) {
			role = Goal.Actor.home;
			anti_role = Goal.Actor.away;
		} else {
			role = Goal.Actor.away;
			anti_role = Goal.Actor.home;
		}

		name.add("role", "" + role);
		name.add("anti_role", "" + anti_role);
		name.add("last", next == null);
		name.add("next", new NameHolder() {
			@Override
			public Name get() {
				CompositeName name = new CompositeName(next.getName());

				if (next.getHomeId() == data.teamId)
					name.add("role", "home");
				else
					name.add("role", "away");

				Calendar nc = Util.createFromMillis(next.getStartTime());
				Calendar mc = Util.createFromMillis(System.currentTimeMillis());

				// The day offset is the difference in day-of-year; a next match on day 120 seen on
				// day 118 gives 2.
				name.add("day", nc.get(Calendar.DAY_OF_YEAR) - mc.get(Calendar.DAY_OF_YEAR));
				return name;
			}

		});
		name.setFormats(((Cup) CupImpl.SQL.getEntity(match.getCupId())).getFormats());

		// Live matches link to their live page; all others link to the team page.
		String link = match.isLive() ? "/live/" + match.getMatchId() : "/team/" + data.teamId;

		send(match.getEdition(), match.getSubCup(),
				name.formatText("ResultSubscription-Conference-NewSubject"),
				name.formatText("ResultSubscription-Conference-NewBody"), link);
	}

	/**
	 * Playoff divisions are skipped. For a group, the team's rank selects the pseudo team that
	 * rank advances to, and that pseudo team gives the target stage named in the message.
	 */
	private void divisionComplete(int divisionId, ResultSubscriptionData data,
			List<CachedMatch> matches) {

		Division d = DivisionImpl.SQL.getEntity(divisionId);

		// Get nextStage
		if (d instanceof Playoff)
			return;

		int rank = getTeamPlacement.getIntValue(data.teamId, divisionId);
		PseudoTeam pteam = PseudoTeamImpl.byConferenceAndRank((Conference) d, rank);

		// No pseudo team, or one without a division, means the rank leads nowhere, so nothing is
		// sent.
		if (pteam == null || pteam.getDivision() == null)
			return;

		Stage target = pteam.getStage();

		Team team = TeamImpl.SQL.getEntity(data.teamId);

		CompositeName name = new CompositeName(team.getName());

		name.add("division", d.getName());
		name.add("rank", rank);
		// A playoff target is named by the pseudo team's division; any other target is named by
		// its stage.
		if (target instanceof PlayoffStage)
			name.add("target", pteam.getDivision().getName());
		else
			name.add("target", target.getName());

		name.setFormats(target.getCup().getFormats());

		boolean last = true;

		// Takes the first unfinished match in the target stage as next, and clears last only when
		// one is found.
		for (final CachedMatch cm : matches) {
			if (cm.getStageId() == target.getId() && cm.isFinished() == false) {
				name.add("next", new NameHolder() {
					@Override
					public Name get() {
						CompositeName name = new CompositeName(cm.getName());
						Calendar nc = Util.createFromMillis(cm.getStartTime());
						Calendar mc = Util.createFromMillis(System.currentTimeMillis());

						name.add("day", nc.get(Calendar.DAY_OF_YEAR) - mc.get(Calendar.DAY_OF_YEAR));
						return name;
					}

				});

				last = false;

				break;
			}
		}

		name.add("last", last);

		send(d.getEdition(), d.getSubCup(), name.formatText("ResultSubscription-GroupFinished-NewSubject"),
				name.formatText("ResultSubscription-GroupFinished-NewBody"), "/team/" + team.getId());
	}

	/**
	 * Follows the same steps as divisionFinished but uses the playoff subject and body keys.
	 */
	private void playoffFinished(final CachedMatch match, final ResultSubscriptionData data,
			final CachedMatch next) {
		CompositeName name = new CompositeName(match.getName());

		Goal.Actor role = null, anti_role = null;

		if (match.getHomeId() == data.teamId) {
			role = Goal.Actor.home;
			anti_role = Goal.Actor.away;
		} else {
			role = Goal.Actor.away;
			anti_role = Goal.Actor.home;
		}

		name.add("role", "" + role);
		name.add("anti_role", "" + anti_role);
		name.add("last", next == null);
		name.add("next", new NameHolder() {
			@Override
			public Name get() {
				CompositeName name = new CompositeName(next.getName());

				if (next.getHomeId() == data.teamId)
					name.add("role", "home");
				else
					name.add("role", "away");

				Calendar nc = Util.createFromMillis(next.getStartTime());
				Calendar mc = Util.createFromMillis(System.currentTimeMillis());

				name.add("day", nc.get(Calendar.DAY_OF_YEAR) - mc.get(Calendar.DAY_OF_YEAR));
				return name;
			}

		});
		name.setFormats(((Cup) CupImpl.SQL.getEntity(match.getCupId())).getFormats());

		Text msg = TextImpl.getStatic("ResultSubscription-Conference-NewBody");

		String link = match.isLive() ? "/live/" + match.getMatchId() : "/team/" + data.teamId;

		send(match.getEdition(), match.getSubCup(),
				name.formatText("ResultSubscription-Playoff-NewSubject"),
				name.formatText("ResultSubscription-Playoff-NewBody"), link);
	}

	/**
	 * Adds the previously reported goals next to the role values so the change templates can show
	 * the old score beside the new one.
	 */
	private void divisionChanged(CachedMatch match, ResultSubscriptionData data, CachedMatch old) {
		CompositeName name = new CompositeName(match.getName());

		Goal.Actor role = null, anti_role = null;

		if (match.getHomeId() == data.teamId) {
			role = Goal.Actor.home;
			anti_role = Goal.Actor.away;
		} else {
			role = Goal.Actor.away;
			anti_role = Goal.Actor.home;
		}

		name.add("role", "" + role);
		name.add("anti_role", "" + anti_role);
		name.add("old_away_goals", old.getAwayResult());
		name.add("old_home_goals", old.getHomeResult());

		Name n = name.setFormats(((Cup) CupImpl.SQL.getEntity(match.getCupId())).getFormats());

		String link = match.isLive() ? "/live/" + match.getMatchId() : "/team/" + data.teamId;

		send(match.getEdition(), match.getSubCup(),
				n.formatText("ResultSubscription-Conference-ChangeSubject"),
				n.formatText("ResultSubscription-Conference-ChangeBody"), link);
	}

	private void playoffChanged(CachedMatch match, ResultSubscriptionData data, CachedMatch old) {
		CompositeName name = new CompositeName(match.getName());

		Goal.Actor role = null, anti_role = null;

		if (match.getHomeId() == data.teamId) {
			role = Goal.Actor.home;
			anti_role = Goal.Actor.away;
		} else {
			role = Goal.Actor.away;
			anti_role = Goal.Actor.home;
		}

		name.add("role", "" + role);
		name.add("anti_role", "" + anti_role);
		name.add("role", "" + role);
		name.add("anti_role", "" + anti_role);
		name.add("old_away_goals", old.getAwayResult());
		name.add("old_home_goals", old.getHomeResult());

		name.setFormats(((Cup) CupImpl.SQL.getEntity(match.getCupId())).getFormats());

		String link = match.isLive() ? "/live/" + match.getMatchId() : "/team/" + data.teamId;

		send(match.getEdition(), match.getSubCup(),
				name.formatText("ResultSubscription-Playoff-ChangeSubject"),
				name.formatText("ResultSubscription-Playoff-ChangeBody"), link);
	}

	private void send(Edition edition, SubCup subcup, Text subj, Text msg, String relativeUrl) {
		try {
			Logga.Debug("Subscription", "SENDING NOTIFICATION TO " + getAddress());
			PushPayload payload = new PushPayload(subj.get(getLanguage()), msg.get(getLanguage()));
			payload.put(PushPayload.PayloadFields.tabCode, "teams");
			payload.put(PushPayload.PayloadFields.url,
					"http://results." + Cup.Environment.getCurrent().baseDomain() + "/inapp,"
							+ edition.getCup().getId() + "," + edition.getId() + ","
							+ getLanguage().getCode() + relativeUrl);
			getMethod().deliver(getAddress(), payload, edition.getCup(), edition, subcup, this, null);

		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	/**
	 * Strips everything from "?" onward before converting, so "42?goals=true" gives 42.
	 */
	public int getTeamId() {
		String req = getRequest();
		int idx = req.indexOf("?");
		if (idx > -1)
			req = req.substring(0, idx);

		return Util.toInt(req);
	}

	/**
	 * Sets up a developer run: logs to the console, uses a developer context, opens the database,
	 * loads one subscription by id and runs it once.
	 */
	public static void main(String[] args) {
		Logga.get().addHandler(new ConsoleLoggaHandler());

		Context.setContext(new DeveloperWebContext());

		Database.open();

		TeamSubscriptionImpl sub = (TeamSubscriptionImpl) SQL.getEntity(190076);
		ResultSubscriptionData data = sub.getDataObject();

		sub.run();
	}

}
