/*
 * Runtime annotation picking DISABLE or HIDE from its nested enum; the value has no default, so
 * one must be chosen.
 */
package renterio.settings.dialog.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EmptySelectionStrategy {
    public EmptySelectionStrategies value();
    public enum EmptySelectionStrategies {
        DISABLE, HIDE;
    }
}
