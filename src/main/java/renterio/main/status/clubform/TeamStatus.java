/*
 * Sorts a club's teams into pending removals, manifested teams and new teams, then reports the
 * most pressing group. The sorting happens once in the constructor. getImage and getMessage both
 * check removals first, then additions, then manifested teams. The messages give team counts per
 * category, in the order each category first appears. With more than three categories they fall
 * back to a single total.
 */
package renterio.main.status.clubform;

import common.T;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class TeamStatus implements Status {
    private List<TeamSubPostWrapper> added = new ArrayList<>();
    private List<TeamSubPostWrapper> removed = new ArrayList<>();
    /**
     * Holds manifested teams. A team whose action matches REMOVE but which is neither pending
     * removal nor manifested goes into none of the lists.
     */
    private List<TeamSubPostWrapper> current = new ArrayList<>();
    private RegClubPostWrapper post;
    
    public TeamStatus(RegClubPostWrapper post) {
        this.post = post;
        for(TeamSubPostWrapper tspw : post.getTeams()) {
            // This check comes first, so a team pending removal is caught even if it is manifested
            // and is never also counted as current.
            if(tspw.statusMatches(Revision.Status.PENDING, Revision.Action.REMOVE)) {
                removed.add(tspw);
            } else if(tspw.isManifested()) {
                current.add(tspw);
            } else if(!tspw.actionMatches(Revision.Action.REMOVE)){
                added.add(tspw);
            }
            
        }
    }
    
    @Override
    public String getImage() {
        if(removed.size() > 0) {
            return "images/silk/warning.png";
        } else if (added.size() > 0) {
            return "images/silk/information.png";
        } else if(current.size() == 0){
            return "images/silk/warning.png";
            //no teams
        } else {
            return "images/silk/accept.png";
        }
    }

    @Override
    public String getMessage() {
        String name = post.getRegClub().getName().get("name");
        String[] names;
        int[] counts;
        if(removed.size() > 0) {
            // names and counts come from the same map in the same key order, so names[i] and
            // counts[i] belong to the same category.
            Map<Category, Integer> map = getMap(removed);
            names = getNames(map);
            counts = getCounts(map);
            // Example: removed teams in categories A, A, B give the map {A=2, B=1} of size 2,
            // which selects the two-category text with 2 teams from A and 1 from B.
            if(map.size() > 3) {
                return T.T("X har tagit bort Y lag från sin anmälan! \n" +
                           "Godkänn bortagningarna i fliken \"Laganmälningar\".", name, removed.size());
            } else if(map.size() == 3) {
                return T.T("X har tagit bort Y lag från Z, W lag från {5} och {6} lag från {7} från sin anmälan! \n" +
                           "Godkänn bortagningarna i fliken \"Laganmälningar\".", name, counts[0], names[0], counts[1], names[1], counts[2], names[2]);
            } else if(map.size() == 2) {
                return T.T("X har tagit bort Y lag från Z och W lag från {5} från sin anmälan! \n" +
                           "Godkänn bortagningarna i fliken \"Laganmälningar\".", name, counts[0], names[0], counts[1], names[1]);
            } else {
                return T.T("X har tagit bort Y lag från Z från sin anmälan! \n" +
                           "Godkänn bortagningarna i fliken \"Laganmälningar\".", name, counts[0], names[0]);
            }
        } else if (added.size() > 0) {
            Map<Category, Integer> map = getMap(added);
            names = getNames(map);
            counts = getCounts(map);
            if(map.size() > 3) {
                return T.T("X har Y lag i sin anmälan som inte blivit godkända. \n"
                        + "Godkänn dem i fliken \"Laganmälningar\".", name, added.size());
            } else if(map.size() == 3) {
                return T.T("X har anmält Y lag till Z, W lag till {5} och {6} lag till {7} som inte blivit godkända. \n"
                        + "Godkänn dem i fliken \"Laganmälningar\".", name, counts[0], names[0], counts[1], names[1], counts[2], names[2]);
            } else if(map.size() == 2) {
                return T.T("X har anmält Y lag till Z och W lag till {5} som inte blivit godkända. \n"
                        + "Godkänn dem i fliken \"Laganmälningar\".", name, counts[0], names[0], counts[1], names[1]);
            } else if(counts[0] > 1) {
                return T.T("X har anmält Y lag till Z som inte blivit godkända. \n"
                        + "Godkänn dem i fliken \"Laganmälningar\".", name, counts[0], names[0]);
            } else {
                return T.T("X har anmält ett lag till Y som inte är godkänt. "+
                        " \nGodkänn det i fliken \"Laganmälningar\".",
                        name, names[0]);
            }
        } else {
            // Reached only when nothing is pending. The count is the number of manifested teams.
            return T.T("X har anmält Y lag som alla är godkända.", name, current.size());
        }
    }
    
    /**
     * Returns category short names in the map's iteration order. With the LinkedHashMap from
     * getMap, that is the order categories first appeared.
     */
    public String[] getNames(Map<Category,Integer> map) {
        String[] names = new String[map.size()];
        int i = 0;
        for(Category c : map.keySet()) {
            names[i] = c.getName().get("shortName");
            i++;
        }
        return names;
    }
    
    /**
     * Returns counts in the same iteration order as getNames, so both arrays line up by index.
     */
    public int[] getCounts(Map<Category,Integer> map) {
        int[] counts = new int[map.size()];
        int i = 0;
        for(Category c : map.keySet()) {
            counts[i] = map.get(c);
            i++;
        }
        return counts;
    }
    
    /**
     * Counts teams per category, grouping by Category equality. The LinkedHashMap keeps categories
     * in the order they are first met in the list.
     */
    public Map<Category,Integer> getMap(List<TeamSubPostWrapper> list) {
        LinkedHashMap<Category, Integer> map = new LinkedHashMap<>();
        for(TeamSubPostWrapper tspw : list) {
            if(!map.containsKey(tspw.getCategory())) {
                map.put(tspw.getCategory(), 1);
            } else {
                map.put(tspw.getCategory(), map.get(tspw.getCategory()) + 1);
            }
        }
        return map;
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {

    }

}
