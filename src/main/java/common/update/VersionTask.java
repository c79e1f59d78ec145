/*
 * Builds a file list result with one path per file tail, taken from the versions newer than the
 * given id. The collection restarts at each checkpoint.
 */
package common.update;

import common.ftp.FileListResult;
import common.ftp.FilePath;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Version;

@MostlyHarmless
public class VersionTask extends Task {
	private static final long serialVersionUID = -9218418737766503163L;
	
	private int versionId;
	public VersionTask(int id) {
		this.versionId = id;
	}

	public TaskResult run(TaskListener listener) throws Exception {
		Set<String> names = new HashSet<String>();
		Set<FilePath> files = new HashSet<FilePath>();
		List<Version> versions = Update.getNewVersions(versionId);
		for (Version v : versions) {
			// The list is newest first, so a checkpoint drops paths from newer versions. For
			// example, with 30, checkpoint 25 and 22, the result holds paths from 25 and 22, and
			// 25's path is kept for a tail both share.
			if (v.isCheckpoint()) {
				names.clear();
				files.clear();
			}
			for (FilePath path : v.getPaths()) {
				if (!names.contains(path.getTail())) {
					names.add(path.getTail());
					files.add(path);
				}
			}
		}
		
		return new FileListResult(new ArrayList<FilePath>(files));
	}
	
}
