/*
 * Builds the printable tree for one conference. A cached task runs through TaskManager and builds
 * the tree under a Conference root. The root holds category, edition, sport and naming attributes,
 * one Team node per team with its registration club contact, the match nodes from
 * MatchesPrintWrapper, and a ResultTable built from DivisionWrapper's team table. As each part is
 * read, the task registers the matching taint with the cache session, so the stored result is
 * tagged with every data category it used. The task's cache key comes from createKey on the
 * conference.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.Taints;
import common.name.Nameable;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;

public class ConferencePrintWrapper extends PrintWrapper<Conference> implements EntityWrapper<Conference> {
    private static final long serialVersionUID = -2169600654099666338L;

    @LocalWhenDeveloping
    private static class GetPrintData extends CachedTask
    {
		private static final long serialVersionUID = 8572089320558174588L;
		private Conference conference;

        public GetPrintData(Conference conference)
        {
            this.conference = conference;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception
        {
        	// The general taint covers the conference, category and edition attributes read next.
        	cs.cacheMe(Taints.general);
        	
            TreeNode root = new TreeNode("Conference");
            boolean noCompete = conference.getLocalCategory().getRuleTemplate().getHideTableResults();
            // noCompeting is written only when table results are hidden; it is absent rather than
            // "false" otherwise.
            if (noCompete)
            	root.setAttribute("noCompeting", "true");
            root.setAttribute("category", conference.getLocalCategory().getName().format("<'shortName'>"));
            root.setAttribute("categoryGender", conference.getLocalCategory().getGender().toString());
            root.setAttribute("categoryAge", conference.getLocalCategory().getAge());
            root.setAttribute("edition", conference.getEdition().getName().format("<'name'>"));
            root.setAttribute("sport", conference.getSubCup().getName().format("<'name'>"));
            root.setAttribute("rank", conference.getName().format("<'rank'>"));
            root.setAttribute("name", Nameable.format(conference, "<*'division_simple'*>"));
            root.setAttribute("size", conference.size());
            root.setAttribute("shortName", Nameable.format(conference, "<*'division_short'*>"));
            root.setAttribute("stageRank", "" + conference.getStage().getRank());
            RuleTemplate.WinBy winBy = conference.getLocalCategory().getRuleTemplate().getWinBy();
            root.setAttribute("winBy", winBy);
            // matchLimit is added only when the conference setting has a value.
            if (conference.getSetting("matchLimit").hasValue())
                root.setAttribute("matchLimit", conference.getSetting("matchLimit").get());

            // The registrationClub taint is registered before the team loop, since each team reads
            // its registration club.
            cs.cacheMe(Taints.registrationClub);
            TreeNode teams = new TreeNode("Teams");
			for(BaseTeam t: conference.getTeams()) {
                TreeNode team = new TreeNode("Team");
                // A placeholder team is replaced by its real team when it has one, and the same is
                // done in generateResults.
                t = Util.coalesce(t.getRealTeam(), t);
                team.setAttribute("name", Nameable.format(t, "<*'baseTeam_simple'*>"));
                RegistrationClub rc = t.getRegClub();
                // A Contact node is added only for teams that have a registration club; other
                // teams get just a name.
                if(rc != null) {
                    TreeNode contact = new TreeNode("Contact");
                    contact.setAttribute("name", rc.getContactName());
                    contact.setAttribute("phone", rc.getContactPhone());
                    contact.setAttribute("email", rc.getContactEmail());
                    EntityAddressWrapper eaw = new EntityAddressWrapper(rc);
                    // Each club's address is tagged with its own id, so the taint is per club
                    // rather than global.
                    cs.cacheMe(Taints.address_entityId, rc.getId());
                    contact.setAttribute("street", eaw.getStreet());
                    contact.setAttribute("postal", eaw.getPostal());
                    contact.setAttribute("city", eaw.getCity());
                    team.addChild(contact);
                }
                teams.addChild(team);
            }
            root.addChild(teams);
            
            // The match nodes come from MatchesPrintWrapper using the same cache session, so its
            // taints join this task's.
            MatchesPrintWrapper mpw = new MatchesPrintWrapper(conference.getMatches(), conference.getEdition().getCup());
            TreeNode matches = mpw.getPrintData(cs);
            root.addChild(matches);

            // The results taint is registered just before the result table is built from
            // standings.
            cs.cacheMe(Taints.results);
            root.addChild(generateResults());
            return new PrintDataResult(root);
        }

        @Override
        public Object getKey() {
        	// Cached results are looked up by the key derived from this conference.
        	return createKey(conference);
        }
        
        /**
         * Writes one Team row per entry of DivisionWrapper's team table, in table order. Each row
         * carries the fixed list of stat keys, read as strings, and the team's rank.
         */
        public TreeNode generateResults() {
            TreeNode table = new TreeNode("ResultTable");
            DivisionWrapper wrapper = new DivisionWrapper(conference);
            for(ConferenceTeamWrapper team: wrapper.getTeamTable()) {
                TreeNode node = new TreeNode("Team");
                BaseTeam t = team.getTeam();
                t = Util.coalesce(t.getRealTeam(), t);
                node.setAttribute("name", Nameable.format(t, "<*'baseTeam_simple'*>"));
                for(String key: new String[]{"played", "won", "tied", "lost", "goalsWon", "goalsLost", "points", "im",
                        "periodsWon", "periodsLost", "goalDiff"}){
                    node.setAttribute(key, team.getString(key));
                }
                node.setAttribute("rank", team.getRank());
                table.addChild(node);
            }
            return table;
        }
    }

    private Conference conference;
    /**
     * @param conference to be printed
     * @param cup
     * @param edition
     * @param subcup
     */
    public ConferencePrintWrapper(Conference conference, Cup cup, Edition edition, SubCup subcup) {
        super(conference, cup, edition, subcup);
        this.conference = conference;
    }

    /**
     * Takes the cup, edition and sub-cup from the conference's local category.
     */
    public ConferencePrintWrapper(Conference conference) {
        this(conference,
            conference.getLocalCategory().getCup(),
            conference.getLocalCategory().getEdition(),
            conference.getLocalCategory().getSubCup());
    }

    @Override
    public TreeNode getPrintData()
    {
    	// The task result is cast to PrintDataResult, which is the type GetPrintData returns.
    	PrintDataResult result = (PrintDataResult) TaskManager
    		.me().run(new GetPrintData(conference));
        return result.getTreeNode();
    }

	@Override
	public Conference getEntity() {
		return conference;
	}
}
