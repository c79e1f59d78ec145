/*
 * Two POST endpoints switch a user's onboarding mail off or back on. Each is keyed by the email in
 * the path and guarded by a numeric code in the query string.
 */
package modules.web.core.rest.app;

import common.intercom.IntercomManager;
import common.mail.OnboardingUnsubscribe;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import modules.common.iface.User;
import modules.common.impl.UserImpl;

/**
 * This resource is used for registering users that have unsubscribed
 * from receiving onboarding mail, or resubscribed to it.
 */
@Path("onboardingUnsubscribe")
public class OnboardingUnsubscribeResource {
	@POST
	@Path("unsubscribe/{email}")
	public void unsubscribe(@PathParam("email") String email, @QueryParam ("code") int code) {
		// A change is made only when the code equals the one OnboardingUnsubscribe returns for
		// this email and the email belongs to a known user. After the change, the user's updated
		// state goes to IntercomManager.
		if (OnboardingUnsubscribe.getCode(email) == code) {
			User user = UserImpl.getUser(email);
			if (user != null) {
				OnboardingUnsubscribe.unsubscribe(email);
				IntercomManager.me().onUserChanged(user);
				return;
			}
		}
		// A wrong code and an unknown email both end here with 400 Bad Request, so the caller
		// cannot tell the two cases apart.
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}

	@POST
	@Path("resubscribe/{email}")
	public void resubscribe(@PathParam("email") String email, @QueryParam ("code") int code) {
		if (OnboardingUnsubscribe.getCode(email) == code) {
			User user = UserImpl.getUser(email);
			if (user != null) {
				OnboardingUnsubscribe.resubscribe(email);
				IntercomManager.me().onUserChanged(user);
				return;
			}
		}
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}
}
