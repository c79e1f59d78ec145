/*
 * Presents a comma-separated string stored in a Setting as a mutable List of T, with subclasses
 * converting single elements through parse and serialize. No list is kept in memory: every read
 * parses the setting again, and every write parses, edits that copy and writes the whole string
 * back. Changes made directly to the setting are therefore seen at once. Iterators and arrays come
 * from a temporary copy, so edits through them do not reach the setting.
 */
package common;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import modules.common.iface.Setting;
import modules.common.impl.StringSettingImpl;

public abstract class CommaList<T> extends AbstractList<T> {
	private Setting setting;
	
	public CommaList(final Setting setting) {
		this.setting = setting;
	}
	
	public CommaList(String value) {
		setting = new StringSettingImpl(value);
	}

	protected abstract T parse(String s);

	protected abstract String serialize(T t);

	/**
	 * Parse
	 */
	private List<T> parse() {
		List<T> list = new ArrayList<T>();
		// A setting without a value reads as an empty list.
		if (!setting.hasValue()) {
			return list;
		}
		// Splitting has no escaping, so serialized elements must not contain commas; String.split
		// drops trailing empty pieces, so "a,b," reads as two elements.
		for (String s : setting.get().split(",")) {
			list.add(parse(s));
		}
		return list;
	}

	private void serialize(final List<T> list) {
		String s = "";
		for (T t : list) {
			s += serialize(t)+",";
		}
		// Drops the comma added after the last element, so [1,2] is stored as "1,2".
		if (s.endsWith(","))
			s = s.substring(0, s.length()-1);
		setting.set(s);
	}
	
	/**
	 * Each mutator does a full parse and rewrite of the stored string.
	 */
	public boolean add(T e) {
		List<T> list = parse();
		list.add(e);
		serialize(list);
		return true;
	}

	
	public boolean addAll(Collection<? extends T> c) {
		List<T> list = parse();
		for (T t : c) {
			list.add(t);
		}
		serialize(list);
		return true;
	}

	
	public void clear() {
		serialize(new ArrayList<T>());
	}

	
	public boolean contains(Object o) {
		List<T> list = parse();
		return list.contains(o);
	}

	
	public boolean containsAll(Collection<?> c) {
		List<T> list = parse();
		for (Object o : c) {
			if (!list.contains(o))
				return false;
		}
		return true;
	}

	
	public boolean isEmpty() {
		return parse().isEmpty();
	}

	
	public Iterator<T> iterator() {
		return parse().iterator();
	}

	
	public boolean remove(Object o) {
		List<T> list = parse();
		boolean r = list.remove(o);
		serialize(list);
		return r;
	}

	
	public T remove(int index) {
		List<T> list = parse();
		T element =  list.remove(index);
		serialize(list);
		return element;
	}

	
	public T set(int index, T element) {
		List<T> list = parse();
		element = list.set(index, element);
		serialize(list);
		return element;
	}

	
	public void add(int index, T element) {
		List<T> list = parse();
		list.add(index, element);
		serialize(list);
	}



	/* (non-Javadoc)
	 * @see java.util.AbstractList#listIterator()
	 */
	
	public ListIterator<T> listIterator() {
		return parse().listIterator();
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractList#listIterator(int)
	 */
	
	public ListIterator<T> listIterator(int index) {
		return parse().listIterator(index);
	}
	
	public int indexOf(Object object) {
		return parse().indexOf(object);
	}

	
	/* (non-Javadoc)
	 * @see java.util.AbstractList#get(int)
	 */
	public T get(int index) {
		return parse().get(index);
	}

	
	public boolean removeAll(Collection<?> c) {
		// Removes one occurrence per element of c, each with its own parse and write, and returns
		// true only if every element was found.
		boolean status = true;
		for (Object o : c) {
			if (!remove(o))
				status = false;
		}
		return status;
	}

	
	public boolean retainAll(Collection<?> c) {
		boolean status = true;
		// The loop runs over a parsed copy while remove(t) rewrites the setting each time, so the
		// removals do not disturb the iteration.
		List<T> list = parse();
		for (T t : list) {
			if (!c.contains(t)) {
				if (!remove(t))
					status = false;
			}
		}
		return status;
	}

	
	public int size() {
		return parse().size();
	}

	
	public Object[] toArray() {
		return parse().toArray();
	}

	
	public <P> P[] toArray(P[] a) {
		return parse().toArray(a);
	}

	public List<T> toList() {
		// The copy is filled from the current parse and is detached from the setting.
		return new ArrayList<T>(this);
	}

	
	public int hashCode() {
		// Hashes the raw stored string rather than the elements.
		return Util.coalesce(setting.get(), "").hashCode();
	}
	
	public boolean equals(Object object) {
		// Any List with equal elements in the same order, compared with Util.equals, is equal;
		// both iterators advance together, and a length mismatch returns false.
		if (object instanceof List) {
			Iterator<T> itThis = iterator();
			Iterator<T> itOther = ((List<T>)object).iterator();

			while (itThis.hasNext()) {
				if (!itOther.hasNext())
					return false;
				if (!Util.equals(itThis.next(), itOther.next())) {
					return false;
				}
			}
			if (itOther.hasNext())
				return false;
			return true;
		}
			
		return false;
	}
}
