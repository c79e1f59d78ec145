/*
 * Declares an entity that ties a club post to a group of teams. It keeps a description, a
 * collection of team sub-post wrappers that can be added and removed, and three flags saying
 * whether players, leaders and others are shared across those teams. Teams are added one at a time
 * and read back as a list.
 */
package modules.regman.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Team;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public interface TeamDependence extends Entity {
    public RegClubPostWrapper getClubPost();

    public String getDescription();

    public void setDescription(String description);

    public void addTeamPost(TeamSubPostWrapper post);

    public void removeTeamPost(TeamSubPostWrapper post);

    public PostCollection<TeamSubPostWrapper> getTeamPosts();

    public List<Team> getTeams();

    /**
     * Each sharing flag is read through a has- method and written through a set- method, so pair
     * them by the word after the prefix.
     */
    public boolean hasCommonPlayers();

    public boolean hasCommonLeaders();

    public boolean hasCommonOthers();

    public void setCommonPlayers(boolean value);

    public void setCommonLeaders(boolean value);

    public void setCommonOthers(boolean value);

    public void addTeam(Team team);
}
