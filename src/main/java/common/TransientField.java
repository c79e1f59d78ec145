package common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation kept at runtime so reflection can find it; without a target restriction, it
 * can be placed on any declaration.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TransientField {
}
