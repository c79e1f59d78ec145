/*
 * Represents the winner or loser of a given match as a placeholder team, mapped to cm.matchTeams
 * and keyed by matchId and resultState. Until the match is finished it resolves to no real team,
 * so rank is 0 and the registration club is null. Once the match is finished, resultState 'win'
 * picks the match winner and any other value picks the loser. getName extends the match's
 * composite name with labels built from the round name and the match number.
 */
package modules.cup.impl;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import modules.common.EntityTable;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;

@EntityTable(value = "cm.matchTeams")
public class MatchTeamImpl extends BaseTeamImpl implements MatchTeam {

	private static final long serialVersionUID = 6228158355992048142L;

	/**
	 * byMatch passes resultState for this filter and the match for matchId, so byMatch(match,
	 * "win") selects that match's winner placeholder.
	 */
	@Filter(value = "resultState='%s'")
	private static final Query byMatch = new Query(MatchTeamImpl.class, 0,
			" SELECT * FROM cm.entityView_matchTeams WHERE matchId = %d");

	public static MatchTeam byMatch(final Match match, final String resultState) {
		return (MatchTeam) byMatch.getEntity(resultState, match);
	}

	private int matchId;
	private String resultState;

	public MatchTeamImpl(final DataSet rs) {
		super(rs);
		matchId = rs.getInt("matchId");
		resultState = rs.getString("resultState");
	}

	@Override
	public RegistrationClub getRegClub() {
		if (getRealTeam() != null)
			return getRealTeam().getRegClub();
		else
			return null;

	}

	@Override
	public boolean isPseudo() {
		return true;
	}

	@Override
	public Team getRealTeam() {
		// Any resultState other than win maps to the loser, not only an explicit loss value.
		if (getMatch().isFinished()) {
			if (resultState.equals("win"))
				return getMatch().getWinner();
			else
				return getMatch().getLooser();
		} else {
			return null;
		}
	}

	@Override
	public Name getName() {
		// The match name is cast to CompositeName and extended with team-specific keys.
		CompositeName name = (CompositeName) getMatch().getName();
		name.add("category", NameHolder.entity(categoryId, CategoryImpl.class));
		name.add("stage", new NameHolder() {
			@Override
			public Name get() {
				return getStage().getName();
			}
		});
		name.add("realTeam", new NameHolder() {
			@Override
			public Name get() {
				Team t = getRealTeam();
				if (t != null)
					return t.getName();
				else
					return null;
			}
		});
		// Added only when a real team exists at the moment getName runs, unlike realTeam, which is
		// resolved each time it is read.
		if (getRealTeam() != null)
			name.add("team", getRealTeam().getName());
		name.add("type", new NameValueHolder() {
			@Override
			public String get() {
				return "match";
			}
		});
		name.add("match", NameHolder.entity(matchId, MatchImpl.class));
		name.add("origin", NameHolder.entity(matchId, MatchImpl.class));
		name.add("nr", new NameValueHolder() {
			@Override
			public String get() {
				// The round label covers placement range, playoff rank, 1-based division round and
				// small division name. A nonblank label with an empty match number gets ' - 3'
				// appended when roundRank is 2; in every other case the match number alone is
				// used.
				String matchName = getMatch().getRound().getName().format(
						"<'placementRankMin' post='-<'placementRankMax'>'><key='playoffrank' format='final(3,sv)'><'divisionrank' pre='Runda ' format='add(1)'><'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>");
				if (!Util.isNullOrEmpty(matchName.trim())
						&& Util.isNullOrEmpty(getMatch().getMatchNumber().getMatchNr())) {
					matchName += " - " + (getMatch().getRoundRank() + 1);
				} else {
					matchName = "" + getMatch().getMatchNumber().getMatchNr();
				}
				return matchName;
			}
		});
		name.add("name", new NameValueHolder() {
			@Override
			public String get() {
				String matchName = getMatch().getRound().getName().format(
						"<'placementRankMin' post='-<'placementRankMax'>'><key='playoffrank' format='final(3,sv)'><'divisionrank' pre='Runda ' format='add(1)'><'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>");
				// Unlike nr, this appends the round rank whenever the label is nonblank, even if a
				// match number exists, and uses the match number only for a blank label.
				if (Util.isNullOrEmpty(matchName.trim())) {
					matchName = "" + getMatch().getMatchNumber().getMatchNr();
				} else {
					matchName += " - " + (getMatch().getRoundRank() + 1);
				}

				System.err.println(matchName);
				if (matchName == null || matchName.equalsIgnoreCase("null"))
					System.err.println("askdjhasd");

				// Prefixes Vinn. for the win state and Förlorare. for every other state.
				if (resultState.equals("win"))
					return "Vinn. " + matchName + "";
				else
					return "Förlorare. " + matchName + "";
			}
		});
		// Adds a key named after the state, such as status.win, with the value true.
		name.add("status." + resultState, "true");
		return name;
	}

	@Override
	public int getRank() {
		if (getRealTeam() != null) {
			return getRealTeam().getRank();
		} else {
			return 0;
		}
	}

	@Override
	public Match getMatch() {
		// Resolves the match from matchId through MatchImpl's query.
		return (Match) MatchImpl.SQL.getEntity(matchId);
	}

	@Override
	public String getResultState() {
		return resultState;
	}

	@Override
	public boolean isHidden() {
		// The hidden state follows the match.
		return getMatch().isHidden();
	}

}
