/*
 * Tags a model class with its ApiTypes value; RUNTIME retention lets getAnnotation read it.
 */
package modules.web.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiMessageType {

    public ApiTypes value();

}
