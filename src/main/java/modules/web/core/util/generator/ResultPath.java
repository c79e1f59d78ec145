/*
 * Makes links on the results host through static factories, one for each kind of page. Each
 * factory fixes the path and a wrap flag. When getPath is called, it sets the host type and, for
 * unwrapped paths, adds wrap=false to the generator's parameters. For example, arena(7) gives
 * "/arena/7/info" with wrap=false.
 */
package modules.web.core.util.generator;

public class ResultPath extends UrlGeneratorPath {
	private String path;
	// Whether this path is shown wrapped; if not, a "wrap=false" param is appended
	private boolean wrap;
	
	public static UrlGeneratorPath club(int club) {
		return new ResultPath("/club/" + club, true);
	}
	
	public static UrlGeneratorPath clubs() {
		return new ResultPath("/clubs", true);
	}

	public static UrlGeneratorPath base() {
		return new ResultPath("/", true);
	}

	public static UrlGeneratorPath team(int team) {
		return new ResultPath("/team/" + team, true);
	}

	public static UrlGeneratorPath match(int match) {
		return new ResultPath("/live/" + match, true);
	}
	
	public static UrlGeneratorPath arena(int arenaId, int day) {
		// Day 0 means the arena's info page; any other value is used as the day segment, so
		// arena(7, 3) gives "/arena/7/3".
		if (day == 0) {
			return new ResultPath("/arena/" + arenaId + "/info", false);
		} else {
			return new ResultPath("/arena/" + arenaId + "/" + day, false);
		}
	}

	public static UrlGeneratorPath arena(int arenaId) {
		return arena(arenaId, 0);
	}

	private ResultPath(String path, boolean wrap) {
		this.path = path;
		this.wrap = wrap;
	}

	@Override
	public String getPath(UrlGenerator gen) {
		// Append "wrap" param
		if (!wrap) {
			// This changes the generator's shared parameter state as a side effect, before the
			// host type is set.
			gen.getIdsGenerator().param("wrap", "false");
		}
		gen.setHostType(UrlGenerator.HostType.Results);
		return path;
	}
	
	
}
