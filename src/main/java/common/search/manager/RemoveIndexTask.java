/*
 * Task carrying a factory, an index key and an object array that, when run, hands them to
 * SearchManager.me().remove so the matching documents leave that index; like IndexTask it returns
 * null rather than a result.
 */
package common.search.manager;

import common.search.index.IndexKey;
import common.search.lucene.DocumentFactory;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;

public class RemoveIndexTask<T extends Serializable> extends Task {

	private static final long serialVersionUID = 8253560294758417600L;
	private DocumentFactory<T> factory;
	private T[] objects;
	private IndexKey key;

	public RemoveIndexTask(DocumentFactory<T> factory, IndexKey key,
			T[] objects) {
		this.factory = factory;
		this.key = key;
		this.objects = objects;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		SearchManager.me().remove(factory, key, objects);

		return null;
	}

}
