/*
 * Approves or hides an uploaded web image. The caller must hold webEditor on the image's cup, and
 * approving also broadcasts a cache clear for each of the image's tags.
 */
package modules.web.service;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.website.iface.WebFileTag;
import modules.web.website.impl.WebImageImpl;

public class ReviewImageService implements Service {
	
	private WebRequest wr;

	public ReviewImageService(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			int fileId = Integer.parseInt(params.get("fileId"));
			// Any approve value other than true (ignoring case), including a missing one, hides
			// the image instead.
			boolean approve = Boolean.parseBoolean(params.get("approve"));
			
			WebImageImpl image = WebImageImpl.getImageById(fileId);
			if (image != null) {
				if (!image.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
					resp.setStatus(1, "You are not 'webEditor'");
					return;
				}
				if (approve) {
					image.setApproved(true);
					for (WebFileTag tag : image.getTags()) {
						CacheManager.me().broadcastClear(new CacheKey(Taints.webFileTag_id, new int[] { tag.getContextId() }));
					}
				} else {
					image.setHidden(true);
				}
			}
			// An unknown fileId still yields status 0; a missing or non-numeric fileId throws and
			// is reported as status 1.
			resp.setStatus(0, "OK");
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
	
}
