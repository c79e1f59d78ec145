package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map in one expression: MapBuilder.hash("a", 1).with("b", 2).build(). Null values are
 * kept.
 */
public class MapBuilder<K, V> {

	private Map<K, V> map;

	private MapBuilder(Map<K, V> map) {
		this.map = map;
	}

	public static <K, V> MapBuilder<K, V> hash(K key, V value) {
		return new MapBuilder<K, V>(new HashMap<K, V>()).with(key, value);
	}

	public MapBuilder<K, V> with(K key, V value) {
		map.put(key, value);
		return this;
	}

	public Map<K, V> build() {
		return map;
	}

}
