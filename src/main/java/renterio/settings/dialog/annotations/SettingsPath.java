/*
 * Runtime annotation with one required path string; its Translatable marker splits on "/", the
 * same separator the settings tree uses between segments.
 */
package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@TranslationContext("Path i inställningarna")
public @interface SettingsPath {
    @Translatable(splitOnDelimiter = "/")
    public String value();
}
