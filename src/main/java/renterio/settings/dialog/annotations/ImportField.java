/*
 * Runtime annotation naming a column; storeKey defaults to an empty string and require to false.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ImportField {
    public String column();
    public String storeKey() default "";
    boolean require() default false;
}
