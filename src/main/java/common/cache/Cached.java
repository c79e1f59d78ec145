/*
 * Annotation kept at runtime that lists taints; the default is the general taint.
 */
package common.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Cached {
	Taints[] value() default Taints.general;
}
