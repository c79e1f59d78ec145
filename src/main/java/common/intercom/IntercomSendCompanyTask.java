/*
 * Queued job holding a prebuilt company payload. When run, it hands the payload to sendCompany and
 * returns null, so the data goes out as it was when queued.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class IntercomSendCompanyTask extends Task {

	private static final long serialVersionUID = -764289329906047130L;
	
	
	private IntercomCompany company;
	
	public IntercomSendCompanyTask(IntercomCompany company) {
		this.company = company;
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		IntercomManager.me().sendCompany(company);
		return null;
	}

}
