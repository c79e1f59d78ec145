/*
 * Character and value tests used by the parser to classify variable letters and by GroupExpr to
 * read inflection counts.
 */
package common.formatastic;

public class FormatasticUtil {
    /**
     * Any non-letter counts, including spaces, digits, punctuation and the char 0 that State
     * returns past the edges.
     */
    public static boolean isVarDelimiter(char c) {
        return !Character.isLetter(c);
    }

    public static boolean isVar(char c) {
        return c == 'X' || c == 'Y' || c == 'Z' || c == 'W';
    }

    /**
     * Strips commas, dots and spaces before parsing, so "1,000" counts as numeric. A null or
     * unparsable value returns false instead of throwing.
     */
    public static boolean isNumeric(Object o) {
        try {
            if (o instanceof Integer)
                return true;

            Integer.parseInt(o.toString().replace(",", "").replace(".", "").replace(" ", ""));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same stripping as isNumeric, so "1,000" gives 1000. Any failure is rethrown wrapped
     * in a RuntimeException.
     */
    public static int parseInt(Object o) {
        try {
            if (o instanceof Integer)
                return (Integer)o;
            int i = Integer.parseInt(o.toString().replace(",", "").replace(".", "").replace(" ", ""));
            return i;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
