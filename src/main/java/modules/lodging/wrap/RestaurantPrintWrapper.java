/*
 * Builds a printable tree describing one restaurant in one edition: the edition's days, the
 * restaurant's meals, the stays in each meal, and the clubs and teams eating at each stay.
 * getPrintData hands a RestaurantPrintTask to the TaskManager and unwraps the PrintDataResult that
 * comes back. The task holds the same restaurant and edition the wrapper was built with, and its
 * key is derived from that pair. While it reads the data, the task registers taints with its cache
 * session for lodging, location and general data, plus one taint per club post.
 */
package modules.lodging.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.Taints;
import common.context.Context;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.util.List;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.RestaurantStay;
import modules.lodging.iface.TeamLodger;
import modules.print.task.PrintDataResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;

public class RestaurantPrintWrapper implements EntityWrapper<Restaurant>
{
    private static final long serialVersionUID = -313422590714227739L;
    
    
    
    
    /**
     * Cached unit of work that produces the tree. It keeps only the restaurant and edition it was
     * given, and getKey passes that pair to createKey.
     */
    @LocalWhenDeveloping
    private static class RestaurantPrintTask extends CachedTask
    {
        private static final long serialVersionUID = 111706844567976769L;
        
        private Edition edition;
        private Restaurant restaurant;

        public RestaurantPrintTask(Restaurant restaurant, Edition edition)
        {
            this.restaurant = restaurant;
            this.edition = edition;
        }
        @Override
        public Object getKey()
        {
            return createKey(restaurant, edition);
        }

        @Override
        public TaskResult run(TaskListener listener,
                TaskCacheSession cacheSession) throws Exception
        {
            // Taints are registered before any data is read. Each club eater found later adds a
            // post-specific taint as well.
            cacheSession.cacheMe(Taints.lodging);
            cacheSession.cacheMe(Taints.location);
            cacheSession.cacheMe(Taints.general);
            
            // Falls back to Swedish when the context has no language. The language is used only
            // when the special-food nodes are built.
            Language lang = Context.getContext().getLanguage().or(LanguageImpl.svenska());
            
            TreeNode node = new TreeNode("Restaurant");
            node.setAttribute("name", restaurant.getName().get("name"));
            node.setAttribute("id", restaurant.getId());
            
            TreeNode meta = node.addChild("Meta");
            // Each Day gets an index that is its position in the edition's day list. The Stay
            // nodes below refer to days by that same index.
            TreeNode daysNode = meta.addChild("Days");
            List<EditionDay> days = edition.getEditionDays();
            for (EditionDay day : days)
            {
                TreeNode dayNode = daysNode.addChild("Day");
                dayNode.setAttribute("index", days.indexOf(day));
                // The day name is the day's date formatted by common.T.
                dayNode.setAttribute("name", common.T.date_monday_12july2015(day.getDate()));
            }
            
            
            TreeNode mealsRoot = node.addChild("Meals");
            // Meals come from the restaurant for this edition, and the stays of each meal are
            // fetched separately. The result nests as Meal, Stays, Stay, Clubs, Club, Teams, Team.
            List<Meal> meals = restaurant.getMeals(edition);
            for (Meal m : meals)
            {
                List<RestaurantStay> stays = restaurant.getStays(edition, m);
                
                TreeNode mealNode = mealsRoot.addChild("Meal");
                mealNode.setAttribute("name", m.getName().get("name"));
                mealNode.setAttribute("id", m.getId());
                
                TreeNode staysRoot = mealNode.addChild("Stays");
                for (RestaurantStay stay : stays)
                {
                    TreeNode stayNode = staysRoot.addChild("Stay");
                    // Each stay day is written both as an index into the edition day list and as
                    // an id. indexOf yields -1 when a stay day is not in that list.
                    stayNode.setAttribute("fromDayindex", days.indexOf(stay.getFromDay()));
                    stayNode.setAttribute("toDayIndex", days.indexOf(stay.getToDay()));
                    stayNode.setAttribute("fromDayId", stay.getFromDay().getId());
                    stayNode.setAttribute("toDayId", stay.getToDay().getId());
                    // Dinner start and end times both go through Util.formatTime, so the two
                    // attributes share one text form.
                    stayNode.setAttribute("dinnerTime", Util.formatTime(stay.getDinnerTime()));
                    stayNode.setAttribute("dinnerEndTime", Util.formatTime(stay.getDinnerEndTime()));
                    
                    // The eaters list is cast through a raw List so its elements can be treated as
                    // LodgingEntity. Only LodgingRegClub eaters produce nodes, and other kinds are
                    // passed over.
                    List<LodgingEntity<?>> eaters = (List<LodgingEntity<?>>)(List)stay.getEaters();
                    TreeNode clubsRoot = stayNode.addChild("Clubs");
                    for (LodgingEntity<?> eater : eaters)
                    {
                        if (eater instanceof LodgingRegClub)
                        {
                            LodgingRegClub clubEater = (LodgingRegClub)eater;
                            // The club's post wrapper is used twice. Its post id taints the cache
                            // session, and later it supplies each team's sub-post for the special
                            // foods.
                            RegClubPostWrapper rcpw = clubEater.getEntity().getPostWrapped();
                            cacheSession.cacheMe(Taints.post_ancestorId, rcpw.getPost().getId());
                            TreeNode clubNode = clubsRoot.addChild("Club");
                            clubNode.setAttribute("id", clubEater.getEntity().getId());
                            // id is the registered club entity's id, while leid is the id of the
                            // lodging entity that wraps it.
                            clubNode.setAttribute("leid", clubEater.getId());
                            clubNode.setAttribute("name", clubEater.getEntity().getName().get("name"));
                            
                            TreeNode teams = clubNode.addChild("Teams");
                            for (TeamLodger teamEater : clubEater.getTeams())
                            {
                                TreeNode team = teams.addChild("Team");
                                // The team lodger's entity is cast to Team, so an entity of
                                // another type would throw ClassCastException here.
                                Team t = (Team)teamEater.getEntity();
                                team.setAttribute("persons", teamEater.getPersons());
                                team.setAttribute("rank", t.getRank());
                                team.setAttribute("id", t.getId());
                                // The team name is formatted with a pattern built from the cup's
                                // formats, which refers to the name and team_shortcat parts.
                                team.setAttribute("name", t.getName().format(edition.getCup().getFormats().format("<'name'> <*'team_shortcat'*>")));
                                
                                Category c = t.getLocalCategory();
                                TreeNode category = team.addChild("Category");
                                category.setAttribute("name", c.getName().get("name"));
                                category.setAttribute("shortName", c.getName().get("shortName"));
                                category.setAttribute("gender", c.getGender().toString());
                                
                                // Looks up this team's sub-post in the club's post wrapper.
                                // createFoodNodes then fills the two sibling nodes, SpecialFoods
                                // and SpecialFoodPersons, using the chosen language and the
                                // edition's cup.
                                TeamSubPostWrapper tspw = rcpw.getTeamPost((Team)teamEater.getEntity());
                                
                                TreeNode foodsNode = team.addChild("SpecialFoods");
                                TreeNode foodPersonsNode = team.addChild("SpecialFoodPersons");
                                StandardPostPrintWrapper.createFoodNodes(tspw, lang, edition.getCup(), foodsNode, foodPersonsNode);
                                
                                
                            }
                            
                            
                            
                        }
                    }
                }
            }
            
            
            
            // The finished tree is returned inside a PrintDataResult, which getPrintData unwraps.
            return new PrintDataResult(node);
        }
        
    }
    
    
    
    /**
     * The restaurant and edition are passed unchanged to each task that getPrintData creates.
     */
    private Restaurant restaurant;
    private Edition edition;
    
    public RestaurantPrintWrapper(Restaurant restaurant, Edition edition)
    {
        this.restaurant = restaurant;
        this.edition = edition;
    }
    
    
    
    
    @Override
    public Restaurant getEntity()
    {
        return restaurant;
    }
    
    /**
     * Each call builds a new task and runs it through TaskManager.me(). The cast to
     * PrintDataResult matches what RestaurantPrintTask.run returns.
     */
    public TreeNode getPrintData()
    {
        PrintDataResult result = (PrintDataResult)TaskManager.me().run(new RestaurantPrintTask(restaurant, edition));
        return result.getTreeNode();
    }

}
