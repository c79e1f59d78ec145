package common.task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Replaces Task.TIMEOUT (100000) with value, which defaults to 1000000.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LongRunning {

	/**
	 * @return the timeout value used by {@link Task#getTimeout()}
	 */
	long value() default 1000000L;

}
