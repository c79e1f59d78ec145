/*
 * Runtime annotation with translatable tags; SettingsViewerFilter shows a holder when any tag
 * contains the query, ignoring case.
 */
package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@TranslationContext("Tagg för inställningar")
public @interface SettingsTags {
    @Translatable
    public String[] value();
}
