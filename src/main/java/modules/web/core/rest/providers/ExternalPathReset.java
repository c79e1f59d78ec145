package modules.web.core.rest.providers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field holding objects (or a list of them): their paths start from the root instead of the
 * path of the object holding the field.
 * @see Externalizer
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExternalPathReset {
}
