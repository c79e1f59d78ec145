/*
 * Flattens a team's lodging sub-post into public fields. It holds the ids of the post and its
 * ancestors, the lodging alternative, the person count and booking group id, and one snapshot per
 * extra that is not marked removed. The constructor fills everything except the economy banner.
 * withEconomyBanner adds the banner and returns the same object, so it can be chained after
 * construction.
 */
package modules.web.core.rest.model.reg;

import java.util.ArrayList;
import java.util.List;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.tools.EconomyTool;

/**
 * The team lodging post resource.
 */
@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/lodgings/{id}")
public class ExternalTeamLodgingPost
  {
  public int regClubPostId;

  public int teamPostId;

  public int id;

  @ExternalPath
  public String url;
  
  @ExternalPathReset
  public ExternalLodgingAlternative alternative;

  public String bookingGroupId;

  public int bookings;
  
  @ExternalPath("extras")
  public String extrasUrl;

  @ExternalPathReset
  public List<ExternalTeamLodgingExtraPost> extras;


  public EconomyTool.ExternalTeamAccountEconomyBanner economyBanner;



  public ExternalTeamLodgingPost(LodgingSubPostWrapper post, WebRequest wr)
    {
    // The registration club post is the grandparent of the lodging post; its form supplies the
    // sub-cup for the alternative snapshot.
    RegClubPostWrapper rcpw = post.getParent().getParent();
    regClubPostId = rcpw.getPost().getId();
    teamPostId = post.getParent().getPost().getId();
    id = post.getPost().getId();
    // The alternative also gets a booking link built from the team post through withBookUrl.
    alternative = new ExternalLodgingAlternative(post.getLodgingAlternative(), rcpw.getForm().getSubCup(), wr).withBookUrl(post.getParent());
    bookings = post.getPersons();
    bookingGroupId = post.getBookingGroupId();

    extras = new ArrayList<ExternalTeamLodgingExtraPost>();
    // Extras marked "removed" are left out. Each remaining extra becomes its own snapshot, built
    // with the same request.
    for (LodgingExtraSubPostWrapper lespw : post.getLodgingExtras().without("removed"))
      {
      extras.add(new ExternalTeamLodgingExtraPost(lespw, wr));
      }
    }


  /**
   * The banner is made for the registration club post two levels up, using the session guard of
   * the request.
   */
  public ExternalTeamLodgingPost withEconomyBanner(LodgingSubPostWrapper lspw, WebRequest wr)
    {
    economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(lspw.getParent().getParent(), wr.getSessionGuard());
    return this;
    }


  /**
   * Looks the wrapper up again by the stored id and casts it.
   */
  public LodgingSubPostWrapper getPost()
    {
    return (LodgingSubPostWrapper)PostWrapper.byId(id);
    }

  }
