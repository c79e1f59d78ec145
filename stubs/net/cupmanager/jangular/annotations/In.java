/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a directive scope field: set from the regex group of the same name. A literal group is
 * taken as it stands; otherwise a String field gets the group as text with {{ }} and {= }
 * filled in, and any other field gets the group evaluated as an expression.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface In {
	boolean literal() default false;
}
