/*
 * Runtime marker that makes Task.canRunLocally and Task.shouldRunLocally both return true.
 */
package common.task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AlwaysLocal {
}
