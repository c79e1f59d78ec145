/*
 * Maps each key to a LinkedHashSet of values, so a value appears at most once per key and keeps
 * its insertion order. As in HashListMap, get returns an unstored empty set for a missing key. For
 * that reason add, addAll and init store a set for the key first, and only then write to it.
 */
package common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mappning från nyckel till en mängd av värden<br>
 * Notera att detta inte är synkroniserat<br>
 * <br>
 * Denna klassen är menad att innehålla "korta" metoder.<br>
 * Ex: setMap.size(key) är kortare än setMap.get(key).size().<br>
 * <br>
 * @see HashListMap<br>
 * @see Util<br>
 */
public class HashSetMap<K, V> extends LinkedHashMap<K, Set<V>>
{
	private static final long serialVersionUID = -2571637684896211685L;

	public HashSetMap(Map<? extends K, ? extends Set<V>> m)
	{
		// LinkedHashMap's copy constructor keeps the same Set objects, so clone, which uses this
		// constructor, shares its sets with the original map.
		super(m);
	}

	public HashSetMap()
	{
		super();
	}

	public void add(K key, V value)
	{
		if (!containsKey(key))
		{
			put(key, new LinkedHashSet<V>());
		}
		get(key).add(value);
	}

	public void addAll(K key, List<V> values)
	{
		if (!containsKey(key))
		{
			put(key, new LinkedHashSet<V>());
		}
		get(key).addAll(values);
	}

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
	public Set<V> get(Object key)
	{
		if (!containsKey(key))
		{
			return new LinkedHashSet<V>();
		}
		return super.get(key);
	}

	public void init(K key)
	{
		if (!containsKey(key))
		{
			Set<V> list = new LinkedHashSet<V>();
			put(key, list);
		}
	}

	/**
	 * Sums the set sizes, so a value counts once per key: {a:{1}, b:{1}} gives 2, while flatValues
	 * gives [1].
	 */
	public int flatSize()
	{
		int size = 0;
		for (Set<V> value : values())
		{
			size += value.size();
		}
		return size;
	}

	public Collection<V> flatValues()
	{
		Set<V> set = new LinkedHashSet<V>();
		for (Set<V> value : values())
		{
			set.addAll(value);
		}
		return set;
	}

	@Override
	public HashSetMap<K, V> clone()
	{
		HashSetMap<K, V> newMap = new HashSetMap<K, V>(this);
		return newMap;
	}

	public void retainAll(List<K> keys)
	{
		Collection<K> keySet = this.keySet();
		keySet.retainAll(keys);
	}

	public void removeAll(List<K> keys)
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

	public HashSetMap<K, V> deepClone()
	{
		HashSetMap<K, V> newMap = new HashSetMap<K, V>();
		for (K key : keySet())
		{
			// Every set is copied into a new set, so changes to the clone do not reach this map.
			newMap.addAll(key, new ArrayList<V>(get(key)));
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
		// Gives 0 for a missing key, through the empty set that get returns.
		return get(key).size();
	}

}
