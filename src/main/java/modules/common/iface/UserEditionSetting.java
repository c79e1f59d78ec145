/*
 * Per-user settings for an Edition. They can be copied into a new edition from a source edition,
 * or reset to defaults for a given user and edition.
 */
package modules.common.iface;

import java.io.Serializable;

import modules.cup.iface.Edition;

public interface UserEditionSetting extends Serializable {

	public UserEditionSetting clone(Edition newEdition, Edition sourceEdition);

	public void defaultSettings(User user, Edition edition);

}
