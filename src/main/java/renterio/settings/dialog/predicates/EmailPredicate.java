package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

import common.Util;

/**
 * A predicate checking for a valid e-mail address
 */
public class EmailPredicate implements Predicate<Object> {

    @Override
    public boolean apply(Object value) {
        return value != null && Util.isEmail(value.toString().trim());
    }

}
