/*
 * Wraps the arena list as one object with an arenas field.
 */
package modules.web.core.rest.streaming.model;

import java.util.List;

public class ArenaList {
	public List<ArenaInfo> arenas;
}
