/*
 * Serves static map images as PNG and caches them on disk. The file name is derived from the
 * request parameters. If no such file exists, the image is downloaded once from the Google Static
 * Maps API with the same parameters and saved, and later requests with equal parameters are served
 * from that file. Any failure answers status 1 with the exception message.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import modules.web.core.WebRequest;

public class StaticMapsService implements Service {

	private WebRequest wr;

	public StaticMapsService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		try {

			String filename = generateFileName(params);
			File f = ensureFile(filename, params);

			// Guards against a download that did not leave a file behind.
			if (!f.exists())
				throw new RuntimeException("Still not exists()!");

			resp.setContentType("image/png");
			resp.format = ServiceResponse.OutputFormat.Raw;

			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
			BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());

			Util.copyStream(bis, bos);

			bis.close();
			bos.flush();
			bos.close();
		} catch (Exception e) {

			resp.setStatus(1, e.getMessage());
		}
	}

	public static File ensureFile(String filename, Map<String, String> params) throws IOException {

		File f = new File(filename);

		if (!f.exists()) {

			Logga.Debug("StaticMapsService", "Fetching from google");
			// Create this new file
			BufferedInputStream bis = new BufferedInputStream(fetchStaticMap(params));
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));

			Util.copyStream(bis, bos);
			bis.close();
			bos.flush();
			bos.close();
			f = new File(filename);
		}
		return f;
	}

	public static String generateFileName(Map<String, String> params) {

		// The TreeMap sorts the keys, so the same parameters in any order give the same name. The
		// hash may be negative, giving names such as staticmap_-42.png.
		int hash = Util.mapToString(new TreeMap<String, String>(params)).hashCode();
		return "images/rendered/staticmap_" + hash + ".png";
	}

	public static InputStream fetchStaticMap(Map<String, String> params) throws IOException {

		// The parameters are passed through unchanged as the query string of the map request.
		String queryString = Util.mapToQueryString(params);
		String _url = "http://maps.google.com/maps/api/staticmap?" + queryString;
		URL url = new URL(_url);
		InputStream is = url.openStream();
		return is;
	}

}
