/*
 * Maps each key to an ordered list of values on top of LinkedHashMap, so keys keep insertion
 * order. The overridden get never returns null for a missing key; it returns a new empty list that
 * is not stored. Because of that, writes go through add, addAll or init, which first store a real
 * list for the key. The bulk helpers (sortAll, addToAll, removeFromAll and the flat methods) walk
 * values() and act on each stored list in place.
 */
package common;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mappning från nyckel till en lista av värden<br>
 * Notera att detta inte är synkroniserat<br>
 * <br>
 * Denna klassen är menad att innehålla "korta" metoder.<br>
 * Ex: listMap.size(key) är kortare än listMap.get(key).size().<br>
 * <br>
 * @see Util<br>
 */
public class HashListMap<K, V> extends LinkedHashMap<K, List<V>>
{
	private static final long serialVersionUID = -2571637684896211685L;

	/**
	 * Each source collection is copied into a new list through addAll, so this map never shares
	 * its lists with m.
	 */
	public HashListMap(Map<? extends K, ? extends Collection<V>> m)
	{
		for (Map.Entry<? extends K, ? extends Collection<V>> entry : m.entrySet())
		{
			addAll(entry.getKey(), entry.getValue());
		}
	}

	public HashListMap()
	{
		super();
	}

	public void add(K key, V value)
	{
		// The check is needed because get on a missing key returns a detached list, and adding to
		// that list would be lost.
		if (!containsKey(key))
		{
			put(key, new ArrayList<V>());
		}
		get(key).add(value);
	}

	public void addAll(K key, Collection<? extends V> values)
	{
		if (!containsKey(key))
		{
			put(key, new ArrayList<V>());
		}
		get(key).addAll(values);
	}

	public void removeAll(K key, List<V> values)
	{
		if (containsKey(key))
		{
			get(key).removeAll(values);
		}
	}

	/**
	 * Removes one value from the key's list instead of removing the map entry; the key stays even
	 * when its list becomes empty.
	 */
	@Override
	public boolean remove(Object key, Object value)
	{
		if (containsKey(key))
		{
			return get(key).remove(value);
		}
		return false;
	}

	/**
	 * Enklaste lösningen att undvika nullpekare.
	 */
	@Override
	public List<V> get(Object key)
	{
		// For an absent key, get("x").add(v) changes nothing in the map, since the returned list
		// is never put.
		if (!containsKey(key))
		{
			return new ArrayList<V>();
		}
		return super.get(key);
	}

	public void init(K key)
	{
		if (!containsKey(key))
		{
			List<V> list = new ArrayList<V>();
			put(key, list);
		}
	}

	/**
	 * Duplicates are counted: {a:[1,1], b:[1]} gives 3, while flatValues gives only [1].
	 */
	public int flatSize()
	{
		int size = 0;
		for (List<V> value : values())
		{
			size += value.size();
		}
		return size;
	}

	public Collection<V> flatValues()
	{
		// The LinkedHashSet drops repeats across all lists and keeps the order in which values
		// were first seen.
		Set<V> set = new LinkedHashSet<V>();
		for (List<V> value : values())
		{
			set.addAll(value);
		}
		return set;
	}

	@Override
	public HashListMap<K, V> clone()
	{
		// Goes through the copying constructor, so every key gets a new list while the value
		// objects themselves are shared.
		HashListMap<K, V> newMap = new HashListMap<K, V>(this);
		return newMap;
	}

	public void retainAll(Collection<K> keys)
	{
		Collection<K> keySet = this.keySet();
		// keySet is a live view, so retaining on it removes the other entries from this map.
		keySet.retainAll(keys);
	}

	public void removeAll(Collection<K> keys)
	{
		Collection<K> keySet = this.keySet();
		keySet.removeAll(keys);
	}

	public K getFirstKey()
	{
		Iterator<K> i = keySet().iterator();
		// Throws NoSuchElementException when the map is empty.
		return i.next();
	}

	public HashListMap<K, V> deepClone()
	{
		HashListMap<K, V> newMap = new HashListMap<K, V>();
		for (K key : keySet())
		{
			// Gives the same result shape as clone: new lists holding the same value objects.
			newMap.addAll(key, new ArrayList(get(key)));
		}
		return newMap;
	}

	public boolean contains(K key, V value)
	{
		if (!containsKey(key))
		{
			return false;
		}
		return get(key).contains(value);
	}

	public int size(K key)
	{
		return get(key).size();
	}

	/**
	 * The predicate sees each whole list; matching entries are copied into new lists in the
	 * result.
	 */
	public HashListMap<K, V> find(Predicate<List<V>> predicate)
	{
		HashListMap<K, V> filteredMap = new HashListMap<K, V>();
		for (Map.Entry<K, List<V>> entry : this.entrySet())
		{
			if (predicate.apply(entry.getValue()))
			{
				filteredMap.addAll(entry.getKey(), entry.getValue());
			}
		}
		return filteredMap;
	}

	/**
	 * Each key of rows gains one value, appended to the end of that key's list here.
	 */
	public void addAll(Map<K, V> rows)
	{
		for (K key : rows.keySet())
		{
			this.add(key, rows.get(key));
		}
	}

	public void addListMap(HashListMap<? extends K, V> rows)
	{
		for (K key : rows.keySet())
		{
			this.addAll(key, rows.get(key));
		}
	}

	public void sortAll(Comparator<V> comparator)
	{
		for (List<V> list : values())
		{
			Collections.sort(list, comparator);
		}
	}

	/**
	 * An empty map returns true because no list is checked.
	 */
	public boolean allContains(V v)
	{
		for (List<V> vs : values())
		{
			if (!vs.contains(v))
			{
				return false;
			}
		}
		return true;
	}

	public List<K> keysThatContains(V v)
	{
		List<K> keys = new ArrayList<K>();
		for (Map.Entry<K, List<V>> entry : this.entrySet())
		{
			if (entry.getValue().contains(v))
			{
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	public void removeFromAll(V v)
	{
		for (List<V> vs : values())
		{
			vs.remove(v);
		}
	}

	/**
	 * Lists that already hold v are skipped, so this adds no duplicates; keys without a stored
	 * list are not affected.
	 */
	public void addToAll(V v)
	{
		for (List<V> vs : values())
		{
			if (!vs.contains(v))
			{
				vs.add(v);
			}
		}
	}

	/**
	 * Yields one entry per stored value, so {a:[1,2]} gives (a,1) and (a,2); the entries are
	 * read-only and setValue throws.
	 */
	public Collection<Map.Entry<K, V>> flatEntrySet()
	{
		List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>();
		for (final Map.Entry<K, List<V>> listEntry : this.entrySet())
		{
			for (final V v : listEntry.getValue())
			{
				list.add(new Map.Entry<K, V>()
				{
					@Override
					public K getKey()
					{
						return listEntry.getKey();
					}

					@Override
					public V getValue()
					{
						return v;
					}

					@Override
					public V setValue(V value)
					{
						throw new UnsupportedOperationException();
					}
				});
			}
		}
		return list;
	}

	/**
	 * Empty lists are skipped, so the result has one joined string per non-empty key, in key
	 * order.
	 */
	public List<String> joinValues(String delimiter, String last)
	{
		List<String> values = new ArrayList<String>();
		for (List<V> v : values())
		{
			if (!v.isEmpty())
			{
				values.add(Util.join(v, delimiter, last));
			}
		}
		return values;
	}

	/**
	 * Replaces any list already stored under the key.
	 */
	public void putSingleton(K key, V value)
	{
		List<V> singleton = new ArrayList<V>();
		singleton.add(value);
		put(key, singleton);
	}

}
