/*
 * Runtime annotation listing names; when unset it holds the single entry "name".
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Search {
    public String[] value() default "name";
}
