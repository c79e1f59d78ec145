/*
 * Marker annotation with no members, retained at runtime for reflection.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClearAll { }
