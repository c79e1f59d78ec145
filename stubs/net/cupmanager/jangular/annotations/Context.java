/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a controller or directive field: filled, by type, from the @Provides fields of the
 * enclosing scopes and of the EvaluationContext.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Context {
}
