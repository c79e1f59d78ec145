/*
 * Redirects to a stacked preview of the cup edition's most-liked images: images fetched with the
 * arguments 5 and 0 are combined by Gallery into a path for the requested width and height. The
 * path is prefixed with the static host of the current environment's domain.
 */
package modules.web.service;

import common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.core.WebRequest;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;

public class PhotoFeedService implements Service {

	private WebRequest wr;

	public PhotoFeedService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		List<WebImageImpl> images = WebFileImpl.getMostLikedFiles.getEntities(WebImageImpl.class, wr.getCup(), WebImageImpl.class, wr.getEdition(), 5, 0);
		int width = Util.toInt(params.get("width")); 
		int height = Util.toInt(params.get("height")); 
		
		String url = new Gallery(images).getStackImagePath(width, height); 
		url = "https://static." + Cup.Environment.getCurrent().baseDomain() + "" +url; 
		try {
			wr.sendRedirect(url, new HashMap<String, String>());
		} catch (IOException e) {
			// A failed redirect is only printed; no status is set on the response.
			e.printStackTrace();
		} 
	}

}
