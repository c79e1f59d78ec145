/*
 * Runtime annotation with a url and with translatable short help and title, each of the three
 * defaulting to an empty string.
 */
package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@TranslationContext("Hjälp i inställningarna")
public @interface SettingsHelp {
    String url() default "";
    @Translatable
    String shortHelp() default "";
    @Translatable
    String title() default "";
}
