/*
 * Serves the REST endpoints for one team's players inside a club registration. Each handler reads
 * the team wrapper in tspw, so setPostWrapper must run before any request is handled. The GET
 * handler lists the active players and adds form metadata: fields, the overage birth-date limit,
 * questions, a lodging summary, the overage strategy and the player limit. POST, PUT and DELETE
 * change players and first pass the Player_Stop override check. Add and edit also log consents,
 * store question answers, book lodging, mark posts PENDING and manifest them when the team is
 * manifested. Two more endpoints store and print a player's overage request.
 */
package modules.web.core.rest.reg;

import common.Util;
import common.consent.Consent;
import common.consent.Consents;
import common.log.Logga;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.print.PrintReport;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.PlayerPostPrintWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RESTUtil;
import modules.web.core.rest.model.reg.ExternalLodgingAlternative;
import modules.web.core.rest.model.reg.ExternalTeamPlayerPost;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.core.rest.providers.storer.SideEffects;

import org.apache.commons.lang.StringUtils;

public class TeamPlayersResource
{
	/**
	 * Injected per request; it supplies the language, user, admin flag, cup, session guard and URI
	 * builder used by the handlers.
	 */
	@Context
	WebRequest wr;

	/**
	 * The team whose players every handler reads and changes; it stays null until setPostWrapper
	 * is called, and each handler dereferences it.
	 */
	private TeamSubPostWrapper tspw;

	public static class ExternalPlayerQuestionOption
	{
		/**
		 * The option's name is looked up by the request language id; if there is no translation
		 * for that language, the first stored translation is used instead.
		 */
		public ExternalPlayerQuestionOption(PlayerQuestion.PlayerQuestionOption o,Language lang)
		{
			this.id=o.id;
			this.name=o.name.get(lang.getId());
			if	(this.name==null)
				this.name=Util.first(o.name.values());
		}
		public String id;
		public String name;
	}

	public static class ExternalPlayerQuestion
	{
		/**
		 * Flattens a question for JSON: the type is the enum's string form, the title is in the
		 * request language, and options keep their stored order.
		 */
		public ExternalPlayerQuestion(PlayerQuestion q,Language lang)
		{
			this.id=q.getId();
			this.type=q.getQuestionType().toString();
			this.title=q.getQuestion(lang);
			this.required=q.isRequired();
			for	(PlayerQuestion.PlayerQuestionOption o:q.getOptions())
				this.options.add(new ExternalPlayerQuestionOption(o,lang));
		}

		public int id;
		public String type;
		public String title;
		public boolean required;
		public List<ExternalPlayerQuestionOption> options=new ArrayList<ExternalPlayerQuestionOption>();
	}

	/**
	 * Summarises the team's lodging against the lodging alternatives that apply to players, so
	 * clients and the add and edit handlers can tell whether bookings cover everyone.
	 */
	public static class PlayerAlternativesTeamInfo
	{
		public List<ExternalLodgingAlternative> requiredPlayerAlternatives;
		public int bookedPersons;
		public int totalPlayers;
		public int lodgingPlayers; // players who have not selected "other team"
		public int leaders;
		public boolean mayChooseOtherTeam;

		/**
		 * Booked persons split by what the alternative accepts: both players and leaders, players
		 * only, or leaders only; alternatives that accept neither are not counted in any of the
		 * three.
		 */
		public int bookedPlayersOrLeaders;
		public int bookedPlayersOnly;
		public int bookedLeadersOnly;

		/**
		 * Returns null when the edition has no player alternatives for the team's category and
		 * team type; callers treat null as "no player lodging rules" and skip all lodging
		 * handling.
		 */
		static public PlayerAlternativesTeamInfo get(TeamSubPostWrapper tspw,WebRequest wr)
		{
			RegClubForm form=tspw.getForm().getParentForm();
			List<LodgingAlternative>alts=LodgingAlternativeImpl.get(form.getEdition(),tspw.getCategory(),tspw.getTeamType());
			List<LodgingAlternative>playerAlts=LodgingAlternativeImpl.onlyPlayerAlternatives(alts);

			if	(playerAlts.size()>0)
			{
				PlayerAlternativesTeamInfo playerLodgingAlternatives=new PlayerAlternativesTeamInfo();
				// Removed lodgings are skipped, so a cancelled booking no longer counts toward any
				// total.
				for	(LodgingSubPostWrapper lspw:tspw.getLodgings().without("removed"))
				{
					LodgingAlternative alt=lspw.getLodgingAlternative();
					// Example: an alternative for 4 persons booked twice adds 8 to the matching
					// counter.
					int persons=alt.getPersons()*lspw.getPersons();
					if	(alt.isPlayerAlternative() && alt.isLeaderAlternative())
						playerLodgingAlternatives.bookedPlayersOrLeaders+=persons;
					else if	(alt.isPlayerAlternative() && !alt.isLeaderAlternative())
						playerLodgingAlternatives.bookedPlayersOnly+=persons;
					else if (!alt.isPlayerAlternative() && alt.isLeaderAlternative())
						playerLodgingAlternatives.bookedLeadersOnly+=persons;
				}

				// Unlike the three split counters, this total covers only the player alternatives
				// and is what add and edit compare against the number of players and leaders.
				int bookedPersons=tspw.countLodgingPersons(playerAlts);

				playerLodgingAlternatives.requiredPlayerAlternatives=ExternalLodgingAlternative.make(playerAlts,form.getSubCup(),wr);
				// Each alternative sent to the client also carries how many persons the team has
				// booked on it.
				for	(ExternalLodgingAlternative pa:playerLodgingAlternatives.requiredPlayerAlternatives)
					pa.bookingsInTeam=tspw.countLodgingPersons(Collections.singletonList(pa.getLodgingAlternative()));
				playerLodgingAlternatives.bookedPersons=bookedPersons;
				playerLodgingAlternatives.leaders=tspw.getTeamleaders().without("removed").size();
				// Players who chose otherTeam still count in totalPlayers but not in
				// lodgingPlayers, because their lodging is arranged elsewhere.
				for	(TeamPlayerSubPostWrapper tpspw:tspw.getPlayers().without("removed"))
				{
					playerLodgingAlternatives.totalPlayers++;
					if	(tpspw.getLodgingAlternativeChoice()!=ExternalTeamPlayerPost.LodgingAlternativeChoice.otherTeam)
						playerLodgingAlternatives.lodgingPlayers++;
				}
				// Set to true on every non-null result; the add handler still checks it before
				// accepting an otherTeam choice.
				playerLodgingAlternatives.mayChooseOtherTeam=true;
				return playerLodgingAlternatives;
			}
			return null;
		}
	};

	@ExternalPath
	public static class TeamPlayersMeta
	{
		public List<String> fields=new ArrayList<String>();
		/**
		 * Annotated with the lineup.pdf sub-path, which matches the PDF endpoint of this resource.
		 */
		@ExternalPath("lineup.pdf")
		public String lineupUrl;
		public String birthDateLimit;
		public List<ExternalPlayerQuestion> questions=new ArrayList<ExternalPlayerQuestion>();
		public PlayerAlternativesTeamInfo playerLodgingAlternatives;
		public TeamPlayerSubFormImpl.OverageStrategy overageStrategy;
		public int playerLimit;
	}

	/**
	 * The path template is filled with regClubPostId and id, the ids of the club registration post
	 * and the team post.
	 */
	@ExternalPath("reg/{regClubPostId}/teams/{id}/players")
	static public class TeamPlayersResponse
	{
		public TeamPlayersResponse(int regClubPostId,int id)
		{
			this.id=id;
			this.regClubPostId=regClubPostId;
		}
		public int regClubPostId,id;
		public TeamPlayersMeta meta=new TeamPlayersMeta();
		@ExternalPathReset
		public List<ExternalTeamPlayerPost> players;
	};

	/**
	 * Must be called before any handler runs, since every handler reads tspw.
	 */
	public void setPostWrapper(TeamSubPostWrapper tspw)
	{
		this.tspw=tspw;
	}

	/**
	 * Only non-removed players of this team are searched, so an id from another team or a removed
	 * player gives 404. On a match, a wrapper is fetched by id through PostWrapper.byId rather
	 * than returning the loop variable.
	 */
	private TeamPlayerSubPostWrapper getTeamPlayer(int teamPlayerPostId)
	{
		for	(TeamPlayerSubPostWrapper player:tspw.getPlayers().without("removed"))
			if	(player.getPost().getId()==teamPlayerPostId)
				return (TeamPlayerSubPostWrapper)PostWrapper.byId(teamPlayerPostId);
		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	@GET
	public TeamPlayersResponse getPlayers()
	{
		// The response ids come from the parent registration post and the team post, which matches
		// the path template on TeamPlayersResponse.
		TeamPlayersResponse response=new TeamPlayersResponse(tspw.getParent().getPost().getId(),tspw.getPost().getId());
		List<ExternalTeamPlayerPost> players=new ArrayList<ExternalTeamPlayerPost>();
		for	(TeamPlayerSubPostWrapper player:tspw.getPlayers().without("removed"))
			players.add(new ExternalTeamPlayerPost(player));
		response.players=players;

		List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields=tspw.getForm().getPlayerSubForm().getPlayerFields();

		RegClubForm<RegClubPostWrapper> form=tspw.getForm().getParentForm();
		Date maxBirthDate=tspw.getCategory().getLocal(form.getSubCup(),form.getEdition()).getOverageBirthDateLimit();
		// The overage limit is sent as compact digits; for example, 5 March 2010 becomes
		// "20100305".
		response.meta.birthDateLimit=new SimpleDateFormat("yyyyMMdd").format(maxBirthDate);

		for	(TeamPlayerSubPostWrapper.TeamPlayerFields field:playerFields)
			response.meta.fields.add(field.toString());

		for	(PlayerQuestion pq:PlayerQuestionImpl.getQuestions(form.getEdition(),form.getSubCup()))
			response.meta.questions.add(new ExternalPlayerQuestion(pq,wr.getLanguage()));

		// This is null when no player lodging alternatives apply, which tells the client to hide
		// lodging choices.
		response.meta.playerLodgingAlternatives=PlayerAlternativesTeamInfo.get(tspw,wr);
		response.meta.overageStrategy=form.getTeamSubForm().getPlayerSubForm().getOverageStrategy().getEnum();
		// A limit of 0 or less means no cap, as the add handler shows.
		response.meta.playerLimit=tspw.getCategory().getPlayerCount();

		return response;
	}

	/**
	 * The template is chosen in this order: an Australian cup gets the consent lineup, then the
	 * match-number flag picks the match-number lineup, and otherwise the plain lineup is used.
	 * Only debug=1 returns the PDF inline; any other value goes through makePDFResponse.
	 */
	@GET
	@Path("lineup.pdf")
	public Response getParticipantPDF(@QueryParam("debug") @DefaultValue("0") int debug)
	{
		PrintReport report=null;
		if	(tspw.getForm().getParentForm().getEdition().getCup().getNation().isAustralia())
			report=new PrintReport("templates/team_lineup_consent.xslt");
		else if	(tspw.getForm().getPlayerSubForm().getShowMatchnumberFieldInParticipantsList().isTrue())
			report=new PrintReport("templates/team_lineup_matchnumber.xslt");
		else
			report=new PrintReport("templates/team_lineup.xslt");

		// The parent's print wrapper is filtered down to this team before its print data is taken,
		// so the PDF shows only this team's lineup.
		StandardPostPrintWrapper sppw=(StandardPostPrintWrapper)tspw.getParent().getPrintWrapper();
		sppw.filterTeam(tspw);
		report.addPrintData(sppw.getPrintData());
		report.setLanguage(wr.getLanguage());

		// The file name is built from the cup's format for club name and team category, followed
		// by " lineup".
		String name=tspw.getName().format(wr.getCup().getFormats().format("<'club.name'> <*'tspw_cat'*>"))+" lineup";
		if (debug == 1)
		{
			return RESTUtil.makeInlinePDFResponse(report,name);
		}

		return RESTUtil.makePDFResponse(report,name);
	}

	@GET
	@Path("{teamPlayerPostId}")
	public ExternalTeamPlayerPost getPlayer
		(
			@PathParam("teamPlayerPostId") int teamPlayerPostId
		)
	{
		TeamPlayerSubPostWrapper tpspw=getTeamPlayer(teamPlayerPostId);
		return new ExternalTeamPlayerPost(tpspw).withEconomyBanner(tspw.getParent(),wr.getSessionGuard())
			.withPlayerLodgingAlternatives(tspw,wr);
	}

	/**
	 * Creates a player and answers 201 with a Location header for the new player. The limit check
	 * counts only non-removed players; for example, with a limit of 15 and 15 active players the
	 * request gets 409. A limit of 0 or less disables the check.
	 */
	@SideEffects(".")
	@POST
	public Response add(ExternalTeamPlayerPost player,
		@QueryParam("override")String override)
			throws URISyntaxException
	{
		validatePlayersStopped(tspw,override);

		int playerLimit=tspw.getCategory().getPlayerCount();
		if	(playerLimit>0)
		{
			int playerCount=tspw.getPlayers().without("removed").size();
			if	(playerCount>=playerLimit)
				throw new WebApplicationException(Response.Status.CONFLICT);
		}

		TeamSubFormImpl teamSubForm=tspw.getForm();
		RegClubForm form=teamSubForm.getParentForm();
		List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields=teamSubForm.getPlayerSubForm().getPlayerFields();
		// A birth date is required only when the form lists the BirthDate field; a blank value is
		// logged with the User-Agent and rejected with 400.
		if	(playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.BirthDate))
			if	(StringUtils.isBlank(player.birthDate))
			{
				Logga.Debug("Players","Blank birthdate. User-Agent: "+wr.getUserAgent());
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		// The lodging summary is taken before the new player is added, so its counts describe the
		// team without this player.
		PlayerAlternativesTeamInfo playerLodgingAlternatives=PlayerAlternativesTeamInfo.get(tspw,wr);
		TeamPlayerSubPostWrapper tpspw=tspw.addPlayer(player.name);
		tpspw.setBirthDate(player.birthDate);
		tpspw.setHeight(player.height);
		tpspw.setPassportNr(player.passportNr);
		tpspw.setOtherClub(player.otherClub);
		tpspw.setShirtNr(player.shirtNr);
		tpspw.setEmail(player.email);

		{
			boolean isAdmin=wr.isAdmin();
			User user=wr.getUser();
			Cup cup=wr.getCup();
			Consents.build(
				Consent.ConsentType.PlayerAdd,Consent.ConsentAction.Delegate,
				player.consent.text).consentAt(player.consent.timestamp).
				user(isAdmin,user,cup).post(tpspw.getPost()).log();

			Consents.build(
				Consent.ConsentType.PlayerAdd,Consent.ConsentAction.Accept,
				player.consent.text).consentAt(player.consent.timestamp).
				user(isAdmin,user,cup).post(tpspw.getPost(),playerFields).log();

			// A null isPublic leaves the flag unchanged. True also logs a Delegate record and a
			// Consent record for the public flag, the latter using the separate publicConsent
			// text.
			if	(player.isPublic!=null)
			{
				tpspw.setIsPublic(player.isPublic);
				if	(player.isPublic)
				{
				Consents.build(
					Consent.ConsentType.PlayerPublicConsent,
					Consent.ConsentAction.Delegate,
					player.consent.text).consentAt(player.consent.timestamp).
					user(isAdmin,user,cup).post(tpspw.getPost()).log();
				Consents.build(
					Consent.ConsentType.PlayerPublicConsent,
					Consent.ConsentAction.Consent,
					player.publicConsent.text).consentAt(player.publicConsent.timestamp).
					user(isAdmin,user,cup).post(tpspw.getPost(),TeamPlayerSubPostWrapper.TeamPlayerFields.IsPublic).log();
				}
			}
		}

		// Overage status is recalculated after the birth date is set, because the isOverage check
		// further down relies on it.
		tpspw.getOverageWrapper().update();

		Edition edition=form.getEdition();
		SubCup subCup=form.getSubCup();
		// Answers are read by question id. A missing map or entry is skipped, yesno expects a
		// Boolean, number accepts any Number truncated to int, and text, textarea and choice
		// expect a String.
		for	(PlayerQuestion pq:PlayerQuestionImpl.getQuestions(edition,subCup))
		{
			if	(player.questions==null)
				continue;
			Object v=player.questions.get(pq.getId());
			if	(v==null)
				continue;
			else if	(pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.yesno)
				tpspw.setQuestionAnswer(pq,((Boolean)v).booleanValue());
			else if	(pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.number)
				tpspw.setQuestionAnswer(pq,((Number)v).intValue());
			else if (pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.text)
				tpspw.setQuestionAnswer(pq,(String)v);
			else if (pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.textarea)
				tpspw.setQuestionAnswer(pq,(String)v);
			else if (pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.choice)
				tpspw.setQuestionAnswer(pq,(String)v);
		}

		// The player's lodging choice is recorded only when the team's booked places are all in
		// use. For example, with 10 lodging players and 2 leaders against 12 booked persons, 12 >=
		// 12, so the new player must choose. With 14 booked, no choice is stored and the player
		// fits into existing bookings.
		if	(playerLodgingAlternatives!=null)
		{
			if	(playerLodgingAlternatives.lodgingPlayers+playerLodgingAlternatives.leaders
					>=playerLodgingAlternatives.bookedPersons)
			{
				if	(player.lodgingAlternativeChoice==ExternalTeamPlayerPost.LodgingAlternativeChoice.otherTeam)
				{
					if	(playerLodgingAlternatives.mayChooseOtherTeam)
						tpspw.setLodgingAlternativeChoice(ExternalTeamPlayerPost.LodgingAlternativeChoice.otherTeam);
				}
				else if	(player.lodgingAlternativeChoice==ExternalTeamPlayerPost.LodgingAlternativeChoice.book)
				{
					Integer id=player.lodgingAlternativeId;
					if	(id!=null)
					{
						LodgingAlternative la=EntityFactory.get(id,LodgingAlternativeImpl.class);
						tpspw.setLodgingAlternative(la);
						tpspw.setLodgingAlternativeChoice(ExternalTeamPlayerPost.LodgingAlternativeChoice.book);
						// The lodging for the chosen alternative is obtained from addLodging and
						// its person count is raised by one, so each booking player adds exactly
						// one place.
						LodgingSubPostWrapper lspw=tspw.addLodging(la,null);
						lspw.setPersons(lspw.getPersons()+1);
						lspw.setStatus(Revision.Status.PENDING);
						if	(tspw.isManifested())
							lspw.manifest();
					}
				}
			}
		}

		// The player starts as PENDING; it is manifested right away only when the team itself is
		// already manifested.
		tpspw.setStatus(Revision.Status.PENDING);
		if	(tspw.isManifested())
			tpspw.manifest();

		// The overage request goes through the PUT handler below, so the Player_Stop check runs
		// again with the same override.
		if	(tpspw.getOverageWrapper().isOverage())
		{
			if	(player.overageInfo!=null && player.overageInfo.request!=null)
				setOverageRequest(tpspw.getPost().getId(),player.overageInfo.request,override);
		}

		tpspw.getForm().notifyPlayerRegistered(tpspw,true);

		// The new player's post id is added as a path segment to the request URI to form the
		// Location of the 201 response.
		return Response.created(wr.getUriBuilder().path("{playerId}").build((Object)(Integer)tpspw.getPost().getId())).build();
	}

	// While player registration is stopped, only requests carrying the team's override code pass
	private void validatePlayersStopped(TeamSubPostWrapper tspw,String override)
	{
		// Nothing is checked unless the edition carries the Player_Stop tag for this sub-cup. The
		// expected code is derived from the team and its numeric public access code, and any
		// override that does not equal it gets 403.
		RegClubForm form=tspw.getForm().getParentForm();
		if	(form.getEdition().hasStatusTag(form.getSubCup(),Edition.EditionStatusTags.Player_Stop))
		{
			String code=TeamSubPostWrapper.generateSecretOverrideCode(tspw,tspw.getNumericPublicAccessCode());
			if	(!Util.equals(override,code))
				throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
	}

	/**
	 * Updates an active player of this team and returns the refreshed player, with the same
	 * birth-date rule as add.
	 */
	@PUT
	@Path("{teamPlayerPostId}")
	@SideEffects("..")
	public ExternalTeamPlayerPost edit
		(
			@PathParam("teamPlayerPostId") int teamPlayerPostId,
			@QueryParam("override")String override,
			ExternalTeamPlayerPost player
		)
	{
		validatePlayersStopped(tspw,override);

		TeamSubFormImpl teamSubForm=tspw.getForm();
		RegClubForm form=teamSubForm.getParentForm();
		List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields=teamSubForm.getPlayerSubForm().getPlayerFields();
		if	(playerFields.contains(TeamPlayerSubPostWrapper.TeamPlayerFields.BirthDate))
			if	(StringUtils.isBlank(player.birthDate))
			{
				Logga.Debug("Players","Blank birthdate. User-Agent: "+wr.getUserAgent());
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}

		// The lodging summary is taken before the edit, so a player switching away from otherTeam
		// is not yet counted among lodgingPlayers.
		PlayerAlternativesTeamInfo playerLodgingAlternatives=PlayerAlternativesTeamInfo.get(tspw,wr);

		TeamPlayerSubPostWrapper playerPost=getTeamPlayer(teamPlayerPostId);
		// The overage state is captured before the birth date changes; the registration notice at
		// the end is sent only when the player was not overage before the edit.
		boolean wasOverageBefore=playerPost.getOverageWrapper().isOverage();
		playerPost.setShirtNr(player.shirtNr);
		playerPost.setName(player.name);
		playerPost.setBirthDate(player.birthDate);
		playerPost.setHeight(player.height);
		playerPost.setPassportNr(player.passportNr);
		playerPost.setOtherClub(player.otherClub);
		playerPost.setEmail(player.email

		);
		{
			boolean isAdmin=wr.isAdmin();
			User user=wr.getUser();
			Cup cup=wr.getCup();
			Consents.build(
				Consent.ConsentType.PlayerEdit,Consent.ConsentAction.Delegate,
				player.consent.text).consentAt(player.consent.timestamp).
				user(isAdmin,user,cup).post(playerPost.getPost()).log();
			Consents.build(
				Consent.ConsentType.PlayerEdit,Consent.ConsentAction.Accept,
				player.consent.text).consentAt(player.consent.timestamp).
				user(isAdmin,user,cup).post(playerPost.getPost(),playerFields).log();
			// Public-consent records are logged only when the flag actually changes: false to true
			// logs Consent and true to false logs RevokeConsent. Sending the same value again logs
			// nothing.
			if	(player.isPublic!=null)
			{
				boolean wasPublic=playerPost.isPublicPrimitive();
				playerPost.setIsPublic(player.isPublic);
				if	(player.isPublic && !wasPublic)
				{
					Consents.build(
						Consent.ConsentType.PlayerPublicConsent,
						Consent.ConsentAction.Delegate,
						player.consent.text).consentAt(player.consent.timestamp).
						user(isAdmin,user,cup).post(playerPost.getPost()).log();
					Consents.build(
						Consent.ConsentType.PlayerPublicConsent,
						Consent.ConsentAction.Consent,
						player.publicConsent.text).consentAt(player.publicConsent.timestamp).
						user(isAdmin,user,cup).post(
						playerPost.getPost(),TeamPlayerSubPostWrapper.TeamPlayerFields.IsPublic).log();
				}
				else if	(!player.isPublic && wasPublic)
				{
					Consents.build(
						Consent.ConsentType.PlayerPublicConsent,
						Consent.ConsentAction.Delegate,
						player.consent.text).consentAt(player.consent.timestamp).
						user(isAdmin,user,cup).post(playerPost.getPost()).log();
					Consents.build(
						Consent.ConsentType.PlayerPublicConsent,
						Consent.ConsentAction.RevokeConsent,
						player.publicConsent.text).consentAt(player.publicConsent.timestamp).
						user(isAdmin,user,cup).post(
						playerPost.getPost(),TeamPlayerSubPostWrapper.TeamPlayerFields.IsPublic).log();
				}
			}
		}

		playerPost.getOverageWrapper().update();

		Edition edition=form.getEdition();
		SubCup subCup=form.getSubCup();

		for	(PlayerQuestion pq:PlayerQuestionImpl.getQuestions(edition,subCup))
		{
			if	(player.questions==null)
				continue;
			Object v=player.questions.get(pq.getId());
			if	(v==null)
				continue;
			else if	(pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.yesno)
				playerPost.setQuestionAnswer(pq,((Boolean)v).booleanValue());
			else if	(pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.number)
				playerPost.setQuestionAnswer(pq,((Number)v).intValue());
			else if (pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.text)
				playerPost.setQuestionAnswer(pq,(String)v);
			else if (pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.textarea)
				playerPost.setQuestionAnswer(pq,(String)v);
			else	if (pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.choice)
			playerPost.setQuestionAnswer(pq,(String)v);
		}

		// Lodging changes only when the otherTeam choice flips. Leaving otherTeam clears the
		// choice, then books one place only if the team's booked places are used up and an
		// alternative id was sent. Entering otherTeam sets only the choice.
		if	(playerLodgingAlternatives!=null)
		{
			boolean was_otherTeam=
				(playerPost.getLodgingAlternativeChoice()
					==ExternalTeamPlayerPost.LodgingAlternativeChoice.otherTeam);
			boolean willbe_otherTeam=
				(player.lodgingAlternativeChoice
					==ExternalTeamPlayerPost.LodgingAlternativeChoice.otherTeam);
			if	(was_otherTeam && !willbe_otherTeam)
			{
				playerPost.setLodgingAlternativeChoice(null);
				if	(playerLodgingAlternatives.lodgingPlayers+playerLodgingAlternatives.leaders
					>=playerLodgingAlternatives.bookedPersons)
				{
					Integer id=player.lodgingAlternativeId;
					if	(id!=null)
					{
						LodgingAlternative la=EntityFactory.get(id,LodgingAlternativeImpl.class);
						playerPost.setLodgingAlternative(la);
						playerPost.setLodgingAlternativeChoice(ExternalTeamPlayerPost.LodgingAlternativeChoice.book);
						LodgingSubPostWrapper lspw=tspw.addLodging(la,null);
						lspw.setPersons(lspw.getPersons()+1);
						lspw.setStatus(Revision.Status.PENDING);
						if	(tspw.isManifested())
							lspw.manifest();
					}
				}
			}
			if	(!was_otherTeam && willbe_otherTeam)
			{
				playerPost.setLodgingAlternativeChoice(ExternalTeamPlayerPost.LodgingAlternativeChoice.otherTeam);
			}
		}

		// When the team is manifested, the edited player is manifested too, and in every case it
		// is marked PENDING again.
		if	(tspw.isManifested())
			playerPost.manifest();
		playerPost.setStatus(Revision.Status.PENDING);

		if	(playerPost.getOverageWrapper().isOverage())
		{
			if	(player.overageInfo!=null && player.overageInfo.request!=null)
				setOverageRequest(playerPost.getPost().getId(),player.overageInfo.request,override);
		}

		// The wrapper is fetched again by id, so the notice and the response reflect changes made
		// through the separate wrapper used by setOverageRequest.
		playerPost=(TeamPlayerSubPostWrapper)PostWrapper.byId(teamPlayerPostId);
		if	(!wasOverageBefore)
			playerPost.getForm().notifyPlayerRegistered(playerPost,false);

		return new ExternalTeamPlayerPost(playerPost).withEconomyBanner(tspw.getParent(),wr.getSessionGuard())
			.withPlayerLodgingAlternatives(tspw,wr);
	}

	/**
	 * Marks the player as removed, which hides it from every lookup here, and recalculates overage
	 * state.
	 */
	@DELETE
	@Path("{teamPlayerPostId}")
	@SideEffects("..")
	public void delete
		(
			@PathParam("teamPlayerPostId") int teamPlayerPostId,
			@QueryParam("override")String override
		)
	{
		validatePlayersStopped(tspw,override);

		TeamPlayerSubPostWrapper playerPost=getTeamPlayer(teamPlayerPostId);
		playerPost.setRemoved();
		playerPost.getOverageWrapper().update();
	}

	/**
	 * Stores the plain-text motivation as the player's overage request and marks the player
	 * PENDING. Add and edit also call this method with their own override, so it repeats the
	 * Player_Stop check.
	 */
	@SideEffects("../..")
	@PUT
	@Path("{teamPlayerPostId}/overageRequest")
	@Consumes("text/plain")
	public ExternalTeamPlayerPost setOverageRequest
		(
			@PathParam("teamPlayerPostId") int teamPlayerPostId,
			String motivation,
			@QueryParam("override")String override
		)
	{
		validatePlayersStopped(tspw,override);

		TeamPlayerSubPostWrapper playerPost=getTeamPlayer(teamPlayerPostId);
		playerPost.getOverageWrapper().setRequest(motivation);
		playerPost.getOverageWrapper().update();
		playerPost.setStatus(Revision.Status.PENDING);
		System.out.println("Set "+motivation);
		ExternalTeamPlayerPost etpp=new ExternalTeamPlayerPost(playerPost);
		// The motivation is also copied straight into the returned overageInfo, so the client sees
		// what it sent.
		etpp.overageInfo.request=motivation;
		return etpp;
	}

	/**
	 * Renders the player's overage receipt as an inline PDF named after the player, using the
	 * request's cup, edition and sub-cup.
	 */
	@GET
	@Path("{teamPlayerPostId}/overageRequestReceipt")
	public Response getOverageReceipt
		(
			@PathParam("teamPlayerPostId") int teamPlayerPostId
		)
	{
		TeamPlayerSubPostWrapper playerPost=getTeamPlayer(teamPlayerPostId);
		PrintReport report=new PrintReport("templates/overageReceipt.xslt");
		report.addPrintData(new PlayerPostPrintWrapper(playerPost.getPost(),wr.getCup(),wr.getEdition(),wr.getSubCup()).getPrintData());
		report.setLanguage(wr.getLanguage());

		return RESTUtil.makeInlinePDFResponse(report,playerPost.getNameString());
	}
}
