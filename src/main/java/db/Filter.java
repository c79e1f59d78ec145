package db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
/**
 * Annotation for prepared query methods. Defines which parameters to use as query filters.
 *
 */
public @interface Filter {
	/**
	 * Names of the parameters to be used as query filters.
	 * @return string/string array of parameter names
	 */
	public String[] value() default {};
}
