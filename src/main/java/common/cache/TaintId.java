/*
 * Runtime annotation that carries integer taint ids and defaults to none.
 */
package common.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TaintId {
	int[] value() default {};
}
