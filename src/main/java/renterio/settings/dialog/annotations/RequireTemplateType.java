/*
 * Runtime annotation naming one ITemplate type, which has no default.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import renterio.settings.ITemplate;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequireTemplateType {
    Class<? extends ITemplate> value();
}
