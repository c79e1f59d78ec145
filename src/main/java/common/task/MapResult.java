package common.task;

import java.util.Map;

/**
 * Task result that carries a map; the map and its keys and values must be serializable.
 */
public class MapResult<K, V> extends TaskResult {

	private static final long serialVersionUID = 4915370273496651871L;

	private Map<K, V> map;

	public MapResult(Map<K, V> map) {
		this.map = map;
	}

	public Map<K, V> getMap() {
		return map;
	}
}
