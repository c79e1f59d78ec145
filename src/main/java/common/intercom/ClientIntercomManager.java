/*
 * Implements each IntercomManager operation by wrapping its arguments in a matching task object
 * and handing it to TaskManager.me().run, so the Intercom work itself lives in the task classes.
 * The two fetch methods read the value back out of the ObjectResult that run returns, and the
 * other methods ignore the return value. Only the login hook runs its task on a separate thread.
 */
package common.intercom;

import common.task.ObjectResult;
import common.task.TaskManager;

import java.util.HashMap;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;

public class ClientIntercomManager extends IntercomManager {

	@Override
	public void sendEvent(IntercomEvent event) {
		TaskManager.me().run(new IntercomSendEventTask(event));
	}

	@Override
	public void sendUser(IntercomUser user) {
		TaskManager.me().run(new IntercomSendUserTask(user));
	}

	@Override
	public void sendCompany(IntercomCompany company) {
		TaskManager.me().run(new IntercomSendCompanyTask(company));
	}

	@Override
	public IntercomFetchedUser fetchUser(String id) {
		// Expects the run to return an ObjectResult; if it returns another type, either cast on
		// the next two lines fails with a ClassCastException.
		ObjectResult result = ((ObjectResult) TaskManager.me().run(new IntercomFetchUserTask(id)));
		return (IntercomFetchedUser) result.getResult();
	}

	@Override
	public HashMap fetchConversation(String intercomConversationId) {
		ObjectResult result = ((ObjectResult) TaskManager.me().run(
				new IntercomFetchConversationTask(intercomConversationId)));
		return (HashMap) result.getResult();
	}

	@Override
	public void onCupChanged(Cup cup) {
		TaskManager.me().run(new IntercomOnCupChangedTask(cup));
	}

	@Override
	public void onCupAdminChanged(User user, Cup cup) {
		TaskManager.me().run(new IntercomOnCupAdminChangedTask(user, cup));
	}

	@Override
	public void onCupAdminRemoved(User user, Cup cup) {
		TaskManager.me().run(new IntercomOnCupAdminRemovedTask(user, cup));
	}

	@Override
	public void onUserLogin(User u, Language clientLanguage) {
		// A new thread is started for each login, so the caller continues at once without waiting
		// for the task, and any exception the task throws stays on that thread.
		new Thread() {
			@Override
			public void run() {
				TaskManager.me().run(new IntercomOnUserLoginTask(u, clientLanguage));
			}
		}.start();
	}

	@Override
	public void addNoteToLastConversation(String adminEmail, String email, String comment) {
		TaskManager.me().run(new IntercomAddNoteToLastConversationTask(adminEmail, email, comment));
	}

}
