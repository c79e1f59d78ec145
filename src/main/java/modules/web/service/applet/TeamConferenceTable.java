/*
 * Builds a standings table for the conference a team belongs to. The query finds the conference
 * through the conference–team relation for tid, and the result is cast to Division and wrapped to
 * get its team table. Output is a header row of six cells, then one row per team in getTeamTable
 * order with a rank-prefixed name and the won, lost, tied, goaldiff and points values. The table
 * carries rows, columns and a header formatted from the division's name.
 */
package modules.web.service.applet;

import common.Util;
import common.name.Format;
import common.tree.TreeNode;

import db.Query;

import java.util.Map;

import modules.cup.iface.Division;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class TeamConferenceTable implements Service {

	/**
	 * Joins the conference view with the conference–team relation so one team id yields its
	 * conference.
	 */
	public static final Query getDivision = new Query( TeamConferenceTable.class, 0, 
			"SELECT c.* FROM cm.entityView_conferences AS c, cm.rel_conferenceTeams AS ct\t" +
			"WHERE ct.teamId = %d AND ct.conferenceId = c.id");
	
	public TeamConferenceTable(WebRequest wr) {
		
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		TreeNode parent = resp.root.addChild("Table");
		int tid = Util.toInt( params.get("tid") );
		Division d = (Division)getDivision.getEntity( tid );
		Format formats = d.getEdition().getCup().getFormats();
		DivisionWrapper wrapper = new DivisionWrapper( d );
		
		// Header row of six cells; only some cells carry the "a" alignment attribute, mirroring
		// the data rows below.
		TreeNode row = parent.addChild("r");
		TreeNode item = row.addChild("i");
		item.setContent("Namn");
		item.setAttribute("a", "left");
		item = row.addChild("i");
		item.setContent("V");
		item.setAttribute("a", "right");
		item = row.addChild("i");
		item.setContent("F");
		item = row.addChild("i");
		item.setContent("O");
		item.setAttribute("a", "left");
		item = row.addChild("i");
		item.setContent("Ms");
		item = row.addChild("i");
		item.setContent("P");	
		
		// Counting starts at 1 and serves as each team's rank prefix; after the loop i equals
		// teams plus one, so 4 teams give rows = 5, the header plus 4.
		int i = 1;
		for( ConferenceTeamWrapper ctw: wrapper.getTeamTable() ) {
			row = parent.addChild("r");
			item = row.addChild("i");
			item.setContent( ctw.getTeam().getName().format( i + ". <*'team_simple'*>", formats ) );
			item.setAttribute("a", "left");
			item = row.addChild("i");
			item.setContent( ctw.getString("won") );
			item.setAttribute("a", "right");
			item = row.addChild("i");
			item.setContent( ctw.getString("lost") );	
			item = row.addChild("i");
			item.setContent( ctw.getString("tied") );
			item.setAttribute("a", "left");
			item = row.addChild("i");
			item.setContent( ctw.getString("goaldiff") );	
			item = row.addChild("i");
			item.setContent( ctw.getString("points") );	
			++i;
		}
		parent.setAttribute("rows", i);
		parent.setAttribute("columns", 6);
		parent.setAttribute("header", d.getName().format("Resultat <*'conference_short'*> <'category.shortName'>",
				formats) );
	}

}
