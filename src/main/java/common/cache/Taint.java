/*
 * Runtime annotation that carries cache taints and defaults to general.
 */
package common.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Taint {
	Taints[] value() default Taints.general;
}
