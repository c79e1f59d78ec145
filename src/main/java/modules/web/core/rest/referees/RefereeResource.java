/*
 * Serves REST calls for one referee, picked by a parent resource that calls setReferee before any
 * handler runs. Every handler first runs auth(), which compares the caller's key with one hashed
 * from that referee's id. Read calls turn reviews and review rows into flat DTOs whose arena and
 * category names are looked up through EntityFactory. saveReview either overwrites an unsubmitted
 * review or builds a new one, then fills it from the payload under the settings' scale and card
 * rules. If a new review fails to fill, it is removed again.
 */
package modules.web.core.rest.referees;

import common.Util;
import common.Util.Converter;
import common.log.Logga;
import common.name.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Match;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReview.RefereeReviewScale;
import modules.referee.iface.RefereeReview.RefereeReviewTitle;
import modules.referee.iface.RefereeReviewSettings;
import modules.referee.impl.RefereeImpl;
import modules.referee.impl.RefereeReviewImpl;
import modules.referee.impl.RefereeReviewImpl.Assessment;
import modules.referee.impl.RefereeReviewImpl.RefereeReviewRow;
import modules.referee.impl.RefereeReviewImpl.StandardReviewAnswer;
import modules.referee.impl.RefereeReviewImpl.StandardReviewContent;
import modules.referee.impl.RefereeReviewSettingsImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;

public class RefereeResource {
  
  @Context
  WebRequest wr;
  
  private Referee ref;
  
  /**
   * The key is the MD5 of a fixed prefix plus the id, so the same id always yields the same key
   * and nothing has to be stored; for id 42 the hashed text is "CupMan-RefereeKey-42".
   */
  public static String generateKey(int refereeId) {
    return Util.md5("CupMan-RefereeKey-"+refereeId);
  }
  
  public static boolean isValidKey(int refereeId, String key) {
    return Util.equals(key, generateKey(refereeId));
  }
  
  /**
   * Depends on setReferee having run, because it reads ref's id. The header takes priority, and
   * the "auth" request parameter is read only when the header is absent. A missing key gives 401
   * and a wrong key gives 403.
   */
  private void auth() {
    String auth = wr.getRequest().getHeader("X-CupManager-Auth");
    if (auth==null)
      auth = wr.getParam("auth");
    
    if (auth==null)
      throw new WebApplicationException(Status.UNAUTHORIZED);
    
    if (!isValidKey(ref.getId(), auth))
      throw new WebApplicationException(Status.FORBIDDEN);
    
  }
  
  public void setReferee(Referee ref) {
    this.ref = ref;
  }
  
  /**
   * refereeReviewId and refereeReviewIsSubmitted are boxed so they can be null for a row that has
   * no review yet.
   */
  public static class ExternalRefereeReviewRow {
    int matchId;
    String matchNr;
    String arenaName;
    String categoryName;
    long startTime;
    int refereeId;
    String refereeName;
    String refereePosition;
    int refereeReviewSettingsId;
    Integer refereeReviewId;
    Boolean refereeReviewIsSubmitted;
  }
  
  public static class ExternalRefereeReview {
    
    final int id;
    final int difficulty;
    final List<StandardReviewAnswer> answers;
    final Double marks;
    final Assessment assessment;
    final int matchId;
    final String matchNr;
    final String arenaName;
    final String categoryName;
    final long startTime;
    final boolean onPaper;
    
    /**
     * Arena and category names come from the match's cached entry, and the arena name is formatted
     * with the formats of the review's own cup. Answers are copied only from
     * StandardReviewContent, so other content types leave the list empty.
     */
    @SuppressWarnings("rawtypes")
    public ExternalRefereeReview(RefereeReview review) {
      id = review.getId();
      difficulty = review.getDifficulty();
      marks = review.getMarks();
      assessment = review.getAssessment();
      
      Match match = review.getMatch();
      matchId = match.getId();
      matchNr = match.getMatchNumber().getMatchNr();
      
      
      CachedMatch cm = match.getCachedMatch();
      Format formats = review.getEdition().getCup().getFormats();
      Arena arena = EntityFactory.get(cm.getArenaId(), ArenaImpl.class);
      arenaName = arena.getName().format(formats.format("<*'arena_simple'*>"));
      startTime = cm.getStartTime();
      
      Category cat = EntityFactory.get(cm.getCategoryId(), CategoryImpl.class);
      categoryName = cat.getNameString();
      
      onPaper = review.isOnPaper();
      
      answers = new ArrayList<>();
      Object content = review.getReviewContent();
      if (content instanceof StandardReviewContent) {
        StandardReviewContent src = (StandardReviewContent)content;
        for (StandardReviewAnswer a : src.answers) {
          answers.add(a);
        }
      }
    }
  }
  
  @Path("reviews")
  @GET
  public List<ExternalRefereeReview> getReviews() {
    auth();
    
    // Only approved reviews of this referee reach the client.
    List<RefereeReview> reviews = RefereeReviewImpl.getRefereeReviews(ref);
    reviews = RefereeReviewImpl.onlyApproved(reviews);
    
    return Util.convertList(reviews, new Converter<RefereeReview, ExternalRefereeReview>() {
      @Override public ExternalRefereeReview convert(RefereeReview s) {
        return new ExternalRefereeReview(s);
      }
    });
  }
  
  @Path("reviews/{reviewId}/read")
  @PUT
  public void markAsRead(@PathParam("reviewId") int reviewId) {
    auth();
    RefereeReview review = EntityFactory.get(reviewId, RefereeReviewImpl.class);
    review.markAsRead();
  }

  @Path("reviewRows")
  @GET
  public List<ExternalRefereeReviewRow> getReviewRows() {
    auth();
    
    // Each row pairs a match with a reviewed referee and may or may not point to an existing
    // review.
    List<RefereeReviewRow> rows = RefereeReviewImpl.getCoachReviews(ref);
    List<ExternalRefereeReviewRow> list = new ArrayList<>();
    for (RefereeReviewImpl.RefereeReviewRow row : rows) {
      ExternalRefereeReviewRow erow = new ExternalRefereeReviewRow();
      
      CachedMatch cm = MatchCache.me().getMatch(row.matchId);
      erow.matchId = cm.getMatchId();
      erow.matchNr = cm.getMatchNr().getMatchNr();
      
      // Formats come from the request's cup, not from the row's match, unlike in
      // ExternalRefereeReview.
      Format formats = wr.getCup().getFormats();
      Arena arena = EntityFactory.get(cm.getArenaId(), ArenaImpl.class);
      erow.arenaName = arena.getName().format(formats.format("<*'arena_simple'*>"));
      erow.startTime = cm.getStartTime();
      
      Category cat = EntityFactory.get(cm.getCategoryId(), CategoryImpl.class);
      erow.categoryName = cat.getNameString();
      
      Referee referee = EntityFactory.get(row.refereeId, RefereeImpl.class);
      erow.refereeId = referee.getId();
      erow.refereeName = referee.getNameString();
      erow.refereePosition = row.position.description();
      
      erow.refereeReviewSettingsId = row.settingsId;
      // A review id of 0 means no review exists, so it is sent as null; the sort below depends on
      // this.
      erow.refereeReviewId = row.reviewId==0?null:row.reviewId;
      erow.refereeReviewIsSubmitted = row.getRefereeReview()==null?null:row.getRefereeReview().isSubmitted();
      
      list.add(erow);
    }
   
    // Boolean.compare puts rows without a review (false) before rows with one, and rows in each
    // group follow start time ascending. For A (no review, t=200), B (review, t=100) and C (no
    // review, t=100), the order is C, A, B.
    Collections.sort(list, new Comparator<ExternalRefereeReviewRow>() {

      @Override
      public int compare(ExternalRefereeReviewRow o1, ExternalRefereeReviewRow o2) {
        boolean hasReview1 = o1.refereeReviewId!=null;
        boolean hasReview2 = o2.refereeReviewId!=null;
        
        int compare = Boolean.compare(hasReview1, hasReview2);
        
        if (compare==0) {
          compare = Long.compare(o1.startTime, o2.startTime);
        }
        
        return compare;
      }
      
    });
    
    return list;
  }

  @SuppressWarnings("unused")
  public static class ReviewPayload {
    int difficulty;
    Integer yellowCards;
    Integer redCards;
    List<String> answers;
    String refereeName;
    Double marks;
    Assessment assessment;
    boolean submit;
    Integer replaceExistingRefereeReviewId;
  }

  @SuppressWarnings("rawtypes")
  @Path("reviews")
  @PUT
  public void saveReview(
      @QueryParam("settingsId") int settingsId,
      @QueryParam("forRefereeId") int forRefereeId,
      @QueryParam("matchId") int matchId,
      ReviewPayload payload) {

    auth();
    // The settings, the reviewed referee and the match all come from query ids. The position is
    // the one the reviewed referee held in that match.
    RefereeReviewSettings settings = EntityFactory.get(settingsId, RefereeReviewSettingsImpl.class);
    Referee forReferee = EntityFactory.get(forRefereeId, RefereeImpl.class);
    Match match = EntityFactory.get(matchId, MatchImpl.class);
    RefereePositions position = forReferee.getPosition(match, null);
    
    // Settings and match must both belong to the edition of the request, or the call fails with
    // 400.
    if (wr.getEdition().getId() != settings.getEdition().getId()) {
      throw new WebApplicationException(Status.BAD_REQUEST);
    }
    
    if (wr.getEdition().getId() != match.getEdition().getId()) {
      throw new WebApplicationException(Status.BAD_REQUEST);
    }

    // Kept outside the try block so the catch can remove a review that this call constructed.
    RefereeReview review = null;
    try {
      // If we intend to re-write an existing review, make sure to get and overwrite.
      if (payload.replaceExistingRefereeReviewId!=null) {
        review = EntityFactory.get(payload.replaceExistingRefereeReviewId, RefereeReviewImpl.class);
        
        // ... but if it's already submitted, stop
        if (review.isSubmitted()) {
          throw new WebApplicationException(Status.CONFLICT);
        }
      } else {
        
        // With no replace id, the reviewed referee must not already have a review for this match.
        List<RefereeReviewRow> matchReviews = RefereeReviewImpl.getMatchReviews(match, wr.getEdition());
        for (RefereeReviewRow row : matchReviews) {
          
          // ... without a replace id, an existing review for this referee is removed (undone).
          if (row.refereeId==forRefereeId && row.reviewId>0) {
            // The existing review is deleted before the 409 is thrown, so the same request sent
            // again finds no review and creates one. review is still null at this point, so the
            // catch removes nothing more.
            EntityFactory.get(row.reviewId).remove();
            throw new WebApplicationException(Status.CONFLICT);
          }
        }
        
        review = RefereeReviewImpl.construct(forReferee, ref, match, settings, position);
      }
      
      
      review.setSubmitted(payload.submit);
      review.setDifficulty(payload.difficulty);
      
      // Drafts may leave out the scale value, but a submission on either scale must carry it
      // (assessment or marks) or it fails with 400. A scale not handled here gives 500.
      if (settings.getPointScale()==RefereeReviewScale.weakToVeryGood) {
        if (payload.assessment!=null) {
          review.setAssessment(payload.assessment);
        } else if (payload.submit) {
          throw new WebApplicationException(Status.BAD_REQUEST);
        }
      } else if (settings.getPointScale()==RefereeReviewScale.oneToTen) {
        if (payload.marks!=null) {
          review.setMarks(payload.marks);
        } else if (payload.submit) {
          throw new WebApplicationException(Status.BAD_REQUEST);
        }
      } else {
        throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
      }

      // Cards are stored only when the settings ask for them, and a null count leaves the current
      // value as it is.
      if (settings.shouldRegisterCards()) {
        if (payload.yellowCards!=null)
          review.setYellowCards(payload.yellowCards);
        if (payload.redCards!=null)
          review.setRedCards(payload.redCards);
      }
      
      review.setRefereeName(payload.refereeName);

      StandardReviewContent content = new StandardReviewContent();

      List<RefereeReviewTitle> titles = settings.getTitles();
      // A count mismatch is rejected only on submit. For a draft, answers are paired with titles
      // by index, missing ones are skipped and extras are dropped: with 3 titles and 2 answers, 2
      // answers are stored.
      if (titles.size()!=payload.answers.size() && payload.submit) {
        // Bad client
        throw new WebApplicationException(Status.BAD_REQUEST);
      }
      for (int i=0; i<titles.size(); i++) {
        RefereeReviewTitle title = titles.get(i);
        if (payload.answers.size()>i) {
          String answer = payload.answers.get(i);
          content.answers.add(new StandardReviewAnswer(title.title, answer));
        }
      }
      review.setReviewContent(content);
      
    } catch (Exception e) {
      Logga.Crash(e);
      if (review!=null && payload.replaceExistingRefereeReviewId==null)
        review.remove();
      if (e instanceof WebApplicationException)
        throw (WebApplicationException)e;
      throw new RuntimeException(e);
    }
  }

  /**
   * Prints the key that generateKey derives for one referee id.
   */
  public static void main(String[] args) {
    System.out.println(generateKey(7869792));
  }
}
