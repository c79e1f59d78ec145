/*
 * Runtime annotation with two Cup.Modules values: value defaults to all, and not defaults to
 * nothingness.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import modules.cup.iface.Cup;

@Retention(RetentionPolicy.RUNTIME)
public @interface SettingsRequireModule {
    Cup.Modules value() default Cup.Modules.all;
    Cup.Modules not() default Cup.Modules.nothingness;
}
