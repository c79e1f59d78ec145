/*
 * ValueMeansNullWrapper is checked over a stub controller: the stub holding null reads back as the
 * "(none)" entry, a real value passes through both ways, and writing "(none)" stores null in the
 * stub.
 */
package renterio.settings.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Settings combos offer an entry such as "(none)" that stands for an unset value:
 * ControlRegistrationBuilder.valueMeansNull stores it as null and shows null as it.
 */
public class ValueMeansNullWrapperTest {
	private static final String NONE = "(none)";

	/**
	 * Keeps one value for all objects.
	 */
	private static class StoredValue implements IObjectController<Object, Object> {
		/**
		 * Shared by every object and field name; starts null, which is the unset case the first
		 * assertion reads.
		 */
		Object value;

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getObjectValue(Collection<? extends Object> object, String fieldName, T defaultValue) {
			// Ignores the objects, the field name and the default, so whatever was last set is
			// returned.
			return (T) value;
		}

		@Override
		public <T, P> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value, T defaultValue) {
			this.value = value;
			return Collections.emptyMap();
		}

		@Override
		public <T> boolean allowEdit(Collection<? extends Object> object, String fieldName, T defaultValue) {
			return true;
		}
	}

	@Test
	public void nullValueStandsForNull() {
		StoredValue stored = new StoredValue();
		ValueMeansNullWrapper<Object, Object> wrapper = new ValueMeansNullWrapper<Object, Object>(stored, NONE);
		Collection<Object> objects = Collections.singleton(new Object());

		// The stub still holds null, so the wrapper must show it as NONE.
		assertEquals(NONE, wrapper.getObjectValue(objects, "offer", null));
		wrapper.setObjectValue(objects, "offer", "Pizza", null);
		assertEquals("Pizza", wrapper.getObjectValue(objects, "offer", null));
		// Writing the NONE entry must reach the stub as null, checked on the stub's field
		// directly.
		wrapper.setObjectValue(objects, "offer", NONE, null);
		assertNull(stored.value);
	}
}
