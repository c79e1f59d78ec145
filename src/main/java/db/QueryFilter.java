/*
 * Holds one instantiated row filter, a column, a value and a negation flag, as produced from
 * Query's filter templates and passed to DataSet.filter.
 */
package db;

public class QueryFilter {

    public static final Object ALL = 19497989596959497L;
    private String column;
    private String value;
    private boolean negation;

    public QueryFilter(String column, String value, boolean negation) {
        // Column names are lower-cased, so a filter column compares the same whatever case the
        // annotation used.
        this.column = column.toLowerCase();
        this.value = value;
        this.negation = negation;
    }

    public QueryFilter(String column, String value) {
        this(column, value, false);
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }

    public boolean isNegation() {
        return negation;
    }

    @Override
    public String toString() {
        return negation
                ? column + "!=" + value
                : column + "=" + value;
    }
}
