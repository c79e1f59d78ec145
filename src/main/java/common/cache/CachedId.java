/*
 * Annotation kept at runtime that holds ids; the default is an empty array.
 */
package common.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CachedId {
	int[] value() default {};
}
