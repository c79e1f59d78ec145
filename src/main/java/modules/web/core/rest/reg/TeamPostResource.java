/*
 * Serves one team post of a club registration over REST. The parent resource hands over the team's
 * wrapper through setPostWrapper before any request method runs. Each method that reads or changes
 * data first passes the request and that wrapper to RESTUtil.auth. GET returns the external view
 * of the team, DELETE marks it removed, and PUT edits the team type, person count and name,
 * booking or unbooking primary lodging as it goes. Each change marks the post PENDING. The
 * sub-path methods hand the same wrapper to child resources obtained from the ResourceContext.
 */
package modules.web.core.rest.reg;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.LocalCategory;
import modules.lodging.iface.Lodging;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.jangular.RegistrationController;
import modules.web.core.rest.RESTUtil;
import modules.web.core.rest.model.reg.ExternalLodging;
import modules.web.core.rest.model.reg.ExternalTeamPost;
import modules.web.core.rest.providers.storer.SideEffects;

public class TeamPostResource
{
   /**
    * Child resources are obtained from this context rather than constructed directly, so they
    * receive their own injected fields.
    */
   @Context ResourceContext  context;
   @Context WebRequest       wr;
   
   /**
    * Response body for DELETE; remove puts exactly one category view into it.
    */
   public static class ExternalGeneralResponse
   {
      public List<Object> entities = new ArrayList<>();
   }
   
   /**
    * Set by the parent resource through setPostWrapper; every handler and sub-resource locator
    * here dereferences it.
    */
   private TeamSubPostWrapper tspw; 
   
   public void setPostWrapper(TeamSubPostWrapper tspw)
   {
      this.tspw = tspw;
   }
   
   @GET
   public ExternalTeamPost get()
   {
      RESTUtil.auth(wr, tspw);
      
      return new ExternalTeamPost(tspw, wr);
   }
   
   
   @DELETE
   public ExternalGeneralResponse remove()
   {
      RESTUtil.auth(wr, tspw);
      ExternalGeneralResponse resp = new ExternalGeneralResponse();
      
      // The local category is resolved from the parent form's sub-cup and edition before the post
      // is marked removed, and the response is built from it.
      RegClubForm<?> form = tspw.getParent().getForm();
      LocalCategory lc = tspw.getCategory().getLocal(form.getSubCup(), form.getEdition());
      
      tspw.setRemoved();
      
      tspw.setStatus(Revision.Status.PENDING);
      
      // The category view is rendered in the request's language.
      resp.entities.add(new RegistrationController.ExternalCategory(lc, form, wr.getLanguage()));
      return resp;
   }

   /**
    * Request body for edit; the fields are package-private and only read by edit.
    */
   public static class EditTeamPostPayload
   {
      int     teamTypeId;
      int     personCount;
      String  name;
      
      boolean unbookPreviousPrimaryLodgingAlternative;
   }
   
   @PUT
   public ExternalTeamPost edit(EditTeamPostPayload changes)
   {
      RESTUtil.auth(wr, tspw);
      
      // The old type and person count are captured before they are overwritten, because the
      // unbooking step below subtracts the old count from the old type's primary lodging.
      TeamType old_tt = tspw.getTeamType();
      int old_personCount = tspw.getPersonCount();
      
      // The type is stored even when the lookup returns null; the auto-book branch below checks
      // for null before using it.
      TeamType tt = EntityFactory.get(changes.teamTypeId, TeamTypeImpl.class);
      tspw.setTeamType(tt);
      tspw.setPersonCount(changes.personCount);
      
      // The name suffix is recalculated only when setTeamName reports true.
      if (tspw.setTeamName(changes.name))
         RegClubTeamsWrapper.calcAndSetSuffix(tspw);
      
      RegClubPostWrapper rcpw = tspw.getParent(); 
      
      // Lodging is booked automatically only when the new type exists, asks for auto-booking and
      // the team has a positive person count.
      if (tt != null && tt.shouldAutoBook() && changes.personCount > 0)
      {
         tspw.setPersonCount(changes.personCount);

         if (! tt.isFullyBooked(rcpw.getForm()))
         {
            LodgingAlternative prim_la = tt.getPrimaryLodgingAlternative();
            if (prim_la != null)
            {
               if (prim_la.available(changes.personCount))
               {
                  // The lodging's person count is raised to the team size but never lowered; with
                  // 5 persons already on it and a team of 3 it stays 5, and with a team of 8 it
                  // becomes 8.
                  LodgingSubPostWrapper lspw = tspw.addLodging(prim_la, null);
                  if (lspw.getPersons() < changes.personCount)
                     lspw.setPersons(changes.personCount);
                  lspw.setStatus(Revision.Status.PENDING);
               }
            }
         }
      }
      
      // The old type's primary lodging is unbooked only on request, only when the type actually
      // changed, and only when there was an old type.
      if (changes.unbookPreviousPrimaryLodgingAlternative && ! Util.equals(tt, old_tt) && old_tt != null)
      {
         LodgingAlternative alt = old_tt.getPrimaryLodgingAlternative();
         if (alt != null)
         {
            LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null);
            if (lspw != null) 
            {               
               // The old team's persons are taken back off the booking; 10 booked minus an old
               // count of 4 leaves 6, while 4 minus 4 gives 0, so the lodging is removed instead.
               int shouldBePersonCount = lspw.getPersons() - old_personCount;
               if (shouldBePersonCount > 0)
                  lspw.setPersons(shouldBePersonCount);
               else
                  tspw.removeLodging(alt, null);
            }
         }
      }
      
      tspw.setStatus(Revision.Status.PENDING);
      
      // The reply is a fresh GET representation, which runs the auth check again, extended with
      // the economy banner for the parent club post.
      return get().withEconomyBanner(rcpw, wr.getSessionGuard());
   }
   
   @Path("teamType")
   @PUT
   @SideEffects({"..", "../lodgings/book"})
   public void setTeamType(final int teamTypeId)
   {
      RESTUtil.auth(wr, tspw);
      
      TeamType teamType = EntityFactory.get(teamTypeId, TeamTypeImpl.class);
      // An unknown team type id is rejected with 400 before anything is changed.
      if (teamType == null)
         throw new WebApplicationException(Response.Status.BAD_REQUEST);
      
      tspw.setTeamType(teamType);
   }
   
   /**
    * Sub-resource locators like this one do no auth check themselves; they only pass the wrapper
    * on.
    */
   @Path("lodgingPersons")
   public LodgingPersonsResource getLodgingPersons()
   {
      LodgingPersonsResource res = context.getResource(LodgingPersonsResource.class);
      res.setPostWrapper(tspw);
      return res;
   }
   
   @Path("lodgingPersonsSummary") @GET
   public TeamSubPostWrapper.TeamLodgingPersonsSummary getLodgingPersonsSummary()
   {
      RESTUtil.auth(wr, tspw);
      
      return tspw.getLodgingPersonsSummary();
   }
   
   @Path("players")
   public TeamPlayersResource getPlayers()
   {
      TeamPlayersResource res = context.getResource(TeamPlayersResource.class);
      res.setPostWrapper(tspw);
      return res;      
   }
   
   
   @Path("individualSpecialFood")
   public TeamIndividualSpecialFoodResource getIndividualSpecialFood()
   {
      TeamIndividualSpecialFoodResource res = context.getResource(TeamIndividualSpecialFoodResource.class);
      res.setPostWrapper(tspw);
      return res;      
   }  
   
   @Path("teamScheduling")
   public TeamSchedulingResource getScheduling()
   {
      TeamSchedulingResource res = context.getResource(TeamSchedulingResource.class);
      res.setPostWrapper(tspw);
      return res;
   }
   
   @Path("arrivals")
   public TeamArrivalResource getArrival()
   {
      TeamArrivalResource res = context.getResource(TeamArrivalResource.class);
      res.setPostWrapper(tspw);
      return res;
   }

   @Path("simpleLeaders")
   public SimpleTeamLeaderResource getSimpleLeaders()
   {
      SimpleTeamLeaderResource res = context.getResource(SimpleTeamLeaderResource.class);
      res.setPostWrapper(tspw);
      return res;
      
   }
   
   @Path("products")
   public TeamProductsResource getProducts()
   {
      TeamProductsResource res = context.getResource(TeamProductsResource.class);
      res.setPostWrapper(tspw);
      return res;
   }
   
   @Path("lodgings")
   public TeamLodgingsResource getLodgings()
   {
      TeamLodgingsResource res = context.getResource(TeamLodgingsResource.class);
      res.setPostWrapper(tspw);
      return res;
   }

   @Path("chosenLodging") @PUT
   public void setChosenLodging(ExternalLodging chosen)
   {
      RESTUtil.auth(wr, tspw);
      
      // A null body is treated the same as a DELETE of the chosen lodging.
      if (chosen == null)
      {
         deleteChosenLodging();
      }
      else
      {
         Lodging lodging = chosen.getLodging();
         
         TeamSubFormImpl form = tspw.getForm();
         // Capacity is checked per team: with a maximum of 3 teams for the edition and 3 already
         // booked, the request fails with 409 and nothing is changed.
         int booked = lodging.getBookedTeams(form);
         // The maximum is looked up for the edition of the club form that owns the team sub-form.
         int max = lodging.getBookMaxTeams(form.getParentForm().getEdition());
         
         if (booked >= max)
            throw new WebApplicationException(Response.Status.CONFLICT);
         
         tspw.setChosenLodging(lodging);
         tspw.setStatus(Revision.Status.PENDING);
      }
   }
   
   @Path("chosenLodging") @DELETE
   public void deleteChosenLodging()
   {
      RESTUtil.auth(wr, tspw);
      
      tspw.setChosenLodging(null);
      tspw.setStatus(Revision.Status.PENDING);
   }
   
   @Path("specialFood")
   public TeamSpecialFoodResource getSpecialFood()
   {
      TeamSpecialFoodResource res = context.getResource(TeamSpecialFoodResource.class);
      res.setPostWrapper(tspw);
      return res;
   }
   
}
