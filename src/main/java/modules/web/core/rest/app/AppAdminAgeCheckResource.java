/*
 * Handles app-side age checks for a team in an edition. setEdition must run before any handler:
 * team() formats the name with the edition's cup, and the setter also records that cup's id in the
 * shared context. GET builds a response from the team post and its players not marked "removed".
 * PUT signs the team, approves the players marked approved in the payload, sets everything it
 * touched to PENDING, and then returns a fresh GET view. DELETE clears the team signature and
 * every non-removed player's check, and sets them all to PENDING.
 */
package modules.web.core.rest.app;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.cup.iface.Edition;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;

public class AppAdminAgeCheckResource {
	@Context WebRequest wr;

	private Edition edition;

	/**
	 * Must be called before the handlers run, since edition is otherwise null.
	 */
	public void setEdition(Edition edition) {
		this.edition = edition;
		common.context.Context.getContext().setCupId(edition.getCup().getId());
	}

	public static class AgeCheckPlayer {
		public int id;
		public String name;
		public int shirtNr;
		public String birthDate;
		public boolean approved;
		public TeamPlayerSubPostWrapper.AgeCheckIDType idType;
		public TeamPlayerSubPostWrapper.AgeCheckContext context;
		public String approvedByName;
		public String approvedByPersonNrHash;
		public String approvedAtPlace;
		public long approvedDate;

		/**
		 * Copies the player's age-check state from the wrapper. approvedByName is filled only when
		 * an approver is recorded; its name is inferred using the cup reached through three parent
		 * forms and their edition.
		 */
		public AgeCheckPlayer(TeamPlayerSubPostWrapper tpspw) {
			this.id = tpspw.getPost().getId();
			this.name = tpspw.getNameString();
			this.shirtNr = tpspw.getShirtNr();
			this.birthDate = tpspw.getBirthDate();
			this.approved = tpspw.ageCheck_isApproved();
			this.idType=tpspw.ageCheck_getIDType();
			this.context = tpspw.ageCheck_getContext();
			TeamPlayerSubPostWrapper.AgeCheckApprovedBy b=tpspw.ageCheck_getApprovedBy();
			if(b!=null) {
				approvedByName = b.inferName(tpspw.getForm().getParentForm().getParentForm().getEdition().getCup());
			}
			approvedAtPlace = tpspw.ageCheck_getApprovedAtPlace();
			approvedDate = tpspw.ageCheck_getApprovedDate();
		}
	}

	public static class AgeCheckTeamResponse {
		public int teamId;
		public String name;
		public String categoryName;
		public String categoryShortName;
		public boolean signed;
		public long signedDate;
		public List<AgeCheckPlayer> players = new ArrayList<>();
	}

	/**
	 * Body for signing. Of each player only id, approved, idType and context are read.
	 */
	public static class AgeCheckSignTeamPayload {
		public String leaderSignatureBlob;
		public String leaderName;
		public String workerPersonNrHash;
		public String workerName;
		public boolean paper;
		public List<AgeCheckPlayer> players = new ArrayList<>();
	}

	@GET
	@Path("team/{teamId}")
	public AgeCheckTeamResponse team(@PathParam("teamId") int teamId) {
		// The id is cast straight to a team wrapper, so it must refer to a team post.
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		AgeCheckTeamResponse resp = new AgeCheckTeamResponse();
		resp.teamId = teamId;
		resp.categoryName = tspw.getCategory().getNameString();
		resp.categoryShortName = tspw.getCategory().getShortName();
		resp.signed = tspw.hasSignedAgeCheck();
		resp.signedDate = tspw.getSignedAgeCheckDate();
		// The display name uses the cup's own format.
		resp.name = tspw.getName().format(edition.getCup().getFormats().format("<*'tspw_simple'*>"));
		// Players marked "removed" are left out of the response.
		for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed")) {
			AgeCheckPlayer p = new AgeCheckPlayer(tpspw);
			resp.players.add(p);
		}
		return resp;
	}

	@PUT
	@Path("team/{teamId}")
	public AgeCheckTeamResponse sign(@PathParam("teamId") int teamId, AgeCheckSignTeamPayload payload) {
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		// The team is signed before any player is approved.
		tspw.ageCheck_sign(payload.paper, payload.leaderName, payload.leaderSignatureBlob);
		// One approver object, built from the worker fields, is shared by every player approved in
		// this call.
		TeamPlayerSubPostWrapper.AgeCheckApprovedBy approvedBy = new TeamPlayerSubPostWrapper.AgeCheckApprovedBy();
		approvedBy.name = payload.workerName;
		approvedBy.personNrHash = payload.workerPersonNrHash;
		for (AgeCheckPlayer player : payload.players) {
			TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) PostWrapper.byId(player.id);
			// Players not marked approved are skipped and keep their earlier state; nothing is
			// cleared here.
			if (player.approved) {
				tpspw.ageCheck_approve(player.idType, player.context, approvedBy, null);
				tpspw.setStatus(Revision.Status.PENDING);
			}
		}
		tspw.setStatus(Revision.Status.PENDING);
		// The team is set to PENDING after its players, and the response is rebuilt through team()
		// so it shows the saved state.
		return team(teamId);
	}

	@DELETE
	@Path("team/{teamId}")
	public void clear(@PathParam("teamId") int teamId) {
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		// The team signature is cleared first, then each non-removed player's check, each followed
		// by PENDING.
		tspw.ageCheck_sign_clear();
		tspw.setStatus(Revision.Status.PENDING);
		for (TeamPlayerSubPostWrapper player : tspw.getPlayers().without("removed")) {
			player.ageCheck_clear();
			player.setStatus(Revision.Status.PENDING);
		}
	}


	/**
	 * Standalone entry point that prints String.hashCode for two fixed strings; no REST handler
	 * calls it.
	 */
	public static void main(String[] args) {
		System.out.println(String.format("%s = %d", "hej", "hej".hashCode()));
		System.out.println(String.format("%s = %d", "19000101-0000", "19000101-0000".hashCode()));

	}

}
