/*
 * Image files stored in the web files table, with lookups of single images and of an edition's
 * pending images, plus upload. Upload posts the image to the registration host's upload service
 * under a fresh session for the current user. GIFs are sent unchanged, and other formats are first
 * subsampled toward 1200 pixels. It then parses the reply as the new file id and loads that file
 * through getImageById.
 */
package modules.web.website.impl;

import common.ClientHttpRequest;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.session.Session;
import common.session.SessionManager;

import db.DataSet;
import db.Query;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import modules.common.EntityTable;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.website.iface.WebFile;

@Taint(Taints.webFile)
@Cached(Taints.webFile)
@EntityTable("web.webFiles")
public class WebImageImpl extends WebFileImpl {

	private static final long serialVersionUID = -6540727174383759733L;

	/**
	 * Pending means not approved, not hidden, in the given edition and with class 120, listed
	 * newest first. The edition argument fills the %d.
	 */
	@Cached(Taints.webFile)
	private static final Query query_pendingImages = new Query(WebImageImpl.class, 1,
			"SELECT * FROM web.webfiles where approved = 0 AND hidden = 0 AND editionId = %d AND class = 120"
					+ " ORDER BY uploaded DESC");

	public static List<WebImageImpl> getPendingImages(Edition edition) {
		List<WebImageImpl> images = query_pendingImages.getEntities(WebImageImpl.class, edition);
		return images;
	}

	/**
	 * Returns null both when no file has this id and when the file found is not an image.
	 */
	public static WebImageImpl getImageById(int id) {
		WebFile f = WebFileImpl.getById(id);
		if (f instanceof WebImageImpl)
			return (WebImageImpl) f;

		return null;
	}

	/**
	 * Uploads the image to the upload service and returns the uploaded image,
	 * looked up by the id the service answers with.
	 * 
	 * @throws IOException
	 */
	public static WebImageImpl upload(String filename, InputStream image_is, Edition edition) throws IOException {
		int cupId = Context.getContext().getCupId();
		// For cup 7 and edition 12 the path starts "/7,12,service/"; without an edition it starts
		// "/7,service/". The id parameter is a fresh random non-negative long on each call.
		String url_string = "http://reg." + Cup.Environment.getCurrent().baseDomain() + "/" + cupId // cupId/editionId
				+ (edition == null ? "" : "," + edition.getId()) + "," + "service/website.UploadFileService?raw=true&contentUpload=false&id="
				+ ((long) (Math.random() * Long.MAX_VALUE));

		ClientHttpRequest request = new ClientHttpRequest(url_string);
		// A new session bound to the current context's user is sent as a cookie, so the service
		// request runs as that user.
		Session session = SessionManager.me().newSession();
		SessionManager.me().setUserId(session, Context.getContext().getUserId());
		request.setCookie("CupManSessionId", session.getId());
		request.postCookies();

		ImageInputStream imageInputStream = null;

		// The extension check ignores case. Any non-GIF that ImageIO cannot read fails with an
		// IOException in resample.
		if (filename.toLowerCase().endsWith(".gif")) {
			Logga.Debug("Image", "Uploading");
			request.setParameter(filename, filename, image_is);
		} else {// Normal Image, let's resample!
			imageInputStream = ImageIO.createImageInputStream(image_is);
			BufferedImage resampledImage = resample(imageInputStream, 1200, 1200);
			Logga.Debug("Image", "Uploading");
			request.setParameter(filename, filename, resampledImage);
		}
		InputStream is = request.post();

		// The response body is expected to be the new file's numeric id.
		String s = Util.readStream(is);
		is.close();

		if (imageInputStream != null) {
			imageInputStream.close();
		}

		Logga.Debug("Image", "Upload complete");

		// The image data has been sent and is no longer needed in memory.
		System.gc();

		// A reply that is not a number comes back as an IOException wrapping the parse error.
		try {
			return getImageById(Integer.parseInt(s));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only the first matching reader is used, and only the first image in the stream is decoded.
	 */
	private static BufferedImage resample(ImageInputStream image, int w, int h) throws IOException {
		BufferedImage resampledImage = null;

		Iterator<ImageReader> readers = ImageIO.getImageReaders(image);

		if (!readers.hasNext()) {
			throw new IOException("No reader available for supplied image stream.");
		}

		ImageReader reader = readers.next();
		ImageReadParam imageReaderParams = reader.getDefaultReadParam();
		reader.setInput(image);

		Dimension d1 = new Dimension(reader.getWidth(0), reader.getHeight(0));
		Dimension d2 = new Dimension(w, h);

		// Subsampling keeps every n-th pixel in both directions, so the aspect ratio is kept but
		// the result can still exceed the target. With a 1200 target, 3000x2000 gives round(2.5)=3
		// and an output of 1000x667, while a width of 1700 gives round(1.42)=1, which means no
		// reduction.
		int subsampling = (int) scaleSubsamplingMaintainAspectRatio(d1, d2);
		imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);

		resampledImage = reader.read(0, imageReaderParams);
		reader.dispose();

		return resampledImage;
	}

	private static long scaleSubsamplingMaintainAspectRatio(Dimension d1, Dimension d2) {
		long subsampling = 1L;

		// Width is checked first, and height decides only when the width already fits. The result
		// is 1 when neither dimension exceeds the target.
		if (d1.getWidth() > d2.getWidth()) {
			subsampling = Math.round(d1.getWidth() / d2.getWidth());
		} else if (d1.getHeight() > d2.getHeight()) {
			subsampling = Math.round(d1.getHeight() / d2.getHeight());
		}

		return subsampling;
	}

	public WebImageImpl(DataSet rs) {
		super(rs);
	}

}
