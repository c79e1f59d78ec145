/*
 * Runtime annotation with two translatable strings, by default the two Swedish texts below;
 * SettingsHolder exposes it through getAddRemoveAnnotation.
 */
package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@TranslationContext("Lägg till/Ta bort-knappar")
@Retention(RetentionPolicy.RUNTIME)
public @interface AddRemove {
    @Translatable
    String[] value() default { "Lägg till", "Ta bort" };
}
