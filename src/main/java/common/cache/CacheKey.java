/*
 * Identifies a cached item by a taint, a list of int ids and a cup id. Keys can be compared,
 * tested for overlap, and written to and read back from text with serialize and parse.
 */
package common.cache;

import com.google.common.primitives.Ints;

import common.Util;
import common.context.Context;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheKey implements Serializable {
	
	private static final long serialVersionUID = 8524405302131258054L;
	public final Taints taint;
	private final int[] ids;
	private final int cupId;
	
	public CacheKey(int cupId, Taints taint, int... ids) {
		this.taint = taint;
		
		if (ids == null)
			throw new NullPointerException("Ids is null in CacheKey!");
		
		this.ids = ids;
		this.cupId = cupId;
	}
	
	public CacheKey(Taints taint, int... ids) {
		this(Context.getContext().getCupId(), taint, ids);
	}
	
	public CacheKey() {
		this(Taints.general);
	}
	
	/**
	 * Equality ignores cupId, as hashCode does, so keys that differ only in cup id act as the same
	 * map key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CacheKey) {
			CacheKey tag = (CacheKey)obj;
			if (tag.taint != taint)
				return false;
			
			if (ids.length != tag.ids.length)
				return false;
			
			for (int i = 0; i < ids.length; i++)
				if (ids[i] != tag.ids[i])
					return false;
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Example: ids {3, 4} give taint.hashCode() + 51 + 68.
		int code = taint.hashCode();
		for(int id: ids)
			code += id * 17;
		
		return code;
	}
	
	public CacheKeyIterator iterator() {
		return new CacheKeyIterator(this);
	}
	
	public String toString() {
		return "CacheKey{" + taint.name() + ":" + Arrays.toString(ids) + ",cupId:" + cupId + "}";
	}

	public int getIdCount() {
		return ids.length;
	}

	public int getId(int index) {
		return ids[index];
	}

	public String getIds() {
		return Arrays.toString(ids);
	}

	public int getCupId() {
		return cupId;
	}

	
	public boolean affects(CacheKey key) {
		// Cup id 0 on either side matches any cup. With the same taint the id arrays must be
		// equal; with a different taint, taint.contains decides.
		if (key.cupId != 0 && cupId != 0 && cupId != key.cupId) return false;
		if (taint == key.taint) return Arrays.equals(ids, key.ids);
		return taint.contains(key.taint);
	}
	
	public String serialize() {
		// Example: taint general, cup 5 and ids {1, 2} give general(5,[1, 2]), the shape the
		// pattern in parse looks for.
		String s = taint.name() + "(";
		s += cupId + ",";
		s += Arrays.toString(ids);
		s += ")";
		
		return s;
	}
	
	private static Pattern pattern = Pattern.compile("(.+?)\\(([0-9-]+),\\[(.*?)\\]\\)");
	
	public static CacheKey parse(String str) {
		Matcher m = pattern.matcher(str);
		if (m.find()) {
			String _taint = m.group(1);
			String _cupId = m.group(2);
			String _ids = m.group(3);
			
			Taints taint = Taints.valueOf(_taint);
			int cupId = Integer.parseInt(_cupId);
			int[] ids = Ints.toArray(Util.toIntList(_ids));
			
			return new CacheKey(cupId, taint, ids);
		}
		
		// When find locates no match anywhere in the string, the result is null.
		return null;
	}
	
	public boolean isCurrentCup() {
		return cupId == Context.getContext().getCupId();
	}
}
