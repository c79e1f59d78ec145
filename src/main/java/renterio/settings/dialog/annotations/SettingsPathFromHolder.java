/*
 * Runtime annotation naming one SettingsHolder implementation class; the value has no default.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import renterio.settings.dialog.SettingsHolder;

@Retention(RetentionPolicy.RUNTIME)
public @interface SettingsPathFromHolder {
    public Class<? extends SettingsHolder<?>> value();
}
