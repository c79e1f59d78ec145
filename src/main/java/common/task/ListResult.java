/*
 * Task result holding a list of serializable items; the single-item constructor wraps one element
 * in a new ArrayList.
 */
package common.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListResult<T extends Serializable> extends TaskResult {

	private List<T> list;

	public ListResult(List<T> list) {
		this.list = list;
	}

	public ListResult(T single) {
		list = new ArrayList<>();
		list.add(single);
	}

	public List<T> getList() {
		return list;
	}
}
