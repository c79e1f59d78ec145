/*
 * Keeps teams with no active players or with at least one active player whose details are
 * incomplete.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class IncompletePlayersFilter extends PostWrapperTeamFilter {

	private static final long serialVersionUID = 6144973920020238419L;

	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		PostCollection<TeamPlayerSubPostWrapper> players = tspw.getPlayers().without("removed");

		// A team without any non-removed player counts as incomplete.
		if (players.isEmpty())
			return true;

		RegClubForm form = tspw.getForm().getParentForm();
		List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields = tspw.getForm()
				.getPlayerSubForm().getPlayerFields();
		// The questions for the parent form's edition and subcup are fetched once per team, then
		// shared by the per-player checks.
		List<PlayerQuestion> questions = PlayerQuestionImpl.getQuestions(form.getEdition(),
				form.getSubCup());

		for (TeamPlayerSubPostWrapper tpspw : players) {
			if (isIncomplete(tpspw, form, playerFields, questions)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A player is incomplete on the first missing required field, where OtherClub is not required,
	 * on any unanswered player question, or when marked overage with an Invalid request status.
	 */
	private boolean isIncomplete(TeamPlayerSubPostWrapper tpspw, RegClubForm form,
			List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields,
			List<PlayerQuestion> questions) {
		for (TeamPlayerSubPostWrapper.TeamPlayerFields tpf : playerFields) {
			if (tpf == TeamPlayerSubPostWrapper.TeamPlayerFields.OtherClub)
				continue;

			if (!tpspw.getPost().getValue(tpf).hasValue()) {
				return true;
			}
		}

		for (PlayerQuestion pq : questions) {
			if (!tpspw.hasQuestionAnswer(pq))
				return true;
		}

		if (tpspw.getOverageWrapper().isOverage()
				&& tpspw.getOverageWrapper().getStatus() == TeamPlayerSubPostWrapper.OverageRequestStatus.Invalid) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return T.T("Har ofullständiga spelare");
	}
}
