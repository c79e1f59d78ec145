/*
 * Accepts a value only if it is a String in which some whitespace character has at least one other
 * character on each side, so "Ann Lee" passes while "Ann" and "Ann " fail.
 */
package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

public class FullNamePredicate implements Predicate<Object> {

    @Override
    public boolean apply(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            return str.matches(".+\\s.+");
        }
        return false;
    }

}
