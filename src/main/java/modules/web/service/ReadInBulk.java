/*
 * Marker annotation with no members, kept so reflection can detect it.
 */
package modules.web.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReadInBulk {

}
