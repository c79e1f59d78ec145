/*
 * Turns a conference's standings into a print tree: the constructor wraps the conference in a
 * DivisionWrapper once, and each build reads the wrapper's team table and adds one Team node per
 * entry, in table order.
 */
package modules.print.parts;

import common.tree.TreeNode;

import java.util.List;

import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;

public class ConferenceTable implements PrintPart {
    private Conference conf;
    private DivisionWrapper wrapper;
    
    public ConferenceTable(Conference conference) {
        this.conf = conference;
        wrapper = new DivisionWrapper(conf);
    }
    
    @Override
    public TreeNode build() {
        TreeNode node = new TreeNode("ConferenceTable");
        
        List<ConferenceTeamWrapper> teams = wrapper.getTeamTable();
        for (ConferenceTeamWrapper team: teams) {
            TreeNode teamNode = node.addChild("Team");
            teamNode.setAttribute("rank", team.getRank());
            // The team name uses the TeamSimple format, taken from the formats of the team's own
            // cup.
            teamNode.setContent(team.getTeam().getName().format(Cup.Formats.TeamSimple, 
                    team.getTeam().getEdition().getCup().getFormats()));
        }
        
        return node;
    }
}
