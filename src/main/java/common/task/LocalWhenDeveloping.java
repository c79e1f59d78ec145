/*
 * Marks tasks that Task.shouldRunLocally runs locally only in a developer context.
 */
package common.task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LocalWhenDeveloping {
}
