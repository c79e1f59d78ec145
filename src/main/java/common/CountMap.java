/*
 * Counts occurrences per key in insertion order; the overridden get reads an absent key as 0
 * without storing it, which lets the summing, comparing and ranking methods query keys that were
 * never added.
 */
package common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CountMap<K> extends LinkedHashMap<K, Integer> {

	private static final long serialVersionUID = -1514513623098121886L;


	public void add(K key, int value) {
		if(!containsKey(key)) {
			put(key, value);
		} else {
			put(key, get(key) + value);
		}
	}
	
	public void addAll(Map<K, Integer> map) {
		for(Map.Entry<K, Integer> e : map.entrySet()) {
			add(e.getKey(), e.getValue());
		}
	}
	
	public void increase(K key) {
		add(key, 1);
	}

	public K mostPopular() {
		K winner = null;
		// Starting below zero lets a count of 0 win; ties keep the earlier key, and an empty map
		// gives null.
		int winnerCount = -1;
		for(Map.Entry<K, Integer> e : entrySet()) {
			if(e.getValue() > winnerCount) {
				winnerCount = e.getValue();
				winner = e.getKey();
			}
		}
		return winner;
	}
	
	/**
	 * Keeps the i highest counts and sums the rest under a null key: a=5, b=3, c=1 with i=2 give
	 * a=5, b=3, null=1.
	 */
	public Map<K, Integer> mostPopular(int i) {
		List<K> keys = new ArrayList<K>(keySet());
		Collections.sort(keys, new Comparator<K>() {
			public int compare(K o1, K o2) {
				return CountMap.this.get(o2) - CountMap.this.get(o1);
			}
		});
		// An i larger than the map size keeps every key.
		i = Math.min(i, keys.size());
		
		CountMap<K> m = new CountMap<K>();
		for(int j=0; j < keys.size(); j++) {
			K k = keys.get(j);
			if(j  < i) {
				m.put(k, get(k));
			} else {
				m.add(null, get(k));
			}
		}
		return m;
	}
	
	@Override
	public Integer get(Object key) {
		if(!containsKey(key)) return 0;
		return super.get(key);
	}

	public int maxCount(List<?> list) {
		int max = 0;
		for(Object o : list) {
			if(get(o) > max) max = get(o);
		}
		return max;
	}

	public void increaseAll(List<? extends K> list) {
		for(K key : list) increase(key);
	}

	public int totalCount(List<? extends K> list) {
		int sum = 0;
		for(Object o : list) {
			sum += get(o);
		}
		return sum;
	}

	public int sum() {
		int sum = 0;
		for(Object o : keySet()) {
			sum += get(o);
		}
		return sum;
	}

	public int min() {
		int min = Integer.MAX_VALUE;
		// An empty map yields Integer.MAX_VALUE, whereas max yields 0.
		for(int value : values()) if(value < min) min = value;
		return min;
	}

	public int max() {
		if(size() == 0) return 0;
		int min = Integer.MIN_VALUE;
		for(int value : values()) if(value > min) min = value;
		return min;
	}

	public List<K> sortedKeys() {
		List<K> keys = new ArrayList<K>(keySet());
		Collections.sort(keys, new Comparator<K>() {
			public int compare(K o1, K o2) {
				// Orders by string form, so key 10 sorts before key 9.
				return (""+o1).compareTo(""+o2);
			}
		});
		return keys;
	}

	public void setMax(K key, int value) {
		// Only raises a count; a missing key compares as 0.
		if(value > get(key)) put(key, value);
	}

	public void init(List<K> keys) {
		for(K key : keys) {
			if(!containsKey(key)) put(key, 0);
		}
	}
	
}
