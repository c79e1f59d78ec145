/*
 * Column for one player question: for each team it gathers that question's answer from every
 * non-removed player, in iteration order, and joins them with slashes, titled with the question
 * text in the current language.
 */
package renterio.cup.conference.columns;

import common.T;
import common.Util;
import common.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Team;
import modules.regman.iface.PlayerQuestion;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

import renterio.regman.manager.column.Column;

public class PlayerQuestionColumn extends Column<Object> {
	
	private PlayerQuestion question;
	
	public PlayerQuestionColumn(PlayerQuestion question) {
		this.question = question;
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			Team team = (Team) object;
			List<String> answers = new ArrayList<String>();
			for(TeamPlayerSubPostWrapper tpspw : team.getSubPostWrapper().getPlayers().without("removed")) {
				// Answers sit on each player post under a key built from "QuestionAnswer_" and the
				// question id.
				String answer = tpspw.getPost().getValue("QuestionAnswer_" + question.getId()).get();
				if(question.getQuestionType() == PlayerQuestion.PlayerQuestionType.yesno) {
					// Boolean.parseBoolean is true only for "true" ignoring case, so an empty or
					// any other answer shows as Nej.
					Boolean b = Boolean.parseBoolean(answer);
					answer = b ? T.T("Ja"):T.T("Nej");
				}
				answers.add(answer);
			}
			return Util.join(answers, "/", "/");
		}
		return "";
	}

	@Override
	public String getTitle() {
		Language lang = TranslationManager.getLanguage();
		return question.getQuestion(lang);
	}

}
