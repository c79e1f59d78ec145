/*
 * Map-backed AxisSpan that stores one Setting per SpanType, each holding a value, a lock flag and
 * a specified flag. The static combine and clone methods build new spans by copying only specified
 * properties. clear and manifest do nothing, and isChanged always returns false.
 */
package renterio.schedulenew.axis;

import common.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AxisSpanImp implements AxisSpan, Serializable {
	
	private static final long serialVersionUID = -6110995578254024363L;

	private static class Setting implements Serializable {
	
		private static final long serialVersionUID = 8298720448713843974L;
		
		private boolean locked;
		private Object value;
		private boolean speciefied = false;

		public boolean isLocked() {
			return locked;
		}

		public boolean isSpecified() {
			return speciefied;
		}

		public Object getValue() {
			return value;
		}
		
		public void setValue(Object value, boolean locked) {
			this.value = value;
			this.speciefied = true;
			this.locked = locked;
		}
		
		@Override
		public boolean equals(Object object) {
			if (object instanceof Setting) {
				Setting s = (Setting) object;
				// Equality compares the specified flag and the value; the lock flag takes no part.
				return s.speciefied == speciefied && (s.value == null ? value == null : s.value.equals(value));
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return value == null ? 172653 : value.hashCode();
		}
		
		@Override
		public String toString() {
			return value + "|" + locked;
		}
		
	}
	
	private Map<SpanType, Setting> settings = new HashMap<SpanType, Setting>();

	/**
	 * Inserts an empty, unspecified Setting when none exists, so reading an unset type returns
	 * null and leaves an entry behind.
	 */
	private Setting getSetting(SpanType type) {
		synchronized (settings) {
			if (!settings.containsKey(type))
				settings.put(type, new Setting());
			return settings.get(type);
		}
	}

	/**
	 * For each type, the first span's setting wins when it specifies the type, otherwise the
	 * second span's is used; types that neither span specifies stay unset.
	 */
	public static AxisSpan combine(AxisSpan adam, AxisSpan eve) {
		AxisSpanImp impl = new AxisSpanImp();
		for (SpanType type : SpanType.values()) {
			if (adam.specifies(type))
				impl.set(type, adam.get(type), adam.isFinal(type));
			else if (eve.specifies(type))
				impl.set(type, eve.get(type), eve.isFinal(type));
		}
		return impl;
	}
	
	public static AxisSpan clone(AxisSpan adam) {
		AxisSpanImp impl = new AxisSpanImp();
		for (SpanType type : SpanType.values()) {
			if (adam.specifies(type))
				impl.set(type, adam.get(type), adam.isFinal(type));
		}
		return impl;
	}
	
	@Override
	public String toString() {
		return settings.toString();		
	}
	
	@Override
	public Object get(SpanType type) {
		return getSetting(type).getValue();
	}

	@Override
	public boolean isFinal(SpanType type) {
		return getSetting(type).isLocked();
	}

	@Override
	public void set(SpanType type, Object value, boolean locked) {
		// A null value removes the entry rather than storing null, so specifies then returns
		// false.
		if (value == null) {
			synchronized (settings) {
				settings.remove(type);
			}
		} else {
			getSetting(type).setValue(value, locked);
		}
	}

	@Override
	public boolean specifies(SpanType type) {
		// Checking containsKey first avoids creating an entry through getSetting; an entry created
		// by a plain get still counts as unspecified.
		return settings.containsKey(type) && getSetting(type).isSpecified();
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof AxisSpanImp) {
			return ((AxisSpanImp) object).settings.equals(settings);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return settings.hashCode();
	}
	
	@Override
	public boolean isChanged() {
		return false;
	}

	@Override
	public AxisSpan clone() {
		// Combining an empty span with this one copies exactly this span's specified settings into
		// a new instance.
		AxisSpanImp impl = new AxisSpanImp();
		return combine(impl, this);
	}

	@Override
	public void clear() {
		
	}

	@Override
	public void manifest() {
		
	}

	@Override
	public boolean isSame(SpanType type, Object object) {
		return Util.equals(get(type), object);
	}

}
