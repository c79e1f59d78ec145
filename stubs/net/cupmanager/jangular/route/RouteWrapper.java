/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.route;

import com.google.common.base.Function;

/**
 * Base of an application's own route type R, which adds named accessors to a Route.
 */
public class RouteWrapper<R extends RouteWrapper<R>> {
	private final Route route;
	private final Function<Route, R> ctor;

	public RouteWrapper(Route route, Function<Route, R> ctor) {
		this.route = route;
		this.ctor = ctor;
	}

	/** The parameter as a number; a missing or non-numeric one throws NumberFormatException. */
	public int queryInt(String name) {
		return Integer.parseInt(route.query(name));
	}

	public R query(String name, int value) {
		return ctor.apply(route.query(name, String.valueOf(value)));
	}
}
