/*
 * Serves a website's carousel as indexed slots over the list from getCarouselImages, and each
 * change edits that list and passes it back to setCarouselImages. An index at or past the end
 * appends a new slot. A slot's link and image are set by separate calls, and each call keeps the
 * other part.
 */
package modules.web.core.rest.website;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import common.Util;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.website.ExternalCarouselImage;
import modules.web.core.rest.providers.Externalizer;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebImageImpl;

public class CarouselResource
{
	@Context
	WebRequest wr;

	@Context
	Edition edition;

	@Context
	Cup cup;

	@GET
	@Path("{index}")
	public ExternalCarouselImage getCarouselImage(@PathParam("index") int index)
	{
		List<WebSite.CarouselImage> images = wr.getWebSite().getCarouselImages();

		// An index past the end returns an empty placeholder for that index instead of an error.
		if (index >= images.size())
		{
			return new ExternalCarouselImage( index );
		}

		return new ExternalCarouselImage( index, images.get( index ));
	}

	@GET
	public List<ExternalCarouselImage> getCarousel()
	{
		return ExternalCarouselImage.list( wr.getWebSite().getCarouselImages() );
	}

	@DELETE
	@Path("{index}")
	public void remove(@PathParam("index") int index)
	{
		final List<WebSite.CarouselImage> images = wr.getWebSite().getCarouselImages();
		images.remove( index );
		wr.getWebSite().setCarouselImages( images );
	}

	@PUT
	@Path("{index}")
	public ExternalCarouselImage setCarouselImage(@PathParam("index") int index, ExternalCarouselImage payload)
	{
		final List<WebSite.CarouselImage> images = wr.getWebSite().getCarouselImages();
		// Appending ignores the requested number: with 3 images and index 7, the new slot lands at
		// 3 and index 3 is returned.
		if (index >= images.size())
		{
			images.add( new WebSite.CarouselImage( null, payload.linkUrl ) );
			index = images.size() - 1;
		} else
		{
			WebSite.CarouselImage old = images.get( index );
			// Keeps the slot's current image and replaces only the link.
			images.set( index, new WebSite.CarouselImage( old.image, payload.linkUrl ) );
		}
		wr.getWebSite().setCarouselImages( images );

		return new ExternalCarouselImage( index, images.get( index ) );
	}



	@POST
	@Path("{index}/imageUpload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response upload(@PathParam("index") int index,
							@FormDataParam("file") InputStream uploadedInputStream,
							@FormDataParam("file") FormDataContentDisposition fileDetail ) throws IOException
	{
		try
		{
			String filename = fileDetail.getFileName();
			// The client's file name is reduced with toUnlimitedAlphaName before it is passed to
			// the new WebImageImpl.
			filename = Util.toUnlimitedAlphaName( filename );

			final List<WebSite.CarouselImage> images = wr.getWebSite().getCarouselImages();

			WebImageImpl webImage = EntityFactory.construct( WebImageImpl.class,
				wr.getCup(), filename, wr.getRequest().getRemoteAddr(), new Date().getTime(), wr.getUser() );
			String filePath = webImage.getFilePath();

			// create the target dir (if it does not exist already)
			String dir = filePath.substring( 0, filePath.lastIndexOf( "/" ) );
			// mkdirs returns false when the directory already exists, so isDirectory tells that
			// case apart from a real failure.
			if ( ! new File( dir ).mkdirs() && ! new File( dir ).isDirectory() )
			{
				throw new RuntimeException( "Could not create dir: " + dir );
			}

			File file = new File( filePath );
			BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( file ) );
			Util.copyStream( uploadedInputStream, out );
			out.close();

			// The hash is taken from the written file, so the stream must be copied and closed
			// first.
			webImage.setHash( Util.md5( file ) );
			webImage.tag( wr.getCup() );

			if (index >= images.size())
			{
				images.add( new WebSite.CarouselImage( webImage, null ) );
				index = images.size() - 1;
			} else
			{
				WebSite.CarouselImage old = images.get( index );
				// A replaced slot keeps its old link, and an appended slot has none.
				images.set( index, new WebSite.CarouselImage( webImage, old.linkUrl) );
			}
			wr.getWebSite().setCarouselImages( images );
			
			// Sent only after the file is written, hashed, tagged and placed in the carousel.
			Postbox.me().send( webImage, "DISTRIBUTE" );

			ExternalCarouselImage externalCarouselImage = new ExternalCarouselImage( index, images.get( index ) );
			// The Location header is built from the externalized url, with the cup id and rest
			// mode set on the UrlGenerator, and the reply is 201 Created with no body.
			new Externalizer().externalizePaths( externalCarouselImage );

			UrlGenerator urlGenerator = new UrlGenerator( wr );
			urlGenerator.getIdsGenerator().cup( wr.getCupId() );
			urlGenerator.getIdsGenerator().rest( true );

			urlGenerator.path( externalCarouselImage.url );

			return Response.created( URI.create( urlGenerator.getUrl() ) ).build();
		} catch ( Exception e )
		{
			Logga.Crash( e );
			// Any failure, including IOException and path errors, is logged with Logga.Crash and
			// rethrown wrapped in WebApplicationException.
			throw new WebApplicationException( e );
		}
	}

	@POST
	public Response add(ExternalCarouselImage image)
	{
		final List<WebSite.CarouselImage> images = wr.getWebSite().getCarouselImages();
		images.add( new WebSite.CarouselImage( null, image.linkUrl ) );

		wr.getWebSite().setCarouselImages( images );
		// The new slot is always last, so its index is the re-read size minus one: with two images
		// before, the Location ends in 2.
		return Response.created( wr.getUriBuilder().path( "{index}" ).build( wr.getWebSite().getCarouselImages().size() - 1 ) ).build();
	}



}
