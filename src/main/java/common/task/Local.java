/*
 * Runtime marker that makes Task.canRunLocally return true for the task class.
 */
package common.task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Local {
}
