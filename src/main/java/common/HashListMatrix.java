/*
 * Keeps a list of values at each (k1, k2) cell, built on HashMatrix, whose keys are Tuple pairs.
 * HashMatrix routes get(k1, k2) to the get(Object) overridden here. That get returns an unstored
 * empty list for a missing cell. For this reason add, addAll and init first put a fresh list for
 * the cell before writing to it. The bulk methods iterate values() and change every stored list in
 * place.
 */
package common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matris där varje koordinat har en lista av värden<br>
 * Notera att detta inte är synkroniserat<br>
 * <br>
 * Denna klassen är menad att innehålla "korta" metoder.<br>
 * Ex: matrix.size(k1, k2) är kortare än matrix.get(k1, k2).size().<br>
 * <br>
 * @see HashMatrix<br>
 * @see Util<br>
 */
public class HashListMatrix<K1, K2, V> extends HashMatrix<K1, K2, List<V>>
{
	private static final long serialVersionUID = -2571637684896211685L;

	public HashListMatrix()
	{
		super();
	}

	/**
	 * Without this put, the add below would go into a detached list and be lost.
	 */
	public void add(K1 k1, K2 k2, V value)
	{
		if (!containsKey(k1, k2))
		{
			put(k1, k2, new ArrayList<V>());
		}
		get(k1, k2).add(value);
	}

	public void addAll(K1 k1, K2 k2, Collection<? extends V> values)
	{
		if (!containsKey(k1, k2))
		{
			put(k1, k2, new ArrayList<V>());
		}
		get(k1, k2).addAll(values);
	}

	public void removeAll(K1 k1, K2 k2, List<V> values)
	{
		if (containsKey(k1, k2))
		{
			get(k1, k2).removeAll(values);
		}
	}

	/**
	 * Here the key is a whole Tuple; one value is removed from that cell's list and the cell
	 * stays.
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
	 * This also covers get(k1, k2), which HashMatrix forwards here with a new Tuple.
	 */
	@Override
	public List<V> get(Object key)
	{
		if (!containsKey(key))
		{
			return new ArrayList<V>();
		}
		return super.get(key);
	}

	public void init(K1 k1, K2 k2)
	{
		if (!containsKey(k1, k2))
		{
			List<V> list = new ArrayList<V>();
			put(k1, k2, list);
		}
	}

	public int flatSize()
	{
		int size = 0;
		// Counts every stored value; a value held in two cells counts twice.
		for (List<V> value : values())
		{
			size += value.size();
		}
		return size;
	}

	public Collection<V> flatValues()
	{
		Set<V> set = new LinkedHashSet<V>();
		for (List<V> value : values())
		{
			set.addAll(value);
		}
		return set;
	}

	public void retainAll(Collection<Tuple<K1, K2>> keys)
	{
		Collection<Tuple<K1, K2>> keySet = this.keySet();
		// keySet is a live view, so retaining on it deletes the other cells from the matrix.
		keySet.retainAll(keys);
	}

	public void removeAll(Collection<Tuple<K1, K2>> keys)
	{
		Collection<Tuple<K1, K2>> keySet = this.keySet();
		keySet.removeAll(keys);
	}

	public Tuple<K1, K2> getFirstKey()
	{
		Iterator<Tuple<K1, K2>> i = keySet().iterator();
		// Throws NoSuchElementException when the matrix is empty.
		return i.next();
	}

	public boolean contains(K1 k1, K2 k2, V value)
	{
		if (!containsKey(k1, k2))
		{
			return false;
		}
		return get(k1, k2).contains(value);
	}

	public int size(K1 k1, K2 k2)
	{
		return get(k1, k2).size();
	}

	/**
	 * Each cell of rows becomes one element appended to the list at the same coordinates here.
	 */
	public void addAll(HashMatrix<K1, K2, V> rows)
	{
		for (Tuple<K1, K2> key : rows.keySet())
		{
			this.add(key.getFirst(), key.getSecond(), rows.get(key));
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
	 * Returns true for an empty matrix, since no list is checked.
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

	public List<Tuple<K1, K2>> keysThatContains(V v)
	{
		List<Tuple<K1, K2>> keys = new ArrayList<Tuple<K1, K2>>();
		for (Map.Entry<Tuple<K1, K2>, List<V>> entry : this.entrySet())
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
	 * Only cells that already have a list receive v, and a list that already holds v is left as it
	 * is.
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

}
