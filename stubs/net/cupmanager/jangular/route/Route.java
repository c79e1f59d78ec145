/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.route;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page path below the router prefix (such as "public/thankyou") with its query parameters.
 */
public class Route {
	private final String path;
	private final Map<String, String> query;

	public Route(String path, Map<String, String> query) {
		this.path = path;
		this.query = query;
	}

	public String query(String name) {
		return query.get(name);
	}

	/** A copy with the parameter set. */
	public Route query(String name, String value) {
		Map<String, String> q = new LinkedHashMap<>(query);
		q.put(name, value);
		return new Route(path, q);
	}
}
