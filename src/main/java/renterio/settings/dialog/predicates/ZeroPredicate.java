/*
 * True for a Number whose intValue is zero. Because intValue truncates, 0.5 also counts as zero;
 * any value that is not a Number gives false.
 */
package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

public class ZeroPredicate implements Predicate<Object> {

    @Override
    public boolean apply(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue() == 0;
        }
        return false;
    }

}
