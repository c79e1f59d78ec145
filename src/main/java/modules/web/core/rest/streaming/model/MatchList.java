/*
 * Wraps the match list as one object with a matches field.
 */
package modules.web.core.rest.streaming.model;

import java.util.List;

public class MatchList {
	public List<MatchInfo> matches;
}
