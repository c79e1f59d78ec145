package modules.web.core.rest.providers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a class: the REST path of its objects, with {field} placeholders filled from the object's
 * fields. A value starting with "/" is absolute; any other value is relative to the path of the
 * object holding it, and an empty value takes that path over.
 * On a String field: the field is filled with the object's path, extended by the value.
 * @see Externalizer
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface ExternalPath {
	public String value() default "";
}
