/*
 * Carries a club's teams split into checked in and not yet checked in back to the caller as a task
 * result.
 */
package modules.regman.util;

import common.task.TaskResult;

import modules.regman.collection.PostCollection;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class CheckinTaskResult extends TaskResult {
	private PostCollection<TeamSubPostWrapper> checkedIn;
	private PostCollection<TeamSubPostWrapper> left;
	
	public CheckinTaskResult(PostCollection<TeamSubPostWrapper> checkedIn, PostCollection<TeamSubPostWrapper> left) {
		this.checkedIn = checkedIn;
		this.left = left;
	}
	
	public PostCollection<TeamSubPostWrapper> getCheckedInTeams() {
		return checkedIn;
	}
	
	public PostCollection<TeamSubPostWrapper> getTeamsLeft() {
		return left;
	}
}
