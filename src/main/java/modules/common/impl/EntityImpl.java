/*
 * Base class for database-backed entities that are known by an int id and saved through stored SQL
 * functions run by Query objects. Most write paths put a column name and value into one of the
 * update queries. Before the query runs, they pass it the runtime class's cache annotations from
 * EntityFactory and the cache keys from getChangeCacheKey. The easySet methods sit on top of
 * these: they find the field with the column's name by reflection and return false when the value
 * is unchanged. Otherwise they assign the field and write the column into the table named by the
 * EntityTable annotation of the class that declares the field. Equality and hashing use only the
 * id, and the three cache-key hooks return null until a subclass overrides them.
 */
package modules.common.impl;

import com.google.gson.Gson;

import common.FieldObject;
import common.Util;
import common.cache.CacheKey;
import common.cache.NoCup;
import common.cache.NoTaint;
import common.cache.Taint;

import db.DataSet;
import db.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Setting;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@EntityTable("public.entities")
public abstract class EntityImpl implements Entity {
    /**
     * One shared Gson instance turns non-primitive values into JSON text for setMultiple and
     * setJson.
     */
    private static Gson gson = new Gson();

    /**
     * Null-safe id lookup: a null entity yields 0, the same value easySet(Entity) stores in a
     * primitive column when no entity is given.
     */
    public static int id(Entity e) {
        return e == null ? 0 : e.getId();
    }

    private static final long serialVersionUID = -4798854706842183661L;

    @Taint
    private static final Query removeQ = new Query(EntityImpl.class, 1, "SELECT public.delete_entities(0,%d)\n");
    /**
     * The set methods pass the entity itself as the last argument, filling the %d slot of these
     * update queries.
     */
    @Taint
    private static final Query setValue = new Query(EntityImpl.class, 2,
            "SELECT public.update_entities(0,'%s','%s','%s',%d)\n");
    @Taint
    private static final Query setStringValue = new Query(EntityImpl.class, 3,
            "SELECT public.update_entities(0,'%s','%s',quote_literal('%s'),%d)\n");
    /**
     * Used for every SQL NULL write: null values, empty collections and easySetNull.
     */
    @Taint
    private static final Query setNullValue = new Query(EntityImpl.class, 4,
            "SELECT public.update_entities(0,'%s','%s',NULL,%d)\n");

    private static final Query getSettings = new Query(EntityImpl.class, 5,
            "SELECT * FROM settings WHERE entityId = %d");

    /**
     * Writes several columns of one row in a single update_entities_array call. Each value is
     * first turned into SQL text: null becomes NULL, a String is dollar-quoted, a Number uses its
     * toString, a Boolean becomes 1 or 0, and anything else is written as Gson JSON without
     * quoting. Example: the values null, "x", 5 and true give NULL, $$x$$, 5 and 1.
     */
    public static void setMultiple(String table, Entity e, String[] columns, Object[] values) {
        List<String> valuesStrings = new ArrayList<>();
        for (Object o : values) {
            if (o == null) {
                valuesStrings.add("NULL");
            } else if (o instanceof String) {
                valuesStrings.add(dollarQuote((String) o));
            } else if (o instanceof Number) {
                valuesStrings.add("" + o);
            } else if (o instanceof Boolean) {
                valuesStrings.add("" + ((Boolean) o ? 1 : 0));
            } else {
                valuesStrings.add(gson.toJson(o));
            }
        }

        // The entity must be an EntityImpl; any other Entity, such as a GhostEntity, makes this
        // cast throw ClassCastException.
        EntityImpl ei = (EntityImpl) e;

        // Cache keys are asked for all the given columns at once, so a subclass sees the whole
        // column set in one getChangeCacheKey call.
        query_set_multiple.overrideAnnotation(ei.getTaint())
                .overrideAnnotation(ei.getNoCupped())
                .overrideAnnotation(ei.getNoTaint())
                .overrideCacheKey(ei.getChangeCacheKey(columns))
                .runQuery(table, columns, valuesStrings, e.getId());
    }

    private static final Query query_set_multiple = new Query(EntityImpl.class, 6,
            "SELECT public.update_entities_array(0, '%s', ARRAY[%s], ARRAY[%s], %d);");

    /**
     * Dollar-quotes s with $$, or with a $qN$ tag where s itself would end the $$ quote early.
     */
    private static String dollarQuote(String s) {
        String tag = "$$";
        // The loop stops once the tag occurs in s + tag only at the appended end. At that point
        // the tag neither appears inside s nor is formed by the last characters of s joining it.
        // Example: for "a$$b", the text "a$$b$$" first holds $$ at index 1, not 4, so the tag
        // becomes $q0$, which first appears at 4, giving $q0$a$$b$q0$. For "x$", $$ is found at 1
        // instead of 2, so $q0$ is used as well.
        for (int i = 0; (s + tag).indexOf(tag) != s.length(); i++) {
            tag = "$q" + i + "$";
        }
        return tag + s + tag;
    }

    /**
     * Deletes by id alone, passing no class annotations or cache keys to the query, unlike
     * remove().
     */
    public static void removeEntity(int id) {
        removeQ.runQuery(id);
    }

    /**
     * equals, hashCode and toString all derive from this, so it must not change while the entity
     * sits in a hash-based collection.
     */
    protected int id;

    /**
     * Reads only the id column; subclasses read their own columns from the same DataSet after
     * calling this.
     */
    public EntityImpl(DataSet rs) {
        id = rs.getInt("id");
    }

    protected EntityImpl(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Matches on id alone, so entities of different classes, or a GhostEntity, with the same id
     * compare equal.
     */
    @Override
    public boolean equals(Entity e) {
        if (e == null) {
            return false;
        }
        return getId() == e.getId();
    }

    @Override
    public Setting getSetting(String name) {
        return new EntitySettingImpl(this, name);
    }

    @Override
    public Setting getSetting(Enum e) {
        return getSetting(e.toString());
    }

    /**
     * Runs one query for all settings rows of this entity and wraps each row's name in an
     * EntitySettingImpl. The map holds no values; each one is read by its own query when asked
     * for. Rows sharing a name collapse to one entry.
     */
    public Map<String, Setting> getSettings() {
        DataSet ds = getSettings.runQuery(this);
        Map<String, Setting> map = new HashMap<>();
        while (ds.next()) {
            map.put(ds.getString("name"), new EntitySettingImpl(this, ds.getString("name")));
        }
        return map;
    }

    /**
     * Unlike removeEntity, this passes the class's Taint and NoCup values and getRemoveCacheKey to
     * the delete query.
     */
    @Override
    public void remove() {
        removeQ.overrideAnnotation(getTaint())
                .overrideAnnotation(getNoCupped())
                .overrideCacheKey(getRemoveCacheKey())
                .runQuery(id);
    }

    /**
     * Final, so every subclass prints as its bare id, e.g. "42".
     */
    @Override
    public final String toString() {
        return "" + id;
    }

    /**
     * Any Entity with the same id is equal, including a GhostEntity; since hashCode returns the
     * id, equal objects always share a hash.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Entity)) {
            return false;
        }
        return ((Entity) object).getId() == id;
    }

    /**
     * Null-safe comparison: two nulls are equal, null and non-null are not, and otherwise the
     * first entity's equals(Entity) decides.
     */
    public static boolean equals(Entity e1, Entity e2) {
        if (e1 != null) {
            return e1.equals(e2);
        } else {
            return e2 == null;
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * These getters look up cache annotations by runtime class, so a subclass's annotations apply
     * even though the calls run in this base class.
     */
    public Taint getTaint() {
        return EntityFactory.getTaint(getClass());
    }

    public NoTaint getNoTaint() {
        return EntityFactory.getNoTaint(getClass());
    }

    public NoCup getNoCupped() {
        return EntityFactory.getNoCupped(getClass());
    }

    /**
     * Writes one text column: null becomes SQL NULL, and any other value goes through
     * quote_literal inside the stored call, with cache keys from getChangeCacheKey for this one
     * column.
     */
    protected void set(String table, String column, String value) {
        if (value == null) {
            setNullValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideAnnotation(getNoTaint())
                    .overrideCacheKey((getChangeCacheKey(column)))
                    .runQuery(table, column, this);
        }
        else {
            setStringValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideAnnotation(getNoTaint())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, value, this);
        }
    }

    /**
     * Variant for callers that give their own cache keys; only those keys are passed to the query,
     * no class annotations.
     */
    protected void set(String table, String column, String value, CacheKey... keys) {
        if (value == null) {
            setNullValue.overrideCacheKey(keys)
                    .runQuery(table, column, this);
        }
        else {
            setStringValue.overrideCacheKey(keys)
                    .runQuery(table, column, value, this);
        }
    }

    /**
     * Booleans are stored as 1 or 0 through the generic update query.
     */
    protected void set(String table, String column, boolean value) {
        setValue.overrideAnnotation(getTaint())
                .overrideAnnotation(getNoCupped())
                .overrideCacheKey(getChangeCacheKey(column))
                .runQuery(table, column, (value ? 1 : 0), this);
    }

    /**
     * Nullable form: null writes SQL NULL, and any other value is unboxed and handed to the
     * boolean overload.
     */
    protected void setBoolean(String table, String column, Boolean value) {
        if (value == null) {
            setNullValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, this);
        } else {
            set(table, column, (boolean) value);
        }
    }

    /**
     * A non-empty collection is sent as a brace-wrapped text literal built by Util.toSafeObject,
     * while an empty one is stored as NULL. The collection itself must not be null, since isEmpty
     * is called on it first.
     */
    protected void set(String table, String column, Collection<?> collection) {
        if (!collection.isEmpty()) {
            setStringValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, "{" + Util.toSafeObject(collection) + "}", this);
        }
        else {
            setNullValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, this);
        }

    }

    /**
     * The Integer goes straight into the query as the value argument; unlike setInteger there is
     * no null branch.
     */
    protected void set(String table, String column, Integer value) {
        setValue.overrideAnnotation(getTaint())
                .overrideAnnotation(getNoCupped())
                .overrideCacheKey(getChangeCacheKey(column))
                .runQuery(table, column, value, this);
    }

    /**
     * Used by easySet(Integer): null writes SQL NULL, and otherwise the number is passed wrapped
     * in single quotes.
     */
    protected void setInteger(String table, String column, Integer value) {
        if (value == null) {
            setNullValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, this);
        } else {
            setValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, "'" + value + "'", this);
        }
    }

    protected void set(String table, String column, long value) {
        setValue.overrideAnnotation(getTaint())
                .overrideAnnotation(getNoCupped())
                .overrideCacheKey(getChangeCacheKey(column))
                .runQuery(table, column, value, this);
    }

    /**
     * Used by easySet(Long): null writes SQL NULL, and otherwise the number is passed wrapped in
     * single quotes.
     */
    protected void setLong(String table, String column, Long value) {
        if (value == null) {
            setNullValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, this);
        } else {
            setValue.overrideAnnotation(getTaint())
                    .overrideAnnotation(getNoCupped())
                    .overrideCacheKey(getChangeCacheKey(column))
                    .runQuery(table, column, "'" + value + "'", this);
        }
    }

    /**
     * Like the other caller-keyed variant, this passes only the given cache keys and no class
     * annotations.
     */
    protected void set(String table, String column, long value, CacheKey... cacheKey) {
        setValue.overrideCacheKey(cacheKey)
                .runQuery(table, column, value, this);
    }

    protected void set(String table, String column, double value) {
        setValue.overrideAnnotation(getTaint())
                .overrideAnnotation(getNoCupped())
                .overrideCacheKey(getChangeCacheKey(column))
                .runQuery(table, column, value, this);
    }

    /**
     * The object is turned into Gson JSON text and stored through the String overload. A null
     * object becomes the text "null", so the column receives that string rather than SQL NULL.
     */
    protected void setJson(String table, String column, Object o) {
        set(table, column, gson.toJson(o));
    }

    /**
     * When changing the given fields, what taints would your entity then need to worry about?
     * 
     * @return the cache keys to taint, null by default
     */
    public CacheKey[] getChangeCacheKey(String... column) {
        // Every set overload without explicit keys calls this with the column being written, and
        // setMultiple calls it with all its columns; subclasses override it to name what must be
        // invalidated.
        return null;
    }

    /**
     * What cache keys need taints when an entity is created with the given parameters?
     * 
     * @param parameters
     *            the creation parameters
     * @return a list of taints that should be tainted upon a new entity being created, null by default
     */
    public static CacheKey[] getCreateCacheKey(List<?> parameters) {
        return null;
    }

    /**
     * What cache keys need taints when this entity is removed?
     * 
     * @return a list of taints that should be tainted upon a entity being removed, null by default
     */
    public CacheKey[] getRemoveCacheKey() {
        return null;
    }

    /**
     * Stores the id of the given entity (or 0 / NULL) in the field and column of the given name.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, Entity entity) {
        // The field is found by the column name, so field and column must share a name.
        Field f = FieldObject.getFieldByName(getClass(), column);
        // A primitive int field cannot hold null, so a null entity is stored as id 0. A boxed
        // field gets null instead, which setInteger writes as SQL NULL.
        if (f.getType().isPrimitive()) {
            int newId = entity == null ? 0 : entity.getId();
            return easySet(column, newId);
        }
        else {
            Integer newId = entity == null ? null : entity.getId();
            return easySet(column, newId);
        }
    }

    /**
     * Clears without comparing: it always writes and returns true. A primitive field is set to 0
     * through setInt while its column still gets SQL NULL.
     */
    protected boolean easySetNull(String column) {
        Field f = FieldObject.getFieldByName(getClass(), column);
        // The table comes from the EntityTable annotation of the class that declares the field, so
        // inherited fields write into the parent's table; a declaring class without the annotation
        // causes a NullPointerException here.
        String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
        try {
            if (f.getType().isPrimitive()) {
                f.setInt(this, 0);
            } else {
                f.set(this, null);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        set(table, column, (String) null);
        return true;
    }

    /**
     * Stores the int in the field and column of the given name.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, int value) {
        // Boxes the value and reuses the Integer overload, so the compare-then-write steps live in
        // one place.
        return easySet(column, (Integer) value);
    }

    /**
     * Stores the int in the field and column of the given name. Nullable version.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, Integer value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            // Field.get boxes a primitive int, so this cast works for both int and Integer fields.
            Integer currentValue = (Integer) f.get(this);
            // ObjectUtils.equals is null-safe: null and null count as unchanged, while null and 0
            // count as changed.
            if (ObjectUtils.equals(currentValue, value)) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            setInteger(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the boolean in the field and column of the given name. Nullable version.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, Boolean value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            Boolean currentValue = (Boolean) f.get(this);
            if (ObjectUtils.equals(currentValue, value)) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            setBoolean(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the long in the field and column of the given name.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, long value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            Long currentValue = (Long) f.get(this);
            // The field may be a boxed Long still holding null, and that case always writes;
            // otherwise the boxed value is unboxed and compared numerically.
            if (currentValue != null && currentValue == value) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            set(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected boolean easySet(String column, Long value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            Long currentValue = (Long) f.get(this);
            // Null-safe comparison; a null new value reaches setLong and becomes SQL NULL.
            if (ObjectUtils.equals(currentValue, value)) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            setLong(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the double in the field and column of the given name.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, double value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            // Unboxing needs a non-null field: a Double field holding null throws
            // NullPointerException here.
            double currentValue = (Double) f.get(this);
            // With ==, NaN never equals itself, so setting NaN always writes, while 0.0 and -0.0
            // count as equal and skip the write.
            if (currentValue == value) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            set(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the boolean in the field and column of the given name.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, boolean value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            // Same unboxing rule: a Boolean field holding null throws here.
            boolean currentValue = (Boolean) f.get(this);
            if (currentValue == value) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            set(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the string in the field and column of the given name.
     * 
     * @return true if the DB was changed
     */
    protected boolean easySet(String column, String value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            String currentValue = (String) f.get(this);
            // StringUtils.equals treats two nulls as equal; a null new value reaches set(String)
            // and becomes SQL NULL.
            if (StringUtils.equals(currentValue, value)) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            set(table, column, value);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * JSON variant that returns nothing; its reflection errors are printed, not thrown.
     */
    protected void easySetJson(String column, Object value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            Object currentValue = f.get(this);
            // Change detection relies on the value's equals(). For a type without its own equals,
            // only the same instance counts as unchanged, so an equal but new object is written
            // again.
            if (ObjectUtils.equals(currentValue, value)) {
                return;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            setJson(table, column, value);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enums are stored by name(), and null is stored as SQL NULL; for enums ObjectUtils.equals
     * amounts to an identity check.
     */
    protected boolean easySet(String column, Enum value) {
        try {
            Field f = FieldObject.getFieldByName(getClass(), column);
            Enum currentValue = (Enum) f.get(this);
            if (ObjectUtils.equals(currentValue, value)) {
                return false;
            }
            f.set(this, value);
            String table = f.getDeclaringClass().getAnnotation(EntityTable.class).value();
            set(table, column, value == null ? null : value.name());
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
