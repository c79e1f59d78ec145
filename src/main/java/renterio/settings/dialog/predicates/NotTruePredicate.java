/*
 * True only for a Boolean false; null and non-Boolean values also give false, so this is not the
 * negation of IsTruePredicate.
 */
package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

public class NotTruePredicate implements Predicate<Object> {

    @Override
    public boolean apply(Object value) {
        if (value instanceof Boolean) {
            return !((Boolean) value);
        }
        return false;
    }

}
