/*
 * Builds the registration-host thank-you link for a club post. The link carries the post id and an
 * MD5 of "ThankYou-<cupId>-<postId>". getHash is public and static, so the same hash can be worked
 * out again from a post and cup to compare with the z parameter.
 */
package modules.web.core.util.generator;

import common.Util;

import modules.cup.iface.Cup;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ThankYouPath extends UrlGeneratorPath {
	private RegClubPostWrapper rcpw;
	private Cup cup;
	
	public static String getHash(RegClubPostWrapper rcpw, Cup cup) {
		String md5 = Util.md5("ThankYou-" + cup.getId() + "-" + rcpw.getPost().getId());
		return md5;
	}
	
	public ThankYouPath(RegClubPostWrapper rcpw, Cup cup) {
		this.rcpw = rcpw;
		this.cup = cup;
	}

	@Override
	public String getPath(UrlGenerator gen) {
		gen.setHostType(UrlGenerator.HostType.Registration);
		
		String hash = getHash(rcpw, cup);
		
		String path = "/j/public/thankyou?registrationId=" + rcpw.getPost().getId() + "&z=" + hash;
		
		return path;
	}

	
}
