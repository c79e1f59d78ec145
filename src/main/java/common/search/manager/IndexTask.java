/*
 * Task carrying a factory, an index key and an object array that, when run, passes them to
 * SearchManager.me().index. It returns null, so the caller learns nothing beyond whether an
 * exception was thrown.
 */
package common.search.manager;

import common.search.index.IndexKey;
import common.search.lucene.DocumentFactory;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;

public class IndexTask<T extends Serializable> extends Task {

	private static final long serialVersionUID = 8253560294758417601L;
	private DocumentFactory<T> factory;
	private T[] objects;
	private IndexKey key;

	public IndexTask(DocumentFactory<T> factory, IndexKey key, T[] objects) {
		this.factory = factory;
		this.key = key;
		this.objects = objects;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		SearchManager.me().index(factory, key, objects);

		return null;
	}

}
