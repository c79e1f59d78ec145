/*
 * Runs as a cached local task that splits a club's teams into checked-in and not-checked-in
 * collections and returns both in a CheckinTaskResult. The cache key is built from the club post,
 * and the result is tied to the post-ancestor taint for that post's id.
 */
package modules.regman.util;

import common.cache.Taints;
import common.task.CachedTask;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.regman.collection.PostCollection;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@Local
public class GetCheckinStateTask extends CachedTask {
	private static final long serialVersionUID = 296029829597539942L;

	private RegClubPostWrapper post;
	
	public GetCheckinStateTask(RegClubPostWrapper post) {
		this.post = post;
	}
	
	@Override
	public TaskResult run(TaskListener pl, TaskCacheSession cs)
			throws Exception {
		PostCollection<TeamSubPostWrapper> checkedIn = post.getCheckedInTeams();
		PostCollection<TeamSubPostWrapper> left = post.getNotCheckedInTeams();
		
		// Ties the cached result to posts whose ancestor is this club post.
		cs.cacheMe(Taints.post_ancestorId, post.getPost().getId());
		
		return new CheckinTaskResult(checkedIn, left);
	}

	@Override
	public Object getKey() {
		return createKey(post.getPost());
	}
	
}
