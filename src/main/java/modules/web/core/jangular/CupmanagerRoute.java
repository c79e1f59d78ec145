/*
 * Wraps a Jangular route with an int getter and a setter for its registrationId query value. The
 * static constructor function is what the router and the wrapper base use to turn plain routes
 * into this type.
 */
package modules.web.core.jangular;

import com.google.common.base.Function;

import net.cupmanager.jangular.route.Route;
import net.cupmanager.jangular.route.RouteWrapper;

public class CupmanagerRoute extends RouteWrapper<CupmanagerRoute> {
	public static final Function<Route, CupmanagerRoute> constructor = new Function<Route, CupmanagerRoute>() {
		@Override
		public CupmanagerRoute apply(Route input) {
			return new CupmanagerRoute(input);
		}
	};
	
	protected CupmanagerRoute(Route route) {
		super(route, constructor);
	}

	public int registrationId() {
		return queryInt("registrationId");
	}

	public CupmanagerRoute registrationId(int id) {
		return query("registrationId", id);
	}
}
