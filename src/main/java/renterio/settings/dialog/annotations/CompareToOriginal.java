/*
 * Runtime annotation naming one ObjectTemplateModel subclass; the value has no default and must be
 * given.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import renterio.settings.object.ObjectTemplateModel;

@Retention(RetentionPolicy.RUNTIME)
public @interface CompareToOriginal {
    Class<? extends ObjectTemplateModel<?>> value();
}
