/*
 * Finds the versions newer than a given id and returns one of them as an entity result. It starts
 * with the first version in the list, which is then replaced by each checkpoint the loop meets.
 */
package common.update;

import common.Util;
import common.task.EntityResult;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.List;

import modules.common.iface.Version;

@MostlyHarmless
public class GetLatestVersionTask extends Task {
	private static final long serialVersionUID = -916075383900L;
	
	private int versionId;
	
	public GetLatestVersionTask(int id) {
		this.versionId = id;
	}

	public TaskResult run(TaskListener listener) throws Exception {
		List<Version> versions = Update.getNewVersions(versionId);
		Version latest = Util.first(versions);
		// The query returns the newest version first, so the loop finishes on the oldest
		// checkpoint. If there is no checkpoint, the first and newest version is kept.
		for (Version v : versions) {
			if (v.isCheckpoint())
				latest = v;
		}
		return new EntityResult(latest);
	}
}
