/*
 * Serves the referee check-in admin app over JAX-RS, working on the edition supplied through
 * setEdition. The config, room, referee and write handlers first require the caller's
 * RefereeCheckin app right. Read handlers build arrival-day and role statistics from two cached
 * SQL queries, list the form's questions in English, summarize dorm rooms and list the referees in
 * one room. Write handlers load a local referee post, reject posts from another edition, apply
 * edits through save, record or undo a check-in or check-out, set the revision to PENDING and
 * reply with makeResponse's view of the post.
 */
package modules.web.core.rest.app;

import common.HashListMap;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.QrCode;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.lodging.iface.Dorms;
import modules.lodging.impl.DormsImpl;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeQuestion;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.app.AppInstallQrCodes;
import modules.web.core.WebRequest;
import modules.web.core.jangular.RefereeRegistrationController;

import org.apache.commons.lang.StringUtils;

public class AppAdminRefereeCheckInResource {
	
	/**
	 * Counts the form's posts whose latest revision is APPROVED or PENDING and which are not
	 * removed, grouped and ordered by the RefereeRole stored in their last values. The %d receives
	 * the form passed to runQuery, and the cache annotations key the result on that first
	 * argument.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query query_getCheckInStatsRoles = new Query(AppAdminRefereeCheckInResource.class,1,""+
		"SELECT (lastvalues->'RefereeRole') AS role, count(*) AS total, count( (lastvalues->'CheckinDate')>'' ) AS checkedIn \r\n"+
		"	FROM regman.posts, regman.revisions AS rev     WHERE formid = %d \r\n"+
		"   AND rev.id = posts.lastRevisionId AND rev.status IN ('APPROVED','PENDING')"+
		"	AND regman.isPostRemoved(posts.id) = 0\r\n"+
		"	GROUP BY (lastvalues->'RefereeRole')"+
		"	ORDER BY (lastvalues->'RefereeRole')");
	
	/**
	 * Uses the same filter as the role query but groups by arrival day. ArrivalTime holds epoch
	 * milliseconds, so it is divided by 1000 for to_timestamp, truncated to the day and cast to
	 * text. Posts without an ArrivalTime fall into a '' group, which sorts first.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query query_getCheckInStatsDates = new Query(AppAdminRefereeCheckInResource.class,2,""+
		"SELECT CASE WHEN (lastvalues->'ArrivalTime') > '' THEN date_trunc('day',to_timestamp((lastvalues->'ArrivalTime')::bigint/1000))::TEXT ELSE '' END AS dayName, count(*) AS total, count( (lastvalues->'CheckinDate')>'' ) AS checkedIn \r\n"+
		"	FROM regman.posts, regman.revisions AS rev     WHERE formid = %d \r\n"+
		"   AND rev.id = posts.lastRevisionId AND rev.status IN ('APPROVED','PENDING')"+
		"	AND regman.isPostRemoved(posts.id) = 0\r\n"+
		"	GROUP BY CASE WHEN (lastvalues->'ArrivalTime') > '' THEN date_trunc('day',to_timestamp((lastvalues->'ArrivalTime')::bigint/1000))::TEXT ELSE '' END"+
		"	ORDER BY CASE WHEN (lastvalues->'ArrivalTime') > '' THEN date_trunc('day',to_timestamp((lastvalues->'ArrivalTime')::bigint/1000))::TEXT ELSE '' END");
	
	/**
	 * Injected per request and used here only for the right checks.
	 */
	@Context
	WebRequest wr;
	/**
	 * Must be set before any handler runs, because every handler dereferences it.
	 */
	private Edition edition;
	
	public void setEdition(Edition edition) {
		this.edition = edition;
	}

	/**
	 * JSON view of one referee post. Check dates are epoch milliseconds, with 0 meaning not done.
	 * questionAnswers is keyed by question id, and licenses is keyed by the joined names of a
	 * position set.
	 */
	public static class CheckInRefereeResponse {
		public int refereeId;
		public int localRefereePostId;
		public String refereeNr;
		public String name;
		public String roomId;		
		public String email;
		public String phone;
		public String birthDate;
		public long checkinDate = 0;
		public String checkInNotes;
		public long checkoutDate = 0;
		public String checkOutNotes;
		public Map<Integer,Object> questionAnswers = new HashMap<>();
		public Map<String,List<String>> licenses = new HashMap<>();
		public String account_nr;
	}
	/**
	 * Edits accepted by save. A blank roomId keeps the current room, and an account_nr starting
	 * with "**" is taken as the masked value that makeResponse sent out.
	 */
	public static class CheckInRefereePayload {
		public String checkInNotes, checkOutNotes;
		public String roomId;
		public Map<Integer,Object> questionAnswers;
		public String email;
		public String phone;
		public String birthDate;
		public String account_nr;
	}
	public static class RefereeCheckInConfig {
		public String searchUrl;
	}
	/**
	 * Returns the URL the app uses to search referees, built from the edition id.
	 */
	@GET
	public RefereeCheckInConfig checkIn() {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		RefereeCheckInConfig config = new RefereeCheckInConfig();
		config.searchUrl =String.format("https://results.tournament-host.example/%d,service/searchRefereeForCheckIn", edition.getId());
		
		return config;
	}
	
	public static class CheckInStats {
		public static class CheckInStatsRole {
			public LocalRefereeForm.RefereeRole role;
			public int total;
			public int checkedIn;
			public String name;
		}
		public static class CheckInStatsEditionDay {
			public String name;
			public int total;
			public int checkedIn;
		}
		public List<CheckInStatsEditionDay> days = new ArrayList<>();
		public List<CheckInStatsRole> roles = new ArrayList<>();
		public int total;
		public int checkedIn;
	}
	/**
	 * Uses the edition's first sub-cup form. The overall totals are summed from the day rows only,
	 * since each post falls in exactly one day group. The role rows count the same posts again, so
	 * adding them would double the totals.
	 */
	@GET
	@Path("stats")
	public CheckInStats stats() {
		SubCup subcup = edition.getSubCups().get(0);
		LocalRefereeForm form = LocalRefereeFormImpl.getForm(edition, subcup);

		CheckInStats stats = new CheckInStats();

		DataSet ds = query_getCheckInStatsDates.runQuery(form);
		while (ds.next()){
			CheckInStats.CheckInStatsEditionDay day = new CheckInStats.CheckInStatsEditionDay();
			day.name = ""+ds.getString("dayName");
			if (day.name.isEmpty()) {
				day.name = "Unkown arrival";
			} else {
				// Keeps the leading yyyy-mm-dd of the truncated timestamp text and drops the time
				// and zone part.
				day.name = day.name.substring(0,10);
			}
			day.checkedIn = ds.getInt("checkedIn");
			day.total = ds.getInt("total");
			stats.total += day.total;
			stats.checkedIn += day.checkedIn;
			stats.days.add(day);
		}

		ds = query_getCheckInStatsRoles.runQuery(form);
		while (ds.next()){
			CheckInStats.CheckInStatsRole day = new CheckInStats.CheckInStatsRole();
			// Unknown is passed as the fallback for a stored role that does not match the enum.
			day.role = ds.getEnum("role", LocalRefereeForm.RefereeRole.Unknown);
			day.name = day.role.toString();
			day.checkedIn = ds.getInt("checkedIn");
			day.total = ds.getInt("total");
			stats.roles.add(day);
		}
		
		return stats;
	}
	
	public static class CheckinDormStats {
		public String id;
		public String name;
		public int size;
		public int used;
		public int checkedIn;
	}
	
	@GET
	@Path("questions")
	public List<RefereeRegistrationController.ExternalRefereeQuestion> questions() {
		SubCup subcup = edition.getSubCups().get(0);
		LocalRefereeForm form = LocalRefereeFormImpl.getForm(edition, subcup);

		return Util.convertList(form.getAllQuestions(),new Util.Converter<RefereeQuestion,RefereeRegistrationController.ExternalRefereeQuestion>() {
			@Override
			public RefereeRegistrationController.ExternalRefereeQuestion convert(RefereeQuestion q) {
				return new RefereeRegistrationController.ExternalRefereeQuestion(q, LanguageImpl.english());
			}
		});
	}
	
	@GET
	@Path("dorms")
	public List<CheckinDormStats> dorms() {
		SubCup subcup = edition.getSubCups().get(0);
		RegClubFormImpl.getForm(edition, subcup);
		List<CheckinDormStats> dorms = new ArrayList<>();
		
		for (Dorms dorm : DormsImpl.getRefereeDorms(edition)) {
			HashListMap<Integer,LocalRefereePostWrapper> referees = dorm.getReferees();
			// Room indices run from 1 to getDorms() inclusive; for example, getDorms() of 3 gives
			// ids d_1, d_2 and d_3.
			for (int i = 1; i < dorm.getDorms( )+1;i++) {
				List<LocalRefereePostWrapper> dormrefs = referees.get(i);
				CheckinDormStats stats = new CheckinDormStats();
				stats.id = dorm.getId()+"_"+i;
				stats.name = dorm.getLodging().getName().get("name") + " - "+dorm.getLabel(i);
				stats.size = dorm.getSize( );
				// A room with no assigned referees has no entry in the map, so both used and
				// checkedIn stay 0.
				stats.used = dormrefs == null ? 0 :  dormrefs.size();
				if (dormrefs != null) {
					for (LocalRefereePostWrapper lrpw : dormrefs) {
						if (lrpw.hasCheckedIn()) {
							stats.checkedIn++;
						}
					}
				}
				dorms.add(stats);
			}
		}
		return dorms;
	}

	/**
	 * One referee in a room listing. All times are epoch milliseconds and are null when unset;
	 * nullIfZero turns a check date of 0 into null.
	 */
	public static class RoomReferee {
		int id;
		String nr;
		String name;
		String phone;
		Long checkInDate;
		Long checkOutDate;
		Long arrivalDate;
		Long departureDate;
		public RoomReferee(LocalRefereePostWrapper lrpw) {
			this.id = lrpw.getPost().getId();
			this.nr = lrpw.getReferee().getRefereeNr();
			this.name = lrpw.getNameString();
			this.phone = lrpw.getPhone();
			this.checkInDate = Util.nullIfZero(lrpw.getCheckinDate().getTime());
			this.checkOutDate = Util.nullIfZero(lrpw.getCheckoutDate().getTime());
			this.arrivalDate = lrpw.getArrival( )==null ? null : lrpw.getArrival( ).getTimeInMillis();
			this.departureDate = lrpw.getDeparture( )==null ? null : lrpw.getDeparture( ).getTimeInMillis();
		}
	}
	/**
	 * free is size minus assigned referees, so it goes negative when more referees are assigned
	 * than the room holds.
	 */
	public static class RefereeCheckInRoomResponse {
		String lodgingName;
		String roomName;
		int used;
		int free;
		int total;
		List<RoomReferee> planned = new ArrayList<>();
		List<RoomReferee> checkedIn = new ArrayList<>();
	}
	@GET
	@Path("room/{roomId}")
	public RefereeCheckInRoomResponse room(@PathParam("roomId") String roomId) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		// roomId has the form "<dormId>_<dormIndex>"
		String[] parts = roomId.split("_");
		int dormId = Util.toInt(parts[0]);
		int dormIndex = Util.toInt(parts[1]);
		
		Dorms dorms = EntityFactory.get(dormId, DormsImpl.class);
		
		RefereeCheckInRoomResponse resp = new RefereeCheckInRoomResponse();
		resp.roomName = dorms.getLabel(dormIndex);
		resp.lodgingName = dorms.getLodging().getName().get("name");
		resp.used = 0;
		HashListMap<Integer,LocalRefereePostWrapper> referees = dorms.getReferees();
		// Each assigned referee is counted in used and lands in exactly one of checkedIn or
		// planned. For example, a size of 4 with three referees, one checked in, gives used 3,
		// free 1, one checked in and two planned.
		List<LocalRefereePostWrapper> refs = referees.get(dormIndex);
		if (refs != null) {
			for (LocalRefereePostWrapper lrpw : refs) {
				
				if (lrpw.hasCheckedIn()) {
					resp.checkedIn.add(new RoomReferee(lrpw));
				} else {
					resp.planned.add(new RoomReferee(lrpw));
				}
				resp.used++;
			}
		}
		
		resp.free = dorms.getSize( ) - resp.used;
		resp.total = dorms.getSize( );
		return resp;
	}
	
	public static class SendSMSResponse {}
	public static class SendSMSPayload {
		String phoneNumber;
	}
	@POST
	@Path("team/{refereeId}/sendRefereeSMS")
	public SendSMSResponse sendSMS(@PathParam("teamId") int teamId, SendSMSPayload payload) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		
		return new SendSMSResponse();
	}
	
	public static void sendPlayerSMS(TeamSubPostWrapper tspw,RegClubPostWrapper rcpw,String phoneNumber,Edition edition) {}
	
	
	/**
	 * Compares edition ids and answers 403, so a post of another edition cannot be read or changed
	 * through this edition's endpoints.
	 */
	private void requireEdition(LocalRefereePostWrapper rspw) {
		if (rspw.getForm().getEdition().getId() != edition.getId())
			throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	@GET
	@Path("referee/{refereeId}")
	public CheckInRefereeResponse team(@PathParam("refereeId") int refereeId) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		LocalRefereePostWrapper rspw = (LocalRefereePostWrapper) LocalRefereePostWrapper.byId(refereeId);
		requireEdition(rspw);
		return makeResponse(rspw);
	}

	/**
	 * Sets the context language to English before building, so the license descriptions below
	 * render in English. A post without a linked referee yields refereeId 0 and refereeNr "-". The
	 * roomId is null when no dorm is assigned.
	 */
	public CheckInRefereeResponse makeResponse(LocalRefereePostWrapper ref) {
		Language lang = LanguageImpl.english();
		common.context.Context.getContext().setLanguage(lang);

		Referee r = ref.getReferee( );
		CheckInRefereeResponse resp = new CheckInRefereeResponse();
		resp.localRefereePostId = ref.getPost().getId();
		resp.refereeId = r==null?0:r.getId( );
		resp.name = ref.getNameString();
		resp.refereeNr = r==null?"-":r.getRefereeNr();
		
		Dorms dorm = ref.getDorm();
		resp.roomId = dorm==null?null:dorm.getId()+"_"+ref.getDormIndex();
		
		resp.checkinDate = ref.getCheckinDate().getTime();
		resp.checkInNotes = ref.getPost().getValue(LocalRefereeForm.LocalRefereeFields.CheckinNotes).get();
		
		resp.checkoutDate = ref.getCheckoutDate().getTime();
		resp.checkOutNotes = ref.getPost().getValue(LocalRefereeForm.LocalRefereeFields.CheckoutNotes).get();
		
		// Each answer is stored in the shape save() accepts back: choice as option id, number as
		// number, text as string and yesno as boolean. A question type outside these four adds no
		// entry.
		for (RefereeQuestion rq : ref.getForm().getAllQuestions( )) {
			switch (rq.getQuestionType()) {
			case choice:
				// The option is null when nothing was chosen, and the answer is then stored as
				// null.
				resp.questionAnswers.put(rq.getId(),ref.getQuestionAnswerOption(rq)==null?null:ref.getQuestionAnswerOption(rq).id);
				break;
			case number:
				resp.questionAnswers.put(rq.getId(),ref.getQuestionAnswerNumber(rq));
				break;
			case text:
				resp.questionAnswers.put(rq.getId(),ref.getQuestionAnswer(rq));
				break;
			case yesno:
				resp.questionAnswers.put(rq.getId(),ref.getQuestionAnswerBoolean(rq));
				break;
			}
		}
		
		// Licenses are grouped by their exact set of positions, so two licenses covering the same
		// positions end up in one list under one key. Removed license posts and licenses of other
		// editions are skipped.
		HashListMap<HashSet<Referee.RefereePositions>,License> mappedLicenses = new HashListMap<>();
		for (LocalRefereeLicensePostWrapper lp : ref.getLicensePosts().without("removed")) {
			License lic = lp.getLicense( );
			if (lic != null && lic.getEdition().equals(edition)) {
				HashSet<Referee.RefereePositions> positions = new HashSet<>(lic.getPositions());
				mappedLicenses.add(positions, lic);
			}
		}
		
		for (Map.Entry<HashSet<Referee.RefereePositions>,List<License>> e: mappedLicenses.entrySet()) {
			List<String> externalLicenses = new ArrayList<>();
			for (License lic : e.getValue()) {
				externalLicenses.add(EntityDescriptionWrapper.describe(lic, EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get(lang));
			}
			resp.licenses.put(namePositions(e.getKey( )), externalLicenses);
		}
		resp.email= ref.getEmail( );
		resp.phone= ref.getPhone( );
		resp.birthDate= ref.getBirthDate( );
		String acc = ref.getBankAccount();
		// only the last four characters of the account number are shown
		if (StringUtils.isBlank(acc)) {
			resp.account_nr="";
		}else{
			acc = acc.trim();
			if (acc.length( )>4){
				// Replaces all but the last four characters with stars; for example, "123456789"
				// becomes "*****6789". Values of four characters or fewer are returned as they
				// are.
				resp.account_nr =  Util.pad("","*",acc.length( )-4)+acc.substring(acc.length( )-4, acc.length( ));
			}else{
				resp.account_nr = acc;
			}
		}
		
		return resp;
	}
	/**
	 * Joins the position descriptions with ", " and a final " and ", so three positions A, B and C
	 * give "A, B and C". The order follows the set's iteration.
	 */
	private static String namePositions(Set<Referee.RefereePositions> positions){
		return Util.join(Util.convertList( positions , new Util.Converter<Referee.RefereePositions,String>() {
			@Override
			public String convert(Referee.RefereePositions s) {
				return s.description();
			}
		}),", "," and ");
	}
	@PUT
	@Path("referee/{refereeId}/checkin")
	public CheckInRefereeResponse checkinReferee(@PathParam("refereeId") int refereeId,CheckInRefereePayload payload) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		LocalRefereePostWrapper rspw = (LocalRefereePostWrapper) PostWrapper.byId(refereeId);
		requireEdition(rspw);
		save(payload,rspw);
		rspw.checkIn(new Date(),null);
		rspw.setStatus(Revision.Status.PENDING);
		return makeResponse(rspw);
	}
	@DELETE
	@Path("referee/{refereeId}/checkin")
	public CheckInRefereeResponse undoCheckinReferee(@PathParam("refereeId") int refereeId) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		LocalRefereePostWrapper rspw = (LocalRefereePostWrapper) PostWrapper.byId(refereeId);
		requireEdition(rspw);
		rspw.undoCheckIn();
		rspw.setStatus(Revision.Status.PENDING);
		return makeResponse(rspw);
	}
	
	@PUT
	@Path("referee/{refereeId}/checkout")
	public CheckInRefereeResponse checkoutReferee(@PathParam("refereeId") int refereeId,CheckInRefereePayload payload) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		LocalRefereePostWrapper rspw = (LocalRefereePostWrapper) PostWrapper.byId(refereeId);
		requireEdition(rspw);
		save(payload,rspw);
		rspw.checkOut(new Date(),null);
		rspw.setStatus(Revision.Status.PENDING);
		return makeResponse(rspw);
	}
	
	@DELETE
	@Path("referee/{refereeId}/checkout")
	public CheckInRefereeResponse undoCheckoutReferee(@PathParam("refereeId") int refereeId) {
		AppInstallQrCodes.requireRight(wr,edition,QrCode.AppAdminRight.RefereeCheckin);
		LocalRefereePostWrapper rspw = (LocalRefereePostWrapper) PostWrapper.byId(refereeId);
		requireEdition(rspw);
		rspw.undoCheckOut();
		rspw.setStatus(Revision.Status.PENDING);
		return makeResponse(rspw);
	}

	/**
	 * Overwrites the notes, email, phone and birth date with the payload values on every call,
	 * even when those values are null. Only the room and a masked account number are kept when not
	 * sent.
	 */
	private void save(CheckInRefereePayload payload, LocalRefereePostWrapper rspw) {
		if (!StringUtils.isBlank(payload.roomId)) {
			String[] parts = payload.roomId.split("_");
			int dormId = Util.toInt(parts[0]);
			int dormIndex = Util.toInt(parts[1]);
			Dorms dorms = EntityFactory.get(dormId, DormsImpl.class);
			rspw.setDorm(dorms, dormIndex);
		}
		rspw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.CheckinNotes).set(payload.checkInNotes);
		rspw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.CheckoutNotes).set(payload.checkOutNotes);
		rspw.setEmail(payload.email);
		rspw.setPhone(payload.phone);
		rspw.setBirthDate(payload.birthDate);
		// a masked account number is the unchanged one sent back by the client
		if ( !payload.account_nr.trim().startsWith("**")){
			rspw.setBankAccount(payload.account_nr);
		}
		
		// A question missing from the payload, or answered with null, has its answer cleared. An
		// answer of the wrong JSON type for its question leaves the stored answer unchanged.
		for (RefereeQuestion rq : rspw.getForm().getAllQuestions()) {
			Object answer = payload.questionAnswers.get(rq.getId());
			if (answer == null) {
				rspw.setQuestionAnswer(rq, null);
			} else {
				
				switch (rq.getQuestionType()) {
				case choice:
					if (answer instanceof String) {
						rspw.setQuestionAnswer(rq, (String) answer);
					}					
					break;
				case number:
					if (answer instanceof Number  ) {
						// A JSON number is truncated to an int, so 2.7 is stored as 2.
						rspw.setQuestionAnswer(rq, ((Number)answer).intValue());
					}
					break;
				case text:
					if (answer instanceof String) {
						rspw.setQuestionAnswer(rq, (String) answer);
					}
					break;
				case yesno:
					if (answer instanceof Boolean ) {
						rspw.setQuestionAnswer(rq, (Boolean)answer);
					}
					break;
				}
			}
		}
		
	}
}
