/*
 * Task that, when run, empties the index under its key through whatever SearchManager.me() returns
 * where the task executes; it yields no result.
 */
package common.search.manager;

import common.search.index.IndexKey;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class ClearSearchTask extends Task {

	private static final long serialVersionUID = 6122971304953461337L;
	private IndexKey key;

	public ClearSearchTask(IndexKey key) {
		this.key = key;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		
		SearchManager.me().clear(key);
		
		return null;
	}

}
