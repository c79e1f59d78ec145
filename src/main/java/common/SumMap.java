/*
 * Accumulates double totals per key in insertion order; get returns 0 for absent keys, so add,
 * totalSum and sum treat missing keys as zero.
 */
package common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SumMap<K> extends LinkedHashMap<K, Double> {


	private static final long serialVersionUID = -1514513623098121886L;

	public void add(K key, double value) {
		if(!containsKey(key))
			put(key, value);
		else
			put(key, get(key)+value);
	}

	public void addAll(Map<K, Double> map) {
		for(Map.Entry<K, Double> e : map.entrySet()) {
			add(e.getKey(), e.getValue());
		}
	}

	@Override
	public Double get(Object key) {
		if(!containsKey(key))
			return 0D;
		else return super.get(key);
	}

	/**
	 * Keys in the list count once per occurrence, so a repeated key is summed twice.
	 */
	public double totalSum(List<? extends K> list) {
		double sum = 0;
		for(K k : list)
			sum += get(k);
		return sum;
	}

	public double sum() {
		double sum = 0;
		for(K k : keySet()) {
			sum += get(k);
		}
		return sum;
	}

	public List<K> sortedKeys() {
		List<K> keys = new ArrayList<>(keySet());
		// Sorts by each key's string form, so 10 comes before 9 and a null key sorts as "null".
		Collections.sort(keys, new Comparator<K>() {
			@Override
			public int compare(K o1, K o2) {
				return (""+o1).compareTo(""+o2);
			}
		});
		return keys;
	}

}
