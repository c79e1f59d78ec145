/*
 * True only for a Boolean true; null, false and every non-Boolean value give false.
 */
package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

public class IsTruePredicate implements Predicate<Object> {

    @Override
    public boolean apply(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

}
