/*
 * Reads one setting of an entity as a string, shaped by the NameValueHolder flags: blank or zero
 * becomes null, or a boolean becomes "1" or "0".
 */
package common.name.composite;

import modules.common.iface.Entity;

/**
 * Load the value from an entity's setting.
 * 
 *
 */
class EntitySettingValueHolder extends NameValueHolder {
	
	private Entity entity;
	private String key;
	private int flags;
	
	public EntitySettingValueHolder(Entity entity,String key) {
		this(entity, key, 0);
	}
	
	public EntitySettingValueHolder(Entity entity,String key,int flags) {
		this.entity = entity;
		this.key = key;
		this.flags = flags;
	}

	@Override
	public String get() {
		// NOT_EMPTY is checked first, so with flags 3 (both bits set) the blank/zero rule applies
		// and BOOL2INT is ignored.
		if(notEmpty(flags)) {
			String value = entity.getSetting(key).get();
			// For example, a stored "0" or "" yields null, meaning no value.
			if("".equals(value) || "0".equals(value)) {
				return null;
			}
			return value;
		} else if(bool2int(flags)) {
			boolean value = entity.getSetting(key).isTrue();
			if(value) {
				return "1";
			} else {
				return "0";
			}
		} else {
			String value = entity.getSetting(key).get();
			return value;			
		}
	}
}
