package db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for prepared query methods.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Prepare {}
