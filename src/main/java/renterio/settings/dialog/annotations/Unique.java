package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import renterio.settings.dialog.SettingsHolder;

/**
 * Runtime annotation listing names in value, with a translatable message that defaults to empty
 * and a link class that defaults to the SettingsHolder interface itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@TranslationContext("Unique constraint in settings")
public @interface Unique {
    String[] value();
    @Translatable
    public String message() default "";
    Class<? extends SettingsHolder> link() default SettingsHolder.class;
}
