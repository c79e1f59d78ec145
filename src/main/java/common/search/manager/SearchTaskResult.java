/*
 * TaskResult that carries the hit list produced by SearchTask back to the caller and exposes it
 * unchanged through getHits.
 */
package common.search.manager;

import common.search.lucene.SearchHit;
import common.task.TaskResult;

import java.io.Serializable;
import java.util.List;

public class SearchTaskResult<T extends Serializable> extends TaskResult {

	private static final long serialVersionUID = -5985447347483510045L;

	private List<SearchHit<T>> hits;

	public SearchTaskResult(List<SearchHit<T>> hits) {
		this.hits = hits;
	}

	public List<SearchHit<T>> getHits() {
		return hits;
	}

}
