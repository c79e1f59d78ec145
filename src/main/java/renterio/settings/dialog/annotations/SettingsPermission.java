/*
 * Runtime annotation listing Cup.Resources values; the list has no default.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import modules.cup.iface.Cup;

@Retention(RetentionPolicy.RUNTIME)
public @interface SettingsPermission {
    Cup.Resources[] value();
}
