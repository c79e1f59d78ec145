/*
 * Lets an app install holding the SkillsArena right look up a participant by scanned code and
 * record skill scores for one edition. The edition is set by the parent locator. Each handler
 * first calls requireRight, then resolves the code to a user by cup code and then by bracelet,
 * answering 404 if neither matches. Each handler responds with the user's current skills and the
 * edition's available skill names.
 */
package modules.web.core.rest.app;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.common.iface.QrCode;
import modules.cup.iface.Edition;
import modules.web.app.AppInstallQrCodes;
import modules.web.app.iface.AppUser;
import modules.web.app.impl.AppUserImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.tournamentapp.SkillsArena;

public class AppAdminSkillsArenaResource {

	@Context WebRequest wr;
	private Edition edition;

	public void setEdition(Edition edition) {
		this.edition = edition;
	}	

	public static class ScannedParticipantResponse {
		public SkillsArena.Skills skills;
		public String code;
		public List<String> availableSkills;
	}
	
	/**
	 * A cup code takes precedence; the bracelet lookup runs only when no user has that cup code.
	 */
	private static AppUser getUser(Edition edition, String code) {
		AppUser user = AppUserImpl.byCupCode(edition.getCup(), code);
		if (user == null) user = AppUserImpl.byBracelet(edition, code);
		return user;
	}
	
	@GET
	@Path("scan/{code}")
	public ScannedParticipantResponse getStartTimes(@PathParam("code") String code) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.SkillsArena);
		AppUser user = getUser(edition, code);
		if (user == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
		ScannedParticipantResponse resp = new ScannedParticipantResponse();
		resp.skills = SkillsArena.getSkills(user.getId(), edition);
		resp.availableSkills = SkillsArena.getAvailableSkills(edition);
		resp.code = code;
		return resp;
	}
	
	
	/**
	 * Request body carrying the score to store for the skill named in the path.
	 */
	public static class SetSkillPayload {
		int score;
	}
	

	@PUT
	@Path("user/{code}/skill/{skill}")
	public ScannedParticipantResponse setSkill(@PathParam("code") String code, @PathParam("skill") String skill, SetSkillPayload ssp) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.SkillsArena);
		AppUser user = getUser(edition, code);
		if (user == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
		SkillsArena.setSkill(user.getId(), edition, skill, ssp.score);
		// The response is built after the write, so it shows the stored skills including the score
		// just set.
		ScannedParticipantResponse resp = new ScannedParticipantResponse();
		resp.skills = SkillsArena.getSkills(user.getId(), edition);
		resp.availableSkills = SkillsArena.getAvailableSkills(edition);
		resp.code = code;
		return resp;
	}
	
}
