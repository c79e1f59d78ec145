/*
 * Returns a boolean result that is true when at least one version with an id greater than the
 * given one exists.
 */
package common.update;

import common.task.BooleanResult;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.List;

import modules.common.iface.Version;

@MostlyHarmless
public class ShouldUpdateTask extends Task {
	private static final long serialVersionUID = -9160753508703383900L;
	
	private int versionId;
	
	public ShouldUpdateTask(int id) {
		this.versionId = id;
	}

	public TaskResult run(TaskListener listener) throws Exception {
		List<Version> versions = Update.getNewVersions(versionId);
		return new BooleanResult(!versions.isEmpty());
	}
}
