/*
 * Flattens one lodging extra sub-post into public fields. It holds the ids of the extra post and
 * its lodging, team and registration club ancestors, a snapshot of the lodging alternative extra,
 * and the booking count.
 */
package modules.web.core.rest.model.reg;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;

/**
 * The team lodging extra post resource.
 */
@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/lodgings/{lodgingPostId}/extras/{id}")
public class ExternalTeamLodgingExtraPost
  {
  public int regClubPostId;

  public int teamPostId;

  public int lodgingPostId;

  public int id;
    
  public ExternalLodgingAlternativeExtra extra;

  public int bookings;



  /**
   * The ancestors are reached by walking parent links. One step gives the lodging post, two give
   * the team post, and three give the registration club post.
   */
  public ExternalTeamLodgingExtraPost(LodgingExtraSubPostWrapper extra, WebRequest wr)
    {
    id = extra.getPost().getId();
    lodgingPostId = extra.getParent().getPost().getId();
    teamPostId = extra.getParent().getParent().getPost().getId();
    regClubPostId = extra.getParent().getParent().getParent().getPost().getId();
    this.extra = new ExternalLodgingAlternativeExtra(extra.getLodgingAlternativeExtra(), wr);
    bookings = extra.getBookings();
    }


  /**
   * Looks the wrapper up again by the stored id and casts it.
   */
  public LodgingExtraSubPostWrapper getPost()
    {
    return (LodgingExtraSubPostWrapper)PostWrapper.byId(id);
    }



  }
