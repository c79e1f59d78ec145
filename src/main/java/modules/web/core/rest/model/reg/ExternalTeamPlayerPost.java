/*
 * Flattens a team player sub-post into public fields. It holds the ids of the post and its team
 * and club ancestors, the player's personal details, the lodging choice, any overage request with
 * its payment state, and answers to the edition's player questions keyed by question id. The
 * constructor fills all of this. The two with-methods add the economy banner and the team's
 * lodging alternatives, and each returns the same object for chaining.
 */
package modules.web.core.rest.model.reg;

import common.Util;
import common.session.SessionGuard;

import java.util.HashMap;
import java.util.Map;

import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RegistrationResource;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.reg.TeamPlayersResource;
import modules.web.tools.EconomyTool;

/**
 * The team player post resource.
 */
@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/players/{id}")
public class ExternalTeamPlayerPost
  {
  public int regClubPostId;

  public int teamPostId;

  public int id;

  @ExternalPath
  public String url;

  public RegistrationResource.ConsentPayload consent;

  public RegistrationResource.ConsentPayload publicConsent;

  public String name;

  public String email;

  public Integer shirtNr;

  public String birthDate;

  public Integer height;

  public String passportNr;

  public String otherClub;

  public Boolean isPublic;

  public LodgingAlternativeChoice lodgingAlternativeChoice;

  public Integer lodgingAlternativeId;

  public OverageInfo overageInfo;


  /**
   * Present only when the player has an overage request; it carries the request text, the
   * decision, the status and the receipt figures.
   */
  @ExternalPath
  public static class OverageInfo
    {
    public boolean overage;

    public String request;

    public String decision;

    public TeamPlayerSubPostWrapper.OverageRequestStatus requestStatus;

    public boolean overageRequestPaid;

    public boolean overageRequestRefund;

    @ExternalPath("overageRequestReceipt")
    public String receiptUrl;
    
    @ExternalPath("overageRequest")
    public String requestUrl;

    public double overageRequestCost;
    }



  /**
   * What the player chose for lodging; book is the value used when the post holds no choice.
   */
  public enum LodgingAlternativeChoice
    {
    book,
    otherTeam
    }

  /**
   * Maps a question id to its answer: a number, text, an option id or a boolean, depending on the
   * question type.
   */
  public Map<Integer, Object> questions = new HashMap<Integer, Object>();

  public EconomyTool.ExternalTeamAccountEconomyBanner economyBanner;

  public TeamPlayersResource.PlayerAlternativesTeamInfo playerLodgingAlternatives;


  public ExternalTeamPlayerPost(TeamPlayerSubPostWrapper post)
    {
    regClubPostId = post.getParent().getParent().getPost().getId();
    teamPostId = post.getParent().getPost().getId();
    id = post.getPost().getId();
    name = post.getNameString();
    shirtNr = post.getShirtNr();
    birthDate = post.getBirthDate();
    height = post.getHeight();
    passportNr = post.getPassportNr();
    otherClub = post.getOtherClub();
    email = post.getEmail();
    isPublic = post.isPublic();

    // coalesce picks the stored choice, or book when none is stored.
    lodgingAlternativeChoice = Util.coalesce(new LodgingAlternativeChoice[] {post.getLodgingAlternativeChoice(), LodgingAlternativeChoice.book});
    lodgingAlternativeId = post.getLodgingAlternativeId();

    TeamPlayerSubPostWrapper.OverageWrapper overageWrapper = post.getOverageWrapper();
    // overageInfo stays null when the status is None.
    if (overageWrapper.getStatus() != TeamPlayerSubPostWrapper.OverageRequestStatus.None)
      {
      overageInfo = new OverageInfo();
      overageInfo.overage = true;
      overageInfo.request = overageWrapper.getRequest();
      overageInfo.decision = overageWrapper.getDecision();
      overageInfo.requestStatus = overageWrapper.getStatus();

      // Once a request has been decided, either approved or rejected, the request link field gets
      // the marker value instead.
      if (overageWrapper.getStatus() == TeamPlayerSubPostWrapper.OverageRequestStatus.Approved ||
          overageWrapper.getStatus() == TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected)
        {
        // Marker value in place of the request link
        overageInfo.requestUrl = "IGNORE";
        }

      // Every status other than Approved gets the marker value in place of the receipt link.
      if (overageWrapper.getStatus() != TeamPlayerSubPostWrapper.OverageRequestStatus.Approved)
        {
        // Marker value in place of the receipt link
        overageInfo.receiptUrl = "IGNORE";
        }

      Receipt r = post.getOverageWrapper().getRequestMoneyWrapper().getReceipt();
      overageInfo.overageRequestPaid = r.isPayed();
      // A refund is flagged when more has been paid than is owed; for example, 300 paid against an
      // amount of 200 gives true.
      overageInfo.overageRequestRefund = r.payed() > r.amount();
      overageInfo.overageRequestCost = r.amount();
      }

    // The registration club form is two form levels above the player's form; its edition and
    // sub-cup select which questions apply.
    RegClubForm form = post.getForm().getParentForm().getParentForm();
    for (PlayerQuestion pq : PlayerQuestionImpl.getQuestions(form.getEdition(), form.getSubCup()))
      {
      // Unanswered questions get no entry in the map. A question of a type not listed below adds
      // nothing either.
      if (post.hasQuestionAnswer(pq))
        {
        if (pq.getQuestionType() == PlayerQuestion.PlayerQuestionType.number)
          {
          questions.put(pq.getId(), post.getQuestionAnswerNumber(pq));
          }
        else if (pq.getQuestionType() == PlayerQuestion.PlayerQuestionType.text)
          {
          questions.put(pq.getId(), post.getQuestionAnswer(pq));
          }
        else if (pq.getQuestionType() == PlayerQuestion.PlayerQuestionType.textarea)
          {
          questions.put(pq.getId(), post.getQuestionAnswer(pq));
          }
        else if (pq.getQuestionType() == PlayerQuestion.PlayerQuestionType.choice)
          {
          // For choice questions only the id of the chosen option is stored, not its text.
          questions.put(pq.getId(), post.getQuestionAnswerOption(pq).id);
          }
        else if (pq.getQuestionType() == PlayerQuestion.PlayerQuestionType.yesno)
          {
          questions.put(pq.getId(), post.getQuestionAnswerBoolean(pq));
          }
        }
      }
    }


  /**
   * Adds the economy banner for the given club post and returns this for chaining.
   */
  public ExternalTeamPlayerPost withEconomyBanner(RegClubPostWrapper rcpw, SessionGuard sessionGuard)
    {
    economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(rcpw, sessionGuard);
    return this;
    }


  /**
   * Attaches the team-level lodging alternatives for the given team post and returns this for
   * chaining.
   */
  public ExternalTeamPlayerPost withPlayerLodgingAlternatives(TeamSubPostWrapper tspw, WebRequest wr)
    {
    playerLodgingAlternatives = TeamPlayersResource.PlayerAlternativesTeamInfo.get(tspw, wr);
    return this;
    }

  }
