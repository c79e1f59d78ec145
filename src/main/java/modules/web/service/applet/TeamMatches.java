/*
 * Lists the matches of team tid from MatchCache as Match elements inside a Table. Each match gets
 * labels for start time with the opponent's name, arena, and match number, plus home and away
 * nodes carrying the team names. Names come from NameCache in the language with code "sv".
 * Finished matches gain a result label and an image chosen by this team's result state, live
 * matches gain the score and a star image, and the first match that is neither is marked select.
 * With no matches the Table stays empty.
 */
package modules.web.service.applet;

import common.Util;
import common.name.NameCache;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class TeamMatches implements Service {

	public TeamMatches(WebRequest wr) {
	
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		TreeNode parent = resp.root.addChild("Table");
		int tid = Util.toInt( params.get("tid") );
		List<CachedMatch> matches = MatchCache.me().getMatchesWithTeam(tid);
		if( matches.isEmpty() ) {
			return;
		}
		NameCache names = NameCache.me();
		Language lang = (Language)LanguageImpl.getByCode.getEntity("sv");
		// Shows day and month then 24-hour time, with no year.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM HH:mm");
		// Records whether select has been given out, so only the first match in cache order that
		// is neither finished nor live gets it.
		boolean tmp = false;
		for( CachedMatch match: matches ) {
			TreeNode n = parent.addChild("Match");
			n.setAttribute("mid", match.getMatchId() );
			n.setAttribute("nbr", match.getMatchNr().getMatchNr() );
			String homeName = names.getName(match.getMatchId(), MatchImpl.class, lang.getId(), "<*'baseTeam_simple' format='source(home)'*>");
			String awayName = names.getName(match.getMatchId(), MatchImpl.class, lang.getId(), "<*'baseTeam_simple' format='source(away)'*>");
			String arenaName = names.getName(match.getArenaId(), ArenaImpl.class, lang.getId(), "<*'arena_simple'*>");
			TreeNode labels = n.addChild("labels");
			TreeNode label = labels.addChild("l");
			// The label shows the opponent: the away name when tid is the home team, otherwise the
			// home name.
			if( tid == match.getHomeId() ) {
				label.setContent( df.format(new Date(match.getStartTime())) + " " + awayName );
			}
			else {
				label.setContent( df.format(new Date(match.getStartTime())) + " " + homeName );				
			}
			label = labels.addChild("l");
			label.setContent( arenaName );
			label = labels.addChild("l");
			label.setContent( "Nr. " + match.getMatchNr().getMatchNr() );
			TreeNode home = n.addChild("home");
			TreeNode away = n.addChild("away");
			home.setAttribute("name", homeName);
			away.setAttribute("name", awayName);
			
			if( match.isFinished() ) {
				n.setAttribute("finished", "true");
				label = labels.addChild("result");
				String state = null;
				// The state is read from this team's side: "win" gives green, "loss" red, anything
				// else yellow, while the score label stays in home - away order.
				if( tid == match.getHomeId() ) {
					state = match.getHomeResultState();
				}
				else {
					state = match.getAwayResultState();					
				}
				if( state.equals("win") ) {
					n.setAttribute("image", "/bullet_green.png");
				}
				else if( state.equals("loss") ) {
					n.setAttribute("image", "/bullet_red.png");
				}
				else {
					n.setAttribute("image", "/bullet_yellow.png");
				}
				label.setContent( match.getHomeResult() + " - " + match.getAwayResult() );
				home.setAttribute("result", match.getHomeResult() );
				away.setAttribute("result", match.getAwayResult() );
			}
			else {
				if( match.isLive() ) {
					n.setAttribute("started", "true");
					n.setAttribute("image", "/bullet_star.png");
					label = labels.addChild("result");
					label.setContent( match.getHomeResult() + " - " + match.getAwayResult() );
					home.setAttribute("result", match.getHomeResult() );
					away.setAttribute("result", match.getAwayResult() );	
				}
				else {
					if( !tmp ) {
						n.setAttribute("select", "true");
						tmp = true;
					}
				}
			}
		}
	}
}
