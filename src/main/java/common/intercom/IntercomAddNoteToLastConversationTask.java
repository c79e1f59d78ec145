/*
 * Task that carries an admin email, a user email and a note text. When run, it passes them to the
 * IntercomManager from me() to add the note to the last conversation, and it returns no result.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class IntercomAddNoteToLastConversationTask extends Task {

	private static final long serialVersionUID = -4094599960309612213L;
	private String adminEmail;
	private String email;
	private String comment;
	
	public IntercomAddNoteToLastConversationTask(String adminEmail,String email,String comment) {
		this.adminEmail = adminEmail;
		this.email = email;
		this.comment = comment;
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		IntercomManager.me().addNoteToLastConversation(adminEmail,email,comment);
		return null;
	}

}
