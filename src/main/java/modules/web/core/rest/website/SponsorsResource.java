/*
 * Exposes a cup's sponsors as a JAX-RS resource for listing, reading, creating, editing and
 * deleting them, and for uploading a sponsor image. Sponsor-wide fields (name, link, type,
 * placement, custom type) are set on the Sponsor. The rank is kept per edition on a
 * SpecificSponsor fetched for the sponsor and edition. Handlers that touch edition data fall back
 * to the cup's latest edition when none was injected for the request. Links pass through
 * sanitizeLink on both create and edit.
 */
package modules.web.core.rest.website;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.log.Logga;
import common.postbox.Postbox;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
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
import modules.common.iface.Sponsor;
import modules.common.impl.SpecificSponsor;
import modules.common.impl.SponsorImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.website.ExternalSponsor;
import modules.web.core.rest.providers.Externalizer;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.impl.WebImageImpl;

import org.apache.commons.lang.StringUtils;

public class SponsorsResource {

	@Context
	WebRequest wr;

	/**
	 * May be null, which every edition-dependent handler covers by falling back to
	 * cup.getLatestEdition().
	 */
	@Context
	Edition edition;

	@Context
	Cup cup;

	@GET
	@Path("types")
	public SponsorImpl.SponsorType[] getTypes() {
		// Returns every declared sponsor type, in enum declaration order.
		return SponsorImpl.SponsorType.values();
	}

	@GET
	@Path("placements")
	public SponsorImpl.SponsorPlacement[] getPlacements() {
		// A fixed list of three placements, unlike getTypes, which returns all enum constants.
		return new SponsorImpl.SponsorPlacement[]{
			SponsorImpl.SponsorPlacement.Default,
			SponsorImpl.SponsorPlacement.WebsiteTop,
			SponsorImpl.SponsorPlacement.WebsiteBottom
		};
	}

	@GET
	@Path("{sponsorId}")
	public ExternalSponsor getSponsor(@PathParam("sponsorId") int sponsorId) {
		// Assigns the field, so later use of edition in this resource instance sees the fallback
		// edition too.
		if (edition == null) {
			edition = cup.getLatestEdition();
		}
		Sponsor sponsor = SponsorImpl.byId(sponsorId);
		SpecificSponsor specspons = SpecificSponsor.get(sponsor, edition);
		if (sponsor != null) {
			return new ExternalSponsor(specspons);
		}
		// An unknown sponsor id answers 404 Not Found.
		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	@GET
	public List<ExternalSponsor> getSponsors() {
		if (edition == null) {
			edition = cup.getLatestEdition();
		}
		// The wrapper gathers the edition's sponsor records, and ExternalSponsor.list converts
		// them for the response.
		SponsoredEntityWrapper sponsorWrapper = new SponsoredEntityWrapper(edition);
		return ExternalSponsor.list(sponsorWrapper.getSpecificSponsors());
	}

	@PUT
	@Path("{id}")
	public ExternalSponsor edit(@PathParam("id") int id, ExternalSponsor externalSponsor) {
		if (edition == null) {
			edition = cup.getLatestEdition();
		}
		Sponsor sponsor = SponsorImpl.byId(id);
		SpecificSponsor specSponsor = SpecificSponsor.get(sponsor, edition);
		// Every sponsor-wide field is overwritten from the request body, so fields absent from the
		// body replace stored values with the body's defaults.
		sponsor.setName(externalSponsor.name);
		sponsor.setLink(sanitizeLink(externalSponsor.link));
		sponsor.setType(externalSponsor.type);
		sponsor.setPlacement(externalSponsor.placement);
		sponsor.setCustomSponsorType(externalSponsor.customSponsorType);
		// Rank is the only field written per edition.
		specSponsor.setRank(externalSponsor.rank);
		// Broadcasts a clear of the cup's cached web pages, so pages built before the edit are not
		// served from cache.
		CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.webPage));
		return new ExternalSponsor(specSponsor);
	}

	@DELETE
	@Path("{id}")
	public void remove(@PathParam("id") int id) {
		if (edition == null) {
			edition = cup.getLatestEdition();
		}
		Sponsor sponsor = SponsorImpl.byId(id);
		SponsoredEntityWrapper sponsorWrapper = new SponsoredEntityWrapper(edition);
		sponsorWrapper.removeSponsor(sponsor);
	}

	@POST
	@Path("{id}/imageUpload")
	@Consumes("multipart/form-data")
	public Response upload(@PathParam("id") int id,
		@FormDataParam("file") InputStream uploadedInputStream,
		@FormDataParam("file") FormDataContentDisposition fileDetail) throws IOException {
		if (edition == null) {
			edition = cup.getLatestEdition();
		}
		Sponsor sponsor = SponsorImpl.byId(id);
		SpecificSponsor specSponsor = SpecificSponsor.get(sponsor, edition);

		try {
			// Store the uploaded image, attach it to the sponsor and distribute it
			String filename = fileDetail.getFileName();
			// The uploaded file name is normalized before it becomes the stored image name.
			filename = Util.toUnlimitedAlphaName(filename);
			// The image record gets the cup, the client address, the upload time in milliseconds
			// and the uploading user.
			WebImageImpl webImage = EntityFactory.construct(WebImageImpl.class, wr.getCup(), filename, wr.getRequest().getRemoteAddr(), new Date().getTime(), wr.getUser());
			
			String filePath = webImage.getFilePath();
			// Directory part of the target path, up to the last slash; e.g. a/b/logo.png gives
			// a/b.
			String dir = filePath.substring(0, filePath.lastIndexOf("/"));
			// mkdirs returns false both on failure and when the directory already exists, so
			// isDirectory separates the two cases.
			if (!new File(dir).mkdirs() && !new File(dir).isDirectory()) {
				throw new RuntimeException("Could not create dir: " + dir);
			}
			
			File file = new File(filePath);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			Util.copyStream(uploadedInputStream, out);
			out.close();

			// The hash is taken from the file after the stream is closed, so all buffered bytes
			// have been written.
			webImage.setHash(Util.md5(file));
			webImage.tag(wr.getCup());
			sponsor.setWebImage(webImage);

			// Hands the image to the postbox under the DISTRIBUTE message.
			Postbox.me().send(webImage, "DISTRIBUTE");

			ExternalSponsor externalSponsor = new ExternalSponsor(specSponsor);
			// Paths are externalized before externalSponsor.url is used to build the Location
			// header.
			new Externalizer().externalizePaths(externalSponsor);
			UrlGenerator urlGenerator = new UrlGenerator(wr);
			// The Location is a REST URL for the request's cup, with the sponsor's url as its
			// path.
			urlGenerator.getIdsGenerator().cup(wr.getCupId());
			urlGenerator.getIdsGenerator().rest(true);
			urlGenerator.path(externalSponsor.url);
			return Response.created(URI.create(urlGenerator.getUrl())).build();
		} catch (Exception e) {
			// Any failure is logged and rethrown wrapped, which JAX-RS answers with a 500
			// response.
			Logga.Crash(e);
			throw new WebApplicationException(e);
		}
	}

	@POST
	public Response add(ExternalSponsor externalSponsor) {
		// Generate sponsor
		SponsorImpl sponsor = EntityFactory.construct(SponsorImpl.class, cup);
		// The new sponsor belongs to the injected cup; its fields are copied the same way as in
		// edit.
		sponsor.setName(externalSponsor.name);
		sponsor.setLink(sanitizeLink(externalSponsor.link));
		sponsor.setType(externalSponsor.type);
		sponsor.setPlacement(externalSponsor.placement);
		sponsor.setCustomSponsorType(externalSponsor.customSponsorType);

		if (edition == null) {
			edition = cup.getLatestEdition();
		}
		
		SponsoredEntityWrapper esw = new SponsoredEntityWrapper(edition);
		// The sponsor is attached to the edition first; SpecificSponsor.get then returns the
		// record for that pair, and the rank is set on it.
		esw.addSponsor(sponsor);
		SpecificSponsor specSponsor = SpecificSponsor.get(sponsor, edition);
		specSponsor.setRank(externalSponsor.rank);
		
		// The Location is the request URI with the new sponsor id appended as a path segment.
		return Response.created(wr.getUriBuilder().path("{sponsorId}").build(sponsor.getId())).build();
	}
	

	private static String sanitizeLink(String link) {
		if (StringUtils.isEmpty(link)) {
			return "";
		}
		link = link.trim();
		if (!link.startsWith("http://") && !link.startsWith("https://")) {
			return "http://" + link;
		}
		return link;
	}

}
