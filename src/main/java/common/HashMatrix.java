/*
 * Holds a two-dimensional table as a LinkedHashMap keyed by Tuple(k1, k2). The (k1, k2) overloads
 * wrap the pair in a Tuple and call the one-key map methods. Because of that, a subclass that
 * overrides get(Object) also changes get(k1, k2). Each of the row, column, diagonal and getAll
 * queries scans every key and copies the matches into a new hash collection, so each costs a full
 * pass and loses insertion order. toString and sortedToString render the table as a text grid.
 */
package common;

import common.name.Nameable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;

/**
 * Klass för matriser, där varje element har en koordinat (k1, k2)<br>
 * Notera att detta inte är synkroniserat<br>
 * <br>
 * Denna klassen är menad att innehålla "korta" metoder.<br>
 * Ex: matrix.get(k1, k2) är kortare än matrix.get(Tuple.create(k1, k2)).<br>
 * <br>
 * @see HashListMap<br>
 * @see Util<br>
 */
public class HashMatrix<K1, K2, V> extends LinkedHashMap<Tuple<K1, K2>, V>
{

	public HashMatrix(HashMatrix<K1, K2, V> matrix)
	{
		// LinkedHashMap's copy constructor copies entries only, so both matrices share the value
		// objects.
		super(matrix);
	}

	public HashMatrix()
	{
		super();
	}

	public V put(K1 k1, K2 k2, V value)
	{
		// A new Tuple is built for each call, so lookups rely on Tuple's equals and hashCode.
		return put(Tuple.create(k1, k2), value);
	}

	public V get(K1 k1, K2 k2)
	{
		return get(Tuple.create(k1, k2));
	}

	public boolean containsKey(K1 k1, K2 k2)
	{
		return containsKey(Tuple.create(k1, k2));
	}

	public V removeKey(K1 k1, K2 k2)
	{
		return this.remove(Tuple.create(k1, k2));
	}

	/**
	 * Collects the distinct first coordinates in order of first appearance; rowKeySet does the
	 * same for second coordinates.
	 */
	public Set<K1> columnKeySet()
	{
		Set<K1> set = new LinkedHashSet<K1>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			set.add(tuple.getFirst());
		}
		return set;
	}

	public Set<K2> rowKeySet()
	{
		Set<K2> set = new LinkedHashSet<K2>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			set.add(tuple.getSecond());
		}
		return set;
	}

	/**
	 * Returns first coordinate to value for every cell whose second coordinate matches k2; columns
	 * does the mirror lookup.
	 */
	public Map<K1, V> rows(K2 k2)
	{
		Map<K1, V> map = new HashMap<K1, V>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			if (Util.equals(tuple.getSecond(), k2))
			{
				map.put(tuple.getFirst(), get(tuple));
			}
		}
		return map;
	}

	public Map<K2, V> columns(K1 k1)
	{
		Map<K2, V> map = new HashMap<K2, V>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			if (Util.equals(tuple.getFirst(), k1))
			{
				map.put(tuple.getSecond(), get(tuple));
			}
		}
		return map;
	}

	public Map<K1, V> diagonal()
	{
		Map<K1, V> map = new HashMap<K1, V>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			// Keeps cells whose two coordinates are equal, keyed by that coordinate, so (a,a)->v
			// gives a->v and (a,b) is skipped.
			if (Util.equals(tuple.getFirst(), tuple.getSecond()))
			{
				map.put(tuple.getFirst(), get(tuple));
			}
		}
		return map;
	}

	public Collection<V> getAll(K1 k1, Collection<K2> k2s)
	{
		// A HashSet collapses equal values from different cells, and order is lost.
		Set<V> values = new HashSet<V>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			if (Util.equals(tuple.getFirst(), k1) && k2s.contains(tuple.getSecond()))
			{
				values.add(get(tuple));
			}
		}
		return values;
	}

	public Collection<V> getAll(Collection<K1> k1s, K2 k2)
	{
		Set<V> values = new HashSet<V>();
		for (Tuple<K1, K2> tuple : this.keySet())
		{
			if (Util.equals(tuple.getSecond(), k2) && k1s.contains(tuple.getFirst()))
			{
				values.add(get(tuple));
			}
		}
		return values;
	}

	@Override
	public String toString()
	{
		// Second coordinates go across a header line, then one line per first coordinate; each
		// cell is formatted with Util.padRight and Util.cutString at widths 30 and 31.
		String string = Util.pad("", " ", 30);

		Set<K2> rowKeys = rowKeySet();
		Set<K1> columnKeys = columnKeySet();

		for (K2 k2 : rowKeys)
		{
			string += Util.cutString(Util.padRight(keyToString(k2), " ", 30), 31);
		}
		string += "\n";

		for (K1 k1 : columnKeys)
		{
			string += Util.cutString(Util.padRight(keyToString(k1), " ", 30), 31);
			for (K2 k2 : rowKeys)
			{
				// An absent cell prints "null" here, because "" + null gives that text.
				string += Util.cutString(Util.padRight("" + get(k1, k2), " ", 30), 31);
			}
			string += "\n";
		}
		return string;
	}

	/**
	 * Entities are shown by their Nameable name with the given format; any other object uses
	 * string concatenation, so null prints "null".
	 */
	public String keyToString(Object object)
	{
		if (object instanceof Entity)
		{
			return new Nameable((Entity)object).getName().format("<'name' else='???'>");
		}
		return object + "";
	}

	public String sortedToString()
	{
		String string = Util.pad("", " ", 30);

		List<K2> rowKeys = new ArrayList<K2>(rowKeySet());
		List<K1> columnKeys = new ArrayList<K1>(columnKeySet());

		// Nycklarna förutsätts vara Comparable
		Collections.sort((List) rowKeys);
		Collections.sort((List) columnKeys);

		for (K2 k2 : rowKeys)
		{
			string += Util.cutString(Util.padRight(keyToString(k2), " ", 30), 31);
		}
		string += "\n";

		for (K1 k1 : columnKeys)
		{
			string += Util.cutString(Util.padRight(keyToString(k1), " ", 30), 31);
			for (K2 k2 : rowKeys)
			{
				string += Util.cutString(Util.padRight("" + get(k1, k2), " ", 30), 31);
			}
			string += "\n";
		}
		return string;
	}
}
