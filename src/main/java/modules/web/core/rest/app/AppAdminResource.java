/*
 * Serves the admin side of an app install over JAX-RS. It lists the QR codes tied to the calling
 * install, adds codes to it and removes them, and routes per-edition admin paths to sub-resources.
 * Every QR endpoint first resolves the install from the injected WebRequest through
 * AppResourceUtil, and answers 406 when there is no install or the code is unknown. The cups/{id}
 * locators load the Edition for the path id and store its cup id on the shared request Context.
 * They then obtain the sub-resource from Jersey's ResourceContext, so its own @Context fields are
 * injected, and hand it the edition through setEdition before Jersey dispatches the rest of the
 * path to it. The nested classes are the JSON shapes returned to the app.
 */
package modules.web.core.rest.app;

import com.sun.jersey.api.core.ResourceContext;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.QrCode;
import modules.common.impl.QrCodeImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.schedule.iface.Arena;
import modules.web.app.AppInstallQrCodes;
import modules.web.app.iface.AppInstall;
import modules.web.core.WebRequest;

public class AppAdminResource {
	
	/**
	 * Injected per request by Jersey; every QR endpoint uses it to find the calling app install.
	 */
	@Context WebRequest wr;
	@Context ResourceContext context;


	/**
	 * Request body for a scan: the raw code text read from a QR code.
	 */
	public static class QrPayload {
		public String qr;
	}
	
	public static class ExternalQrCodeCup {
		public String name; 
		public int id;
		
		public ExternalQrCodeCup(Edition edition) {
			this.id = edition.getId();
			// The label comes from a template that places the cup name before the edition's own
			// name.
			this.name = edition.getName().format("<'cup.name'> <'name'>");
		}
	}

	public static class ExternalQrCodeArena {
		public int id; 
		public String name;
		public ExternalQrCodeArena(Cup cup, Arena arena) {
			this.id = arena.getId();
			// The arena label template is taken from the cup's own formats under the arena_simple
			// key, so each cup controls how its arena names appear.
			this.name = arena.getName().format(cup.getFormats().format("<*'arena_simple'*>"));
		}
	}

	/**
	 * Flattened view of one QrCode as sent to the app: its code, name, edition and rights, plus
	 * its arenas when it lists any.
	 */
	public static class ExternalQrCode {
		public String code;
		public String name;
		public ExternalQrCodeCup cup;
		public List<QrCode.AppAdminRight> rights;
		public List<ExternalQrCodeArena> arenas;
		
		public ExternalQrCode(QrCode qr) {
			this.code = qr.getCode();
			this.name = qr.getNameString();
			this.cup = new ExternalQrCodeCup(qr.getEdition());
			this.rights = qr.getRights();
			List<Arena> _arenas = qr.getArenas();
			// arenas is left null rather than empty when the QR code has no arenas, so clients
			// must handle a missing value.
			if (_arenas != null && _arenas.size() > 0) {
				this.arenas = new ArrayList<ExternalQrCodeArena>();
				for (Arena arena : _arenas) {
					// Each arena is labelled with the cup of the QR code's edition, which is
					// looked up again on every iteration.
					arenas.add(new ExternalQrCodeArena(qr.getEdition().getCup(), arena));
				}
			}
		}

	}
	
	public static class QrCodesResponse {
		public List<ExternalQrCode> qrCodes = new ArrayList<ExternalQrCode>();
	}	
	
	/**
	 * Lists the QR codes already registered on the calling install, or answers 406 when the
	 * request carries no known install.
	 */
	@GET
	@Path("qr")
	public QrCodesResponse getQrCodes() {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		return getQrCodes(install);
	}

	/**
	 * Shared by the GET and the scan, so both return the install's full current list in the order
	 * AppInstallQrCodes yields it.
	 */
	private static QrCodesResponse getQrCodes(AppInstall install) {
		QrCodesResponse response = new QrCodesResponse();
		for (QrCode qrcode : AppInstallQrCodes.getQrCodes(install)) {
			response.qrCodes.add(new ExternalQrCode(qrcode));
		}
		return response;
	}
	
	/**
	 * Registers a scanned code on the install and returns the updated list, so the app can refresh
	 * in one round trip.
	 */
	@POST
	@Path("qr/scan")
	public QrCodesResponse scan(QrPayload p) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		// An unknown code also gives 406, the same status as a missing install, so the status
		// alone does not tell the two cases apart.
		QrCode qr = QrCodeImpl.byCode(p.qr);
		if (qr == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		AppInstallQrCodes.getQrCodes(install).contains(qr);
		AppInstallQrCodes.add(install, qr);
		return getQrCodes(install);
	}
	
	/**
	 * Removes one code, taken from the path, from the install; the method returns nothing, so
	 * Jersey answers 204 on success.
	 */
	@DELETE
	@Path("qr/{qr}")
	public void logout(@PathParam("qr") String qr) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		QrCode qrCode = QrCodeImpl.byCode(qr);
		if (qrCode == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		AppInstallQrCodes.logout(install, qrCode);
	}	
	
	/**
	 * Header data for an edition screen: the combined edition label plus the cup's plain name and
	 * alpha name.
	 */
	public static class CupResponse {
		private String name;
		private String cupName;
		private String cupAlphaName;
		
		public CupResponse(Edition edition) {
			this.name = edition.getName().format("<'cup.name'> <'name'>");
			this.cupName = edition.getCup().getNameString();
			this.cupAlphaName = edition.getCup().getAlphaName();
		}
	}
	
	@GET
	@Path("cups/{id}")
	public CupResponse cup(@PathParam("id") int cupId) {
		// The path id is loaded as an entity and cast to Edition, so it is an edition id even
		// though the parameter is called cupId.
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		return new CupResponse(edition);
	}

	/**
	 * Sub-resource locator: it has no HTTP method annotation, so Jersey passes the rest of the
	 * path to the returned resource. Each later cups/{id} locator repeats the same three steps for
	 * its own resource type.
	 */
	@Path("cups/{id}/agecheck")
	public AppAdminAgeCheckResource agecheck(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminAgeCheckResource resource = context.getResource(AppAdminAgeCheckResource.class);
		// The edition must be set before the resource is returned, because its handlers read the
		// edition field when Jersey dispatches to them.
		resource.setEdition(edition);
		return resource;
	}

	@Path("cups/{id}/checkin")
	public AppAdminCheckInResource checkin(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminCheckInResource resource = context.getResource(AppAdminCheckInResource.class);
		resource.setEdition(edition);
		return resource;
	}

	@Path("cups/{id}/refereeCheckin")
	public AppAdminRefereeCheckInResource refereeCheckin(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminRefereeCheckInResource resource = context.getResource(AppAdminRefereeCheckInResource.class);
		resource.setEdition(edition);
		return resource;
	}

	@Path("cups/{id}/refereechanges")
	public AppAdminRefereeChangesResource refereechanges(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminRefereeChangesResource resource = context.getResource(AppAdminRefereeChangesResource.class);
		resource.setEdition(edition);
		return resource;
	}
	
	@Path("cups/{id}/speaker")
	public AppAdminSpeakerResource speaker(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminSpeakerResource resource = context.getResource(AppAdminSpeakerResource.class);
		resource.setEdition(edition);
		return resource;
	}

	@Path("cups/{id}/skillsarena")
	public AppAdminSkillsArenaResource skillsarena(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminSkillsArenaResource resource = context.getResource(AppAdminSkillsArenaResource.class);
		resource.setEdition(edition);
		return resource;
	}

	@Path("cups/{id}/infodesk")
	public AppAdminInfoDeskResource infodesk(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminInfoDeskResource resource = context.getResource(AppAdminInfoDeskResource.class);
		resource.setEdition(edition);
		return resource;
	}

	@Path("cups/{id}/results")
	public AppAdminResultsResource results(@PathParam("id") int cupId) {
		Edition edition = (Edition) EntityFactory.get(cupId);
		common.context.Context.getContext().setCupId(edition.getCup().getId());
		AppAdminResultsResource resource = context.getResource(AppAdminResultsResource.class);
		resource.setEdition(edition);
		return resource;
	}

}
