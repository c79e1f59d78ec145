/*
 * Path part for a kiosk team page on the results host. getPath switches the generator to
 * HostType.Results and returns the kiosk team path ending in the id; for example, 42 gives
 * /result/kiosk/team/42.
 */
package modules.web.core.rest.kiosk;

import modules.web.core.util.generator.UrlGenerator;
import modules.web.core.util.generator.UrlGeneratorPath;

public class KioskTeamUrl extends UrlGeneratorPath {
	private int teamId;

	public KioskTeamUrl(int teamId) {
		this.teamId = teamId;
	}

	@Override
	public String getPath(UrlGenerator gen) {
		gen.setHostType(UrlGenerator.HostType.Results);
		String path = "/result/kiosk/team/" + teamId;
		return path;
	}
}
