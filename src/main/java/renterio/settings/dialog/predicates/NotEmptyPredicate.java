/*
 * Tests whether a value has content. Maps and collections must be non-empty, and their elements,
 * joined with no separator by Util.join, must form a non-empty string. Any other value must be
 * non-null with non-blank text.
 */
package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

import common.Util;

import java.util.Collection;
import java.util.Map;

/**
 * A predicate checking for a non-null, non-empty value of an arbitrary class
 */
public class NotEmptyPredicate implements Predicate<Object> {

    @Override
    public boolean apply(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map) value;

            return !map.isEmpty() && !Util.join(map.values(), "").isEmpty();
        }
        if (value instanceof Collection) {
            Collection<?> collection = (Collection) value;

            return !collection.isEmpty() && !Util.join(collection, "").isEmpty();
        }
        // Only this branch trims, so a String of spaces fails here.
        return value != null && !value.toString().trim().isEmpty();
    }

}
