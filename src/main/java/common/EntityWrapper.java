/*
 * Declares a serializable holder that exposes its entity, plus a converter that unwraps a wrapper
 * to that entity.
 */
package common;

import java.io.Serializable;

import modules.common.iface.Entity;

public interface EntityWrapper<S extends Entity> extends Serializable {
	public S getEntity();
	
	public class EntityWrapperConverter<T extends Entity> implements Util.Converter<EntityWrapper<T>, T>{

		@Override
		public T convert(EntityWrapper<T> wrapper) {
			return wrapper.getEntity();
		}
		
	}
}
