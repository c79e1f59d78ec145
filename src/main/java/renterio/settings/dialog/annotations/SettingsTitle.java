/*
 * Runtime annotation with a translatable title; SettingsViewerFilter matches the query against its
 * T.T_pure text, lower-cased, as well as the holder path.
 */
package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@TranslationContext("Rubrik i inställningarna")
public @interface SettingsTitle {
    @Translatable
    public String value() default "hejsan";
}
