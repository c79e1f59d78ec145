/*
 * Task that runs a query against the index under the key through SearchManager.me() where the task
 * executes, and wraps the list of hits in a SearchTaskResult so ClientSearchManager can cast and
 * unpack it.
 */
package common.search.manager;

import common.search.index.IndexKey;
import common.search.lucene.SearchHitFactory;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;

public class SearchTask<T extends Serializable> extends Task {

	private static final long serialVersionUID = 696132584305614881L;

	private SearchHitFactory<T> factory;
	private IndexKey key;
	private String query;

	public SearchTask(SearchHitFactory<T> factory, IndexKey key, String query) {
		this.factory = factory;
		this.key = key;
		this.query = query;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		return new SearchTaskResult<T>(SearchManager.me().search(factory, key, query));
	}

}
