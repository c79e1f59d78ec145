/*
 * Queued job that reports a user login together with the client language to the Intercom manager.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.LanguageImpl;
import modules.common.impl.UserImpl;

public class IntercomOnUserLoginTask extends Task {

	private static final long serialVersionUID = -2623538014075143225L;
	
	private int _userId;
	private int _clientLanguageId;
	
	/**
	 * Both entities are reduced to ids here, so user and language must be non-null at
	 * construction. Run reloads them by id, calls onUserLogin and returns null.
	 */
	public IntercomOnUserLoginTask(User user, Language clientLanguage) {
		_userId = user.getId();
		_clientLanguageId = clientLanguage.getId();
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		Language clientLanguage = EntityFactory.get(_clientLanguageId, LanguageImpl.class);
		User user = EntityFactory.get(_userId, UserImpl.class);
		
		IntercomManager.me().onUserLogin(user, clientLanguage);

		return null;
	}

}
