/*
 * Builds a full snapshot of one edition and sub-cup as API model objects and turns it into change
 * messages for a consumer. generateFullSync collects clubs, then walks each category's teams and
 * divisions with their matches, then adds arena locations with two levels of children. Models go
 * into insertion-ordered maps keyed by model id, so an object reached many times ends up once. The
 * map values are copied into an ApiFullResult, and its buildMessages converts every list into
 * messages. Progress is reported through nested begin, work and end calls on the listener.
 */
package modules.web.api;

import common.ProgressListener;
import common.Util;
import common.Util.Converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.cup.impl.BaseTeamImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.api.model.ApiCategory;
import modules.web.api.model.ApiClub;
import modules.web.api.model.ApiGroup;
import modules.web.api.model.ApiLocation;
import modules.web.api.model.ApiMatch;
import modules.web.api.model.ApiModel;
import modules.web.api.model.ApiModelBuilder;
import modules.web.api.model.ApiModelBuilder.DetailLevel;
import modules.web.api.model.ApiTeam;
import modules.web.api.model.ApiTeamPlayer;
import modules.web.api.model.ApiTeamStaff;
import modules.web.api.model.ApiTournament;

public class ApiUtils
{
   /**
    * Holds the models from generateFullSync, one public list per model kind, filled directly by
    * that method.
    */
   public static class ApiFullResult
   {
      public List<ApiTournament> tournaments=new ArrayList<ApiTournament>();
      public List<ApiCategory> categories=new ArrayList<ApiCategory>();
      public List<ApiClub> clubs=new ArrayList<ApiClub>();
      public List<ApiTeam> teams=new ArrayList<ApiTeam>();
      public List<ApiTeamStaff> teamStaff=new ArrayList<ApiTeamStaff>();
      public List<ApiTeamPlayer> players=new ArrayList<ApiTeamPlayer>();
      public List<ApiGroup> groups=new ArrayList<ApiGroup>();
      public List<ApiLocation> locations=new ArrayList<ApiLocation>();
      public List<ApiMatch> matches=new ArrayList<ApiMatch>();
      
      /**
       * Edition id stamped on every message that buildMessages creates.
       */
      private int editionId;
      public ApiFullResult(int editionId) {
         this.editionId = editionId;
      }
      

      /**
       * Gives one change message per model, in the order of the addAll calls below. For example,
       * one tournament, 2 categories and 5 matches yield the tournament message first, then the 2
       * category messages, and the 5 match messages last.
       */
      public List<ApiMessage> buildMessages(final ApiConsumer consumer)
      {
         Converter<ApiModel, ApiMessage> converter = new Converter<ApiModel, ApiMessage>()
         {
            @Override
            public ApiMessage convert(ApiModel s) {
               return ApiMessage.change(s, consumer, editionId);
            }
         };
         
         List<ApiMessage> msgs=new ArrayList<ApiMessage>();
         
         msgs.addAll(Util.convertList(tournaments, converter));
         
         msgs.addAll(Util.convertList(categories, converter));
         msgs.addAll(Util.convertList(clubs, converter));
         msgs.addAll(Util.convertList(teams, converter));
         msgs.addAll(Util.convertList(teamStaff, converter));
         msgs.addAll(Util.convertList(players, converter));
         
         msgs.addAll(Util.convertList(groups, converter));
         msgs.addAll(Util.convertList(locations, converter));
         msgs.addAll(Util.convertList(matches, converter));
         
         return msgs;
      }
   }

   /**
    * All models are built at the sportswik detail level; edition and pl are used without null
    * checks.
    */
   public static ApiFullResult generateFullSync(ApiConsumer apiconsumer, Edition edition, SubCup sc, ProgressListener pl)
   {
      ApiFullResult result = new ApiFullResult(edition.getId());

      ApiTournament tournament = ApiModelBuilder.buildApiTournament(edition, sc, DetailLevel.sportswik);
      result.tournaments.add(tournament);

      List<LocalCategory> cats = TournamentImpl.get(edition, sc).getLotCategories();

      // Each map is keyed by model id, so a later put with the same id replaces the value but
      // keeps its first position. A location shared by ten matches therefore appears once, in the
      // place where it was first met.
      Map<Integer, ApiMatch> apimatches=new LinkedHashMap<Integer, ApiMatch>();
      Map<Integer, ApiGroup> apigroups=new LinkedHashMap<Integer, ApiGroup>();
      Map<Integer, ApiLocation> apiLocations=new LinkedHashMap<Integer, ApiLocation>();
      Map<Integer, ApiTeam> apiteams=new LinkedHashMap<Integer, ApiTeam>();
      Map<Integer, ApiClub> apiclubs=new LinkedHashMap<Integer, ApiClub>();
      Map<Integer, ApiTeamStaff> apiteamstaff=new LinkedHashMap<Integer, ApiTeamStaff>();
      Map<Integer, ApiTeamPlayer> apiteamplayers=new LinkedHashMap<Integer, ApiTeamPlayer>();
      
      // clubs
      for (NameClub nc: NameClubImpl.byEditionSubCup(edition, sc))
      {
         // Clubs are fetched for the whole edition and sub-cup, not per category.
         ApiClub apiclub = ApiModelBuilder.buildApiClub(nc, DetailLevel.sportswik);
         apiclubs.put(apiclub.id, apiclub);
      }

      // The outer task has one unit per category, advanced by the work(1) at the end of each
      // category.
      pl.begin("Collecting data..", "", cats.size());
      for (LocalCategory cat : cats)
      {
         // Each category's task has 2 units: one after its teams, one after its divisions.
         pl.begin("Teams and matches for category " + cat.getNameString(), "", 2);
         ApiCategory apicat = ApiModelBuilder.buildApiCategory(cat, DetailLevel.sportswik);
         result.categories.add(apicat);

         List<BaseTeam> teams = BaseTeamImpl.getByCatEdSc.getEntities(BaseTeam.class, cat.getId(), edition, sc);

         pl.begin("Teams ", "", teams.size());
         for (BaseTeam team : teams)
         {
            // Only a real Team adds staff and players; the three pseudo and match kinds add just
            // the team model. A team of any other kind adds nothing but still counts one unit of
            // progress.
            if (team instanceof Team)
            {
               ApiTeam apiteam = ApiModelBuilder.buildApiTeam((Team) team, DetailLevel.sportswik);
               apiteams.put(apiteam.id, apiteam);
               
               List<Teamleader> leaders = TeamleaderImpl.getTeamleaders((Team) team);
               for (Teamleader tl: leaders) {
                  ApiTeamStaff ts=ApiModelBuilder.buildApiTeamStaff(tl, DetailLevel.sportswik);
                  apiteamstaff.put(ts.id, ts);
               }
               
               List<Player> players = PlayerImpl.getPlayers((Team) team);
               for (Player tp: players) {
                  // Players not marked public are left out of the export.
                  if (tp.isPublic()) {
                     ApiTeamPlayer atp=ApiModelBuilder.buildApiPlayer(edition, sc, tp, DetailLevel.sportswik);
                     apiteamplayers.put(atp.id, atp);
                  }
               }
            } else
            if (team instanceof PseudoTeam)
            {
               ApiTeam apiteam = ApiModelBuilder.buildApiTeam((PseudoTeam) team, DetailLevel.sportswik);
               apiteams.put(apiteam.id, apiteam);
            } else
            if (team instanceof PseudoStageTeam)
            {
               ApiTeam apiteam = ApiModelBuilder.buildApiTeam((PseudoStageTeam) team, DetailLevel.sportswik);
               apiteams.put(apiteam.id, apiteam);
            } else
            if (team instanceof MatchTeam)
            {
               ApiTeam apiteam = ApiModelBuilder.buildApiTeam((MatchTeam) team, DetailLevel.sportswik);
               apiteams.put(apiteam.id, apiteam);
            }
            pl.work(1);
         }
         // Closes the teams step and counts the first of the category's two units.
         pl.end(null);
         pl.work(1);

         List<Division> divisions = cat.getDivisions();
         pl.begin("Divisions", "", divisions.size());
         for (Division div : divisions)
         {
            ApiGroup apigroup = ApiModelBuilder.buildApiGroup(edition, sc, div, DetailLevel.sportswik);
            apigroups.put(apigroup.id, apigroup);

            List<Match> matches = div.getMatches();
            pl.begin("Matches in division", "", matches.size());

            for (Match m : matches)
            {
               MatchTimeWrapper mtw=new MatchTimeWrapper(m, edition);
               // Unscheduled matches are left out of the match list, but the code below still adds
               // their winner placeholder team and location.
               if (mtw.isScheduled()) {
                  ApiMatch apimatch = ApiModelBuilder.buildApiMatch(edition, sc, m, DetailLevel.sportswik);
                  apimatches.put(apimatch.id, apimatch);
               }
               
               // Every match adds a placeholder team for its winner, keyed by that team's id in
               // the shared team map.
               ApiTeam fake_apiteam = ApiModelBuilder.buildApiFakeMatchWinnerTeam(edition, sc, m, DetailLevel.sportswik);
               apiteams.put(fake_apiteam.id, fake_apiteam);
               
               // Walks up at most two levels from the match's location and adds the grandparent,
               // the parent and then the location itself. A parent thus enters the ordered map
               // before its child the first time either is seen.
               Location arena = mtw.getLocation();
               if (arena!=null) {

                  Location parent=arena.getParent();
                  // A missing parent also yields a missing grandparent, so neither is added.
                  Location gparent=parent!=null ? parent.getParent() : null;
                  
                  if (gparent!=null) {
                     ApiLocation apiloc = ApiModelBuilder.buildApiLocation(edition, sc, gparent, DetailLevel.sportswik);
                     apiLocations.put(apiloc.id, apiloc);
                  }
                  
                  if (parent!=null) {
                     ApiLocation apiloc = ApiModelBuilder.buildApiLocation(edition, sc, parent, DetailLevel.sportswik);
                     apiLocations.put(apiloc.id, apiloc);
                  }
                  
                  ApiLocation apiloc = ApiModelBuilder.buildApiLocation(edition, sc, arena, DetailLevel.sportswik);
                  apiLocations.put(apiloc.id, apiloc);
               }
               pl.work(1);
            }
            pl.end(null);
         }
         // Closes the divisions step and counts the category's second unit.
         pl.end(null);
         pl.work(1);

         // Closes the category task; the next work(1) advances the outer per-category count.
         pl.end(null);
         
         pl.work(1);
      }
      pl.end(null);
      
      // Locations are a single progress unit, counted only after every arena has been processed.
      pl.begin("Locations", "", 1);
      // Adds every arena-feature location of the edition, even ones no match uses, with its
      // ArenaImpl children and grandchildren. An id already collected from a match is replaced but
      // keeps its earlier position.
      List<Location> arenalocations=LocationImpl.getLocationsByEditionFeature(edition, Capability.Feature.Arena);
      for (Location l: arenalocations) {
         ApiLocation apiloc = ApiModelBuilder.buildApiLocation(edition, sc, l, DetailLevel.sportswik);
         apiLocations.put(apiloc.id, apiloc);
         
         List<ArenaImpl> children=l.getChildren(ArenaImpl.class, edition);

         for (Arena a: children) {
            apiloc = ApiModelBuilder.buildApiLocation(edition, sc, a, DetailLevel.sportswik);
            apiLocations.put(apiloc.id, apiloc);

            for (ArenaImpl asub: a.getChildren(ArenaImpl.class, edition)) {
               apiloc = ApiModelBuilder.buildApiLocation(edition, sc, asub, DetailLevel.sportswik);
               apiLocations.put(apiloc.id, apiloc);
            }
         }
      }
      
      pl.work(1);
      pl.end(null);
      
      // Copies the maps into the result in insertion order; the tournament and categories were
      // added to the result directly.
      result.clubs.addAll(apiclubs.values());
      result.teams.addAll(apiteams.values());
      result.teamStaff.addAll(apiteamstaff.values());
      result.players.addAll(apiteamplayers.values());
      result.groups.addAll(apigroups.values());
      result.locations.addAll(apiLocations.values());
      result.matches.addAll(apimatches.values());
      return result;
   }
}
