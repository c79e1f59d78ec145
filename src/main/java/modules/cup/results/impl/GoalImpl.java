/*
 * Represents a goal of a match, stored in cm.goals, adding to the base event a home or away actor,
 * a value counted as goals, and scorer and assist player ids with shirt numbers. Player ids of
 * zero or less mean no player, and the player setters keep only public players, clearing the id
 * and writing SQL NULL otherwise. Every change, removal or creation invalidates the results cache
 * and the cache keyed by the goal's match id. Static helpers list goals by match or player and
 * split goals worth more than one into single goals.
 */
package modules.cup.results.impl;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.SmartNameImpl;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.cup.iface.ActorEvent;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.PlayerImpl;
import modules.cup.results.iface.Goal;

@EntityTable(value = "cm.goals")
@Cached(Taints.results)
@Taint(Taints.results)
public class GoalImpl extends BaseEventImpl implements Goal, ActorEvent 
{
    private static final long serialVersionUID = 6144688754622107485L;

    @Cached(Taints.results)
    public final static Query SQL = new Query(GoalImpl.class, 0, "SELECT * FROM cm.entityView_goals WHERE id = %d\n");

    @Cached(Taints.results)
    private final static Query forMatch = new Query(GoalImpl.class, 1, "SELECT * FROM cm.entityView_goals WHERE matchId = %d ORDER BY time,id");

    @Cached(Taints.results)
    private final static Query forPlayer = new Query(GoalImpl.class, 2, "SELECT * FROM cm.entityView_goals WHERE playerId = %d ORDER BY time,id");
    
    public static List<Goal> getGoalsForMatch(int matchId) {
        return forMatch.getEntities(Goal.class, matchId);
    }
    
    public static List<Goal> getGoalsForPlayer(int playerId) {
        return forPlayer.getEntities(Goal.class, playerId);
    }

    /**
     * Only home is tested in getTeam and switchActor; any other actor is treated as away.
     */
    private Goal.Actor actor;
    private int value;
    private int playerId;
    private int shirtnr;
    private int assistPlayerId;
    private int assistShirtnr;

    /**
     * The actor column must hold an exact Goal.Actor name, since valueOf throws for anything else.
     */
    public GoalImpl(DataSet ds) {
        super(ds);
        this.actor = Goal.Actor.valueOf(ds.getString("actor"));
        this.value = ds.getInt("value");
        this.playerId = ds.getInt("playerId");
        this.shirtnr = ds.getInt("shirtNr");
        this.assistPlayerId = ds.getInt("assistPlayerId");
        this.assistShirtnr = ds.getInt("assistShirtNr");
    }
    
     @Override
    public Goal.Actor getActor() {
        return this.actor;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public void setValue(int value) {
        if (value != this.value) {
            this.value = value;
            this.set("cm.goals", "value", value);
        }
    }

    /**
     * Resolves the actor's side of the match: a Team is returned as is, a LinkTeam is replaced by
     * its real team, and any other entity, including null, gives null.
     */
    @Override
    public Team getTeam() {
        if (actor==Goal.Actor.home) {
            Entity home = this.getMatch().getHomeTeam();
            if (home instanceof Team) {
                return (Team) home;
            } else if (home instanceof LinkTeam) {
                return ((LinkTeam)home).getRealTeam();
            } else {
                return null;
            }
        } else {
            Entity away = this.getMatch().getAwayTeam();
            if (away instanceof Team) {
                return (Team) away;
            } else if (away instanceof LinkTeam) {
                return ((LinkTeam)away).getRealTeam();
            } else {
                return null;
            }
        }
    }

    /**
     * Non-positive ids map to null, so callers see a missing scorer rather than 0.
     */
    @Override
    public Integer getScorerId() {
        return playerId>0 ? playerId : null;
    }
    
    @Override
    public Integer getPlayerId() { 
        return playerId>0 ? playerId : null; 
    }
    
    @Override
    public Player getScorer() {
        if (playerId<=0) {
            return null;
        } else {
            return EntityFactory.get(playerId, PlayerImpl.class);
        }
    }
    
    /**
     * Hides a scorer who is not public; hasPublicScorer and the ActorEvent player methods repeat
     * the same check.
     */
    @Override
    public Player getPublicScorer() {
        Player p = getScorer();
        return p!=null && p.isPublic() ? p : null;
    }


    @Override
    public int getScorerNumber() {
        return shirtnr;
    }
    @Override
    public int getShirtNumber() {
        return shirtnr;
    }

    @Override
    public void setScorerNumber(int nr) {
        this.shirtnr = nr;
        this.set("cm.goals", "shirtnr", nr);
    }

    /**
     * A null or non-public player clears the scorer, writing only when one was set; a different
     * public player replaces the id; the same id causes no write.
     */
    public void setScorer(Player player) {
        if (player==null || !player.isPublic()) {
            if (playerId != 0) {
                playerId = 0;
                this.set("cm.goals", "playerId", (Integer) null);
            } 
        } else {
            if (player.getId()!=playerId) {
                this.set("cm.goals", "playerId", player.getId());
                playerId=player.getId();
            }
        }        
    }

    @Override
    public Name getName() {
        // Keys id, time, realTime and assistShirtNbr are plain values handled in generate, and
        // match, team, scorer and assist are nested names handled in getPathName; generate also
        // answers shirtNbr.
        return new SmartNameImpl("id", "match", "team", "scorer", "assist", "time", "realTime", "assistShirtNbr") {

            public String generate(String string) {

                if (string.equals("id")) {
                    return "" + GoalImpl.this.id;
                } else if (string.equals("time")) {
                    // When getRelativeTime gives 0 (no query row or a zero modifier) this key
                    // yields null instead of "0".
                    Date relative = GoalImpl.this.getRelativeTime();
                    if (relative.getTime()>0) {
                        return "" + GoalImpl.this.getRelativeTime().getTime();                        
                    }
                } else if (string.equals("realTime")) {
                    return "" + GoalImpl.this.getTime().getTime();
                } else if (string.equals("shirtNbr")) {
                    return "" + GoalImpl.this.getScorerNumber();
                } else if (string.equals("assistShirtNbr")) {
                    return "" + GoalImpl.this.getAssistShirtNr();
                }
                return null;
            }

            public Name getPathName(String name) {
                if (name.equals("match")) {
                    return GoalImpl.this.getMatch().getName();
                } else {
                    // Scorer and assist names carry the Player's own shirt number, not the number
                    // stored on this goal.
                    if (name.equals("scorer") && GoalImpl.this.getScorer()!=null) {
                        Player p = GoalImpl.this.getScorer();
                        CompositeName n = new CompositeName(p.getName());
                        n.add("shirtNbr", p.getShirtNr());
                        return n;
                    } else if (name.equals("assist") && GoalImpl.this.getAssistPlayer()!=null) {
                        Player p = GoalImpl.this.getAssistPlayer();
                        CompositeName n = new CompositeName(p.getName());
                        n.add("shirtNbr", p.getShirtNr());
                        return n;
                    } else if (name.equals("team") && GoalImpl.this.getTeam()!=null) {
                        return GoalImpl.this.getTeam().getName();
                    }
                }
                return null;
            }
        };
    }

    /**
     * The value is first set to 0 through setValue, which writes only if it was non-zero, and then
     * the base removal runs.
     */
    @Override
    public void remove() {
        setValue(0);
        super.remove();
    }

    /**
     * Flips away to home and any other actor to away, writing the enum name to the actor column
     * before updating the field.
     */
    @Override
    public void switchActor() {
        if (actor == Actor.away) {
            this.set("cm.goals", "actor", Goal.Actor.home.toString());            
            actor = Actor.home;
        } else {
            this.set("cm.goals", "actor", Goal.Actor.away.toString());            
            actor = Actor.away;
        }
    }
    
    @Override
    public boolean hasScorer() {
        return playerId>0;
    }
    
    @Override
    public boolean hasPublicScorer() {
        return getPublicScorer()!=null;
    }
    
    @Override
    public Player getPlayer() {
        return getScorer();
    }    
    @Override
    public Player getPublicPlayer() {
        Player p = getPlayer();
        return p!=null && p.isPublic() ? p : null;
    }
    
    @Override
    public boolean hasPublicPlayer() {
        return getPublicPlayer()!=null;
    }
    
    @Override
    public void setPlayer(Player player) {
        setScorer(player);
    }
    @Override
    public void setShirtNumber(int nr) {
        setScorerNumber(nr);
    }

    @Override
    public boolean hasPlayer() {
        return hasScorer();
    }

    @Override
    public int getAssistPlayerId() {
        return assistPlayerId;
    }

    @Override
    public Player getAssistPlayer() {
        if (assistPlayerId<=0) {
            return null;
        } else {
            return EntityFactory.get(assistPlayerId, PlayerImpl.class);
        }
    }
    
    @Override
    public Player getPublicAssistPlayer() {
        Player p = getAssistPlayer();
        return p!=null && p.isPublic() ? p : null;
    }

    /**
     * Follows the same rules as setScorer, applied to the assist player id.
     */
    @Override
    public void setAssistPlayer(Player player) {
        if (player==null || !player.isPublic()) {
            if (assistPlayerId != 0) {
                assistPlayerId = 0;
                this.set("cm.goals", "assistPlayerId", (Integer) null);
            } 
        } else {
            if (player.getId()!=assistPlayerId) {
                this.set("cm.goals", "assistPlayerId", player.getId());
                assistPlayerId=player.getId();
            }
        }        
    }

    @Override
    public int getAssistShirtNr() {
        return assistShirtnr;
    }

    @Override
    public void setAssistNumber(int nr) {
        this.assistShirtnr = nr;
        this.set("cm.goals", "assistShirtnr", nr);
    }

    @Override
    public boolean hasAssistPlayer() {
        return assistPlayerId>0;
    }

    @Override
    public boolean hasPublicAssistPlayer() {
        return getPublicAssistPlayer()!=null;
    }
    
    /**
     * Based on the assist shirt number, not the assist player id, so a goal with an assist number
     * but no linked player still counts.
     */
    @Override
    public boolean hasAssist() {
        return assistShirtnr>0;
    }

    /**
     * The changed columns are ignored; invalidation always covers all results plus the entries
     * tagged with this goal's match id.
     */
    @Override
    public CacheKey[] getChangeCacheKey(String ... column) {
        return new CacheKey[]{new CacheKey(Taints.results),new CacheKey(Taints.match_id, new int[]{matchId})};
    }

    public CacheKey[] getRemoveCacheKey() {
        return new CacheKey[]{new CacheKey(Taints.results),new CacheKey(Taints.match_id, new int[]{matchId})};
    }

    /**
     * Expects the third creation parameter to be the match entity, as in splitCompositeGoal's
     * construct call with actor, period and match.
     */
    public static CacheKey[] getCreateCacheKey(List<?> parameters) {
        int matchId = ((Entity)parameters.get(2)).getId();
        return new CacheKey[]{new CacheKey(Taints.results),new CacheKey(Taints.match_id, new int[]{matchId})};
    }
    
    
    /**
     * Returns true as soon as any goal of the given side has a value above 1, which is the case
     * splitCompositeGoal handles.
     */
    public static boolean hasCompositeGoals(Match match, Goal.Actor actor) {
        List<Goal> goals = GoalImpl.getGoalsForMatch(match.getId());
        for(Goal g : goals) {
            if (g.getActor()==actor && g.getValue()>1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each goal of the actor worth n above 1 keeps value 1 and gets n-1 new goals with the same
     * actor, period, match and time, each worth 1; a goal worth 3 becomes three goals, so the
     * side's total stays the same.
     */
    public static void splitCompositeGoal(Match match, Goal.Actor actor) {
        List<Goal> goals = GoalImpl.getGoalsForMatch(match.getId());
        int score = 0;
        for(Goal g : goals) {
            if (g.getActor()==actor && g.getValue()>1) {
                int value = g.getValue();
                g.setValue(1);
                for(int i=0;i<value-1;i++) {
                    Goal goal = EntityFactory.construct(GoalImpl.class, actor, g.getPeriod(), match);
                    goal.setTime(g.getTime());
                    goal.setValue(1);
                }
            }
        }
    }
}
