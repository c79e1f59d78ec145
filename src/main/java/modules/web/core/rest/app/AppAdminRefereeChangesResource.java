/*
 * Supports on-site referee changes for one edition. Matches and referees are looked up by number
 * in the edition's first sub-cup. Each match view lists the current and pending referee for the
 * main and assisting judge positions only. setEdition must be called before any handler, since
 * every lookup uses the stored edition. createRefereeChange checks the app right (except in a
 * developer context), validates the payload and the match's edition, and then builds a
 * RefereeChange carrying the signature and the calling app install.
 */
package modules.web.core.rest.app;

import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.QrCode;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeChange;
import modules.referee.impl.RefereeChangeImpl;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;
import modules.web.app.AppInstallQrCodes;
import modules.web.core.WebRequest;
import modules.web.core.rest.referees.RefereesResource;

import org.apache.commons.lang.StringUtils;

public class AppAdminRefereeChangesResource {
	@Context WebRequest wr;

	private Edition edition;

	public void setEdition(Edition edition) {
		this.edition = edition;
	}


	/**
	 * One referee slot: the referee currently assigned and the new referee of a pending change,
	 * each null when absent.
	 */
	public static class ExternalRefereeChangesMatchPositionEntry {
		public Referee.RefereePositions position;
		public RefereesResource.ExternalReferee referee;
		public RefereesResource.ExternalReferee pendingReferee;

		public ExternalRefereeChangesMatchPositionEntry(Referee.RefereePositions pos, Referee ref, Referee pendingReferee) {
			this.position = pos;
			this.referee = ref == null ? null : new RefereesResource.ExternalReferee(ref);
			this.pendingReferee = pendingReferee == null ? null : new RefereesResource.ExternalReferee(pendingReferee);
		}
	}

	public static class ExternalRefereeChangesMatch {
		public int id;
		public String matchNr;
		public String datetime;
		public String date;
		public String time;
		public String location;
		public String homeName;
		public String awayName;
		public List<ExternalRefereeChangesMatchPositionEntry> positions;

		/**
		 * Builds the display view. The date strings use SimpleDateFormat in the default locale
		 * with a literal "kl." prefix, so 14:30 gives a time of "kl. 14:30" and the datetime joins
		 * the day text and the time.
		 */
		public ExternalRefereeChangesMatch(Match match, Edition edition) {
			id = match.getId();
			matchNr = match.getMatchNumber().getMatchNr();
			MatchTimeWrapper mtw = new MatchTimeWrapper(match);
			datetime = new SimpleDateFormat("EEEE dd MMM 'kl.' HH:mm").format(mtw.getDate().getTime());
			date = new SimpleDateFormat("EEEE dd MMM").format(mtw.getDate().getTime());
			time = new SimpleDateFormat("'kl.' HH:mm").format(mtw.getDate().getTime());
			// The match location is cast to Arena, so a match must be placed at an arena.
			Arena arena = (Arena) mtw.getLocation();
			Cup cup = edition.getCup();
			String format = cup.getFormats().format("<*'arena_simple'*>");
			location = arena.getName().format(format);
			homeName = match.getName().format(cup.getFormats().format("<*'matchActor_simple' format='source(home)'*>"));
			awayName = match.getName().format(cup.getFormats().format("<*'matchActor_simple' format='source(away)'*>"));

			// Positions come from the rule template of the match's category, in template order.
			// Only MainJudge, AssistingJudge and AssistingJudge2 are kept; every other position is
			// skipped.
			RuleTemplate rt = match.getRound().getDivision().getLocalCategory().getRuleTemplate();
			this.positions = new ArrayList<>();
			for (Referee.RefereePositions pos : rt.getRefereePositions()) {
				if (pos != Referee.RefereePositions.MainJudge && 
						pos != Referee.RefereePositions.AssistingJudge && 
						pos != Referee.RefereePositions.AssistingJudge2) {
					continue;
				}
				// Only the first referee returned for the position is shown.
				Referee ref = Util.first(RefereeImpl.getReferees(match.getId(), pos));
				RefereeChange pendingChange = RefereeChangeImpl.getPendingChange(match, pos);
				Referee pendingReferee = null;
				// Without a pending change the slot's pendingReferee stays null.
				if(pendingChange != null) {
					pendingReferee = pendingChange.getNewReferee();
				}
				this.positions.add(new ExternalRefereeChangesMatchPositionEntry(pos, ref, pendingReferee));
			}
		}
	}

	@Path("findMatch")
	@GET
	public ExternalRefereeChangesMatch findMatch(@QueryParam("nr")String nr) {
		// Searches only the edition's first sub-cup and answers 404 when no match has that number.
		Match match = MatchImpl.getMatchByNr(edition,edition.getSubCups().get(0),nr);
		if (match==null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);

		}
		return new ExternalRefereeChangesMatch(match,edition);
	}

	@Path("findMatches")
	@GET
	public List<ExternalRefereeChangesMatch> findMatches(@QueryParam("nr")String nr) {
		// The same number is tried both as a match number and as a referee number. Matches found
		// by number come first, then all matches of the referee with that number, and the two
		// lists are appended without merging.
		List<Match> match = MatchImpl.getMatchesByNr(edition,edition.getSubCups().get(0),nr);
		Referee ref = RefereeImpl.getRefereeByNr(edition,edition.getSubCups().get(0),nr);
		List<ExternalRefereeChangesMatch> matches=new ArrayList<>();
		for(Match m:match) {
			matches.add(new ExternalRefereeChangesMatch(m,edition));
		}
		if(ref!=null) {
			for(Match m:ref.getMatches()) {
				matches.add(new ExternalRefereeChangesMatch(m,edition));
			}
		}
		return matches;
	}

	@Path("findReferee")
	@GET
	public RefereesResource.ExternalReferee findReferee(@QueryParam("nr")String nr) {
		// Answers 404 when no referee in the first sub-cup has that number.
		Referee ref = RefereeImpl.getRefereeByNr(edition,edition.getSubCups().get(0),nr);
		if (ref==null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return new RefereesResource.ExternalReferee(ref);
	}

	/**
	 * The refereeNr names the incoming referee; signature must be non-blank.
	 */
	public static class ChangeRefereePayload {
		public String refereeNr;
		public String signature;
	}
	@Path("match/{id}/position/{position}")
	@POST
	public void createRefereeChange(@PathParam("id")int matchId, 
			@PathParam("position")Referee.RefereePositions position, 
			ChangeRefereePayload payload) {
		// The app right check is skipped in a developer context so changes can be made without an
		// app install.
		if(!common.context.Context.getContext().isDeveloperContext()) {
			AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.RefereeChange);
		}
		// A blank signature or referee number is rejected with 400 before any lookup.
		if(StringUtils.isBlank(payload.signature)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		if(StringUtils.isBlank(payload.refereeNr)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		Match match = (Match) EntityFactory.get(matchId);
		// A match from another edition is refused with 403, so a caller holding rights for one
		// edition cannot change another edition's matches.
		if(!match.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// The old referee is the first one currently at the position. The new one must exist in
		// the first sub-cup, otherwise the request gets 400.
		Referee oldReferee = Util.first(RefereeImpl.getReferees(matchId, position));
		Referee newReferee = RefereeImpl.getRefereeByNr(edition, edition.getSubCups().get(0), payload.refereeNr);
		if(newReferee == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		// The change is built from both referees, then given the signature and the app install
		// taken from the request.
		RefereeChange change = RefereeChangeImpl.construct(edition, match, position, oldReferee, newReferee);
		change.setSignature(payload.signature);
		change.setAppInstall(AppResourceUtil.getAppInstall(wr));
	}
}
