/*
 * Exposes a comma-separated string held in a Setting as a java.util.Set. Queries parse the current
 * value into a fresh LinkedHashSet, and mutations write the whole set back, so the Setting is the
 * only state and changes made to it elsewhere show on the next call. Subclasses supply only the
 * per-item conversion through parse(String) and serialize(T).
 */
package common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Setting;
import modules.common.impl.StringSettingImpl;

public abstract class CommaSet<T> implements Set<T> {

	private Setting setting;
	
	public CommaSet(Setting setting) {
		this.setting =  setting;
	}
	
	public CommaSet(String value) {
		this.setting = new StringSettingImpl(value);
	}
	
	protected abstract T parse(String s);
	protected abstract String serialize(T t);
	
	private Set<T> parse() {
		// LinkedHashSet keeps the stored order.
		Set<T> set = new LinkedHashSet<T>();
		// Without a stored value nothing is split, and the result is an empty set.
		if(!setting.hasValue()) return set;
		// Duplicate parts collapse here, so a stored "3,1,3" yields the items for 3 and 1 in that
		// order.
		String[] parts = setting.get().split(",");
		for(String s : parts) set.add(parse(s));
		return set;
	}
	
	private void serialize(Set<T> set) {
		String s = "";
		for(T t : set) s += serialize(t) + ",";
		// Drops the trailing separator; an empty set leaves nothing to trim.
		if(s.endsWith(",")) s = s.substring(0, s.length() - 1);
		setting.set(s);
	}
	
	@Override
	public boolean add(T e) {
		Set<T> set = parse();
		set.add(e);
		serialize(set);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		for(T t : c) add(t);
		return true;
	}

	@Override
	public void clear() {
		serialize(new HashSet<T>());
	}

	@Override
	public boolean contains(Object o) {
		Set<T> set = parse();
		return set.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		Set<T> set = parse();
		for(Object o : c) if(!set.contains(o)) return false;
		return true;
	}

	@Override
	public boolean isEmpty() {
		return parse().isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates a throwaway copy, so Iterator.remove never changes the setting.
		return parse().iterator();
	}

	@Override
	public boolean remove(Object o) {
		Set<T> set = parse();
		boolean r = set.remove(o);
		serialize(set);
		return r;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean status = true;
		// Returns false if any element of c was not present.
		for(Object o : c) if(!remove(o)) status = false;
		return status;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean status = true;
		Set<T> set = parse();
		// Loops over the parsed copy while remove rewrites the setting, so the removals do not
		// disturb the iteration.
		for(T t : set) if(!c.contains(t)) if(!remove(t)) status = false;
		return status;
	}

	@Override
	public int size() {
		return parse().size();
	}

	@Override
	public Object[] toArray() {
		return parse().toArray();
	}

	@Override
	public <P> P[] toArray(P[] a) {
		return parse().toArray(a);
	}
	
	public List<T> toList() {
		// Fills the list through iterator(), so it follows the stored order.
		return new ArrayList<T>(this);
	}
	
	@Override
	public int hashCode() {
		// Hashes the parsed items, so equal sets hash alike whatever their stored order.
		return parse().hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		// Compares items regardless of order, as the Set contract requires.
		if(object instanceof Set) {
			return parse().equals(object);
		}		
		return false;
	}
}
