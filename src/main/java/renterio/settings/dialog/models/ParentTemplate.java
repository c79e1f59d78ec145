/*
 * Declares ParentTemplate, a member-less marker annotation retained at runtime.
 */
package renterio.settings.dialog.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParentTemplate {
	
}
