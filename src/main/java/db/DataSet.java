package db;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import common.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;

/**
 * A set of data. Usually the result from a query, but can also be from the cache. Keeps track of the resulttset's rows ({@code List<String[]>}) and a pointer
 * pointing the current row. {@link #getString(String)}, {@link #getInt(String)} and their typed cousins retrieves the cell from the current row for the named column.
 * {@link #next()} increments the pointer. {@link #reset()} resets the pointer.
 *
 */
public class DataSet implements Serializable {
    private static final long serialVersionUID = -1640453115486168850L;

    private static Gson gson = new Gson();

    private static class HashCache {
        public String column;
        public Map<String, List<String[]>> rows;

        public HashCache(String column) {
            this.column = column;
            rows = new HashMap<String, List<String[]>>();
        }

        public List<String[]> get(String value) {
            if (Util.equals(value, QueryFilter.ALL + "")) {
                // Return rows from all values
                List<String[]> allRows = new ArrayList<String[]>();
                for (List<String[]> _rows : rows.values())
                    allRows.addAll(_rows);
                return allRows;
            } else {
                if (!rows.containsKey(value))
                    rows.put(value, new ArrayList<String[]>());
                return rows.get(value);
            }
        }

        public Set<String> keySet() {
            return rows.keySet();
        }
    }

    // Name of of columns (fields)
    private String columns[];

    // Wrappers for accessing the rows and current row of the dataset
    private List<String[]> rows;
    private boolean cached;
    private long duration;

    // The number of currently filtered rows
    private transient int size;

    // The current row
    private transient String[] current;

    // Reference to current pos in set
    private transient ListIterator<String[]> rowIterator;

    // Caching hashes for faster filtering
    private transient Map<String, HashCache> hashes = new HashMap<String, HashCache>();

    /**
     * Creates a DataSet from a java.sql.ResultSet.
     * 
     * @param rs
     *            ResultSet
     * @param duration
     *            How long did the query take (used in performance logs)
     */
    public DataSet(ResultSet rs, long duration) {

        rows = new ArrayList<String[]>();
        try {

            int cc = rs.getMetaData().getColumnCount();
            columns = new String[cc];

            final Set<String> tmp = new HashSet<String>();

            for (int i = 0; i < cc; i++) {
                columns[i] = rs.getMetaData().getColumnName(i + 1).toLowerCase();
                if (tmp.contains(columns[i])) {
                }
                tmp.add(columns[i]);
            }

            while (rs.next()) {
                String row[] = new String[cc];
                for (int i = 0; i < cc; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }

            rs.close();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        this.duration = duration;

        reset();
    }

    private DataSet() {

    }

    /**
     * Get number of rows in dataset with filters (if any) applied
     * 
     * @return int
     */
    public int getSize() {
        return size;
    }

    /**
     * Get number of rows in dataset without filters applied
     * 
     * @return int
     */
    public int getRowCount() {
        return rows.size();
    }

    /*
     * Check if there are any rows on the dataset
     */
    public boolean isEmpty() {
        return size == 0;
    }

    public DataSet copy() {
        DataSet ds = new DataSet();
        ds.rows = rows;
        ds.columns = columns;
        ds.hashes = hashes;
        ds.duration = duration;

        ds.rowIterator = rows.listIterator(rowIterator.nextIndex());
        ds.current = current;
        ds.size = rows.size();
        ds.cached = true;

        return ds;
    }

    /**
     * Get current row in dataset
     * 
     * @return String[] columns
     */
    public String[] getCurrentRow() {
        return current;
    }

    /**
     * Reset the current pos of the dataset to start
     */
    public void reset() {
        rowIterator = rows.listIterator();
        size = rows.size();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        hashes = new HashMap<String, HashCache>();
        reset();
    }

    /**
     * Get the string value of a field (integers, longs etc are given back as strings) from the current row.
     * 
     * @param column
     *            Name of the column
     * @return The value of the row, null if there is no such column
     */
    public String getString(String column) {
        int index = indexOfColumn(column);
        if (index < 0) {
            return null;
        } else {
            return current[index];
        }
    }

    /**
     * Get the string value of the first field (integers, longs etc are given back as strings) from the current row.
     * 
     * @return The value of the first column of the row
     */
    public String getString() {
        return current[0];
    }

    /**
     * Moves the dataset cursor to the next row, returns false when no more rows. Like resultset.
     * 
     * @return boolean True if there are more records
     */
    public boolean next() {
        if (rowIterator.hasNext()) {
            current = rowIterator.next();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Filters the rows using a hash table for each specified column
     * 
     * @param filters
     *            Columns to filter using
     * @return false if filtering was cut short because no rows were left
     */
    public boolean filter(QueryFilter... filters) {
        return filter(Arrays.asList(filters));
    }

    /**
     * Filters the rows using a hash table for each specified column
     * 
     * @param filters
     *            Columns to filter using but supply them as list
     * @return false if filtering was cut short because no rows were left
     */
    @SuppressWarnings("unchecked")
    public boolean filter(List<QueryFilter> filters) {
        if (filters.isEmpty()) {
            reset();
            return !rows.isEmpty();
        }

        synchronized (hashes) {
            List<QueryFilter> positive = new ArrayList<QueryFilter>();
            List<QueryFilter> negative = new ArrayList<QueryFilter>();

            for (QueryFilter filter : filters) {
                hashCacheOn(filter.getColumn());
                if (filter.isNegation()) {
                    negative.add(filter);
                } else {
                    positive.add(filter);
                }
            }

            List<String[]> strings = null;

            if (positive.isEmpty()) {
                strings = new ArrayList<String[]>(rows);
            } else {
                if (positive.size() == 1 && negative.isEmpty()) {
                    // Only one postive filter and no negative, use only
                    // that to populate
                    QueryFilter filter = positive.remove(0);
                    strings = hashes.get(filter.getColumn()).get(filter.getValue());
                } else {
                    // Use one first positive filter to base the results on
                    QueryFilter filter = positive.remove(0);
                    strings = new ArrayList<String[]>(hashes.get(filter.getColumn()).get(filter.getValue()));
                }

                // Filter results further with more positive filters
                for (QueryFilter filter : positive) {
                    strings.retainAll(hashes.get(filter.getColumn()).get(filter.getValue()));
                    if (strings.isEmpty()) {
                        size = strings.size();
                        rowIterator = strings.listIterator();
                        return false;
                    }
                }
            }

            // Finally, remove any negative filters from the result
            for (QueryFilter filter : negative) {
                strings.removeAll(hashes.get(filter.getColumn()).get(filter.getValue()));
                if (strings.isEmpty()) {
                    size = strings.size();
                    rowIterator = strings.listIterator();
                    return false;
                }
            }

            rowIterator = strings.listIterator();
            size = strings.size();

            return true;
        }
    }

    /**
     * Get keys for a previous filtered column.
     */
    public Set<String> getFilterKeys(String column) {
        if (hashes.containsKey(column)) {
            // Has this been filtered already?
            return hashes.get(column).keySet();
        } else {
            return new HashSet<String>();
        }
    }

    /**
     * Similar to {@link #DataSet(ResultSet, long)} but, instead of constructing the dataset when filtering, an intermediate hashtable is created for each value in the column
     * filtered on.
     * 
     * @param column
     *            Column for which to hash
     */
    public void hashCacheOn(String column) {
        if (!hashes.containsKey(column)) {
            int i = indexOfColumn(column);

            HashCache hc = new HashCache(column);
            hashes.put(column, hc);

            for (String[] row : rows) {
                hc.get(row[i]).add(row);
            }
        }
    }

    /**
     * Gets index/position of a column, used to access the row arrays
     * 
     * @param column
     *            Name of the column
     * @return Index of the column (Position)
     */
    public int indexOfColumn(String column) {
        for (int i = 0; i < columns.length; i++) {
            if (column.equalsIgnoreCase(columns[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Helper to get all rows as Maps
     * 
     * @return List<Map<String, String>> with all rows
     */
    public List<Map<String, String>> pull() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        while (next()) {
            list.add(currentRowAsMap());
        }
        return list;
    }

    public Map<String, String> currentRowAsMap() {
        Map<String, String> map = new HashMap<String, String>();
        String row[] = getCurrentRow();
        for (int i = 0; i < columns.length; i++) {
            map.put(columns[i], row[i]);
        }
        return map;
    }

    /**
     * Convenience method, equivalent to toInt(getString())
     * 
     * @return Value of current column as int
     */
    public int getInt() {
        return Util.toInt(getString());
    }

    /**
     * Convenience method, equivalent to toInt(getString(column))
     * 
     * @param column
     *            Current column as int
     * @return Value
     */
    public int getInt(String column) {
        return Util.toInt(getString(column));
    }

    /**
     * Convenience method, equivalent to Integer(getString())
     * 
     * @return Value of current column as Integer (null if NULL)
     */
    public Integer getInteger() {
        if (isNull()) {
            return null;
        } else {
            return getInt();
        }
    }

    /**
     * Convenience method, equivalent to Integer(getString(column))
     * 
     * @param column
     *            Current column as int
     * @return Value
     */
    public Integer getInteger(String column) {
        if (isNull(column)) {
            return null;
        } else {
            return getInt(column);
        }
    }

    public int[] getIntArray() {
        return Util.psql_toIntArray(getString());
    }

    public int[] getIntArray(String column) {
        String value = getString(column);
        if (value == null) {
            return null;
        }
        return Util.psql_toIntArray(value);
    }

    public List<Integer> getIntList(String column) {
        String value = getString(column);
        if (value == null) {
            return null;
        }
        return Util.psql_toIntList(value);
    }

    public List<String> getTextArray(String column) {
        String value = getString(column);
        if (value == null) {
            return null;
        }
        List<String> strings = Arrays.asList(Util.psql_toStringArray(value));

        // If strings are surrounded by "'", remove them
        strings = Util.filterList(strings, new Util.Converter<String, String>() {
            @Override
            public String convert(String s) {
                if (s.matches("^'.*'$")) {
                    return s.substring(1, s.length() - 1);
                } else {
                    return s;
                }
            }
        });

        return strings;
    }

    public Map<String, String> getHstoreValues(String column) {
        return new HStore(getString(column)).asMap();
    }

    /**
     * Convenience method, equivalent to toLong(getString())
     * 
     * @return Value of current column as long
     */
    public long getLong() {
        return Util.toLong(getString());
    }

    /**
     * Convenience method, equivalent to Long(getString())
     * 
     * @return Value of current column as Long (null if NULL)
     */
    public Long getLongObject() {
        if (isNull()) {
            return null;
        } else {
            return getLong();
        }
    }

    /**
     * Convenience method, equivalent to toLong(getString(column))
     * 
     * @param column
     *            Current column as long
     * @return Value
     */
    public long getLong(String column) {
        return Util.toLong(getString(column));
    }

    /**
     * Convenience method, equivalent to Long(getString(column))
     * 
     * @param column
     *            Current column as Long (null if NULL)
     * @return Value
     */
    public Long getLongObject(String column) {
        if (isNull(column)) {
            return null;
        } else {
            return getLong(column);
        }
    }

    /**
     * Convenience method, equivalent to toDouble(getString())
     * 
     * @return Value of current column as double
     */
    public double getDouble() {
        return Util.toDouble(getString());
    }

    /**
     * Convenience method, equivalent to toDouble(getString(column))
     * 
     * @param column
     *            Current column as double
     * @return Value
     */
    public double getDouble(String column) {
        return Util.toDouble(getString(column));
    }

    /**
     * Remember "boolean" in postgres is a string
     * 
     * @return true if "true"
     */
    public boolean isTrue() {
        return Util.toBoolean(getString());
    }

    /**
     * Remember "boolean" in postgres is a string
     * 
     * @return true if "true"
     */
    public boolean isTrue(String column) {
        return Util.toBoolean(getString(column));
    }

    public Boolean isTrueObject() {
        return Util.toBooleanObject(getString());
    }

    public Boolean isTrueObject(String column) {
        return Util.toBooleanObject(getString(column));
    }

    public boolean isNull() {
        // What if someone wants to connect a string with the value null??
        return getString() == null;
    }

    public boolean isNull(String column) {
        // What if someone wants to connect a string with the value null??
        return getString(column) == null;
    }

    public String[] getColumns() {
        return columns;
    }

    public <T extends Enum<?>> T getEnum(String column, T def) {
        return Util.toEnum(getString(column), def);
    }

    public <E extends Enum> E getEnumStrict(String string, Class<E> cl) {
        return Util.toEnumStrict(getString(string), cl);
    }

    public <T> T deserializeJson(String column, T def, Type typeToken) {
        try {
            T result = gson.fromJson(getString(column), typeToken);
            return (result == null ? def : result);
        } catch (JsonSyntaxException e) {
            return def;
        } catch (JsonParseException e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T getEntity() {
        return (T) EntityFactory.create(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getObject() {
        return (T) Util.toObject(getString());
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getObject(String column) {
        return (T) Util.toObject(getString(column));
    }

    public boolean isFromCache() {
        return cached;
    }

    public boolean hasColumn(String string) {
        for (String column : columns)
            if (string.equals(column))
                return true;
        return false;
    }

    public long getDuration() {
        return duration;
    }
}
