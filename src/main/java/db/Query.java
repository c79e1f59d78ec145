/*
 * Wraps one SQL string, held in a static field of its declaring class, with an id built from that
 * class and an index, and reads that field's annotations to decide how the query is cached,
 * filtered and timed. Callers pass positional arguments to runQuery. Arguments for filter
 * placeholders are taken from the front, the rest become QueryParameters sent through
 * Database.me(), and the filters are then applied to the returned DataSet. The typed getters build
 * on runQuery and read the first row only. Annotations are found lazily by reflection, so the
 * static field must already hold this query before any annotation-dependent method runs.
 */
package db;

import com.google.common.base.Function;

import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.task.LongRunning;

import db.q.NoSync;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.iface.Entity;

/**
 * Repräsentation an SQL query with all metadata and placeholders
 */
public class Query implements Serializable {

    private static final long serialVersionUID = 7249475316325846203L;

    /**
     * Every id built by the public constructor is recorded here, so a second Query with the same
     * location and index fails in checkQueryIndex; the set is static and never cleared, and the
     * private constructor does not touch it.
     */
    private static final HashSet<String> usedValues = new HashSet<>();

    /**
     * Splits a filter such as "status != 'open'" into column (group 1), an optional "!" (group 2)
     * and a value (group 3); the value is either a literal without % or exactly one of %d, %tQ or
     * %s, with surrounding quotes and blanks dropped, e.g. "id=%d" gives column id, no negation,
     * value %d.
     */
    private static final Pattern filterPattern = Pattern.compile("^\\s*(\\w+)\\s*(!?)=\\s*'?([^%]+?|%(?:d|tQ|s))'?\\s*$");

    /**
     * Parsed form of one Filter string; a value starting with % is filled from call arguments in
     * getFilters, any other value is used as written.
     */
    private static class FilterTemplate {
        public String column;
        public String value;
        public boolean negation;
    }

    /**
     * Transient, so a deserialized query has no location and cannot look up annotations itself;
     * writeObject stores them first for that reason.
     */
    private transient Class<?> location;
    private transient int index;
    private transient List<FilterTemplate> filterTemplates = null;

    private String query;
    private String id;

    /**
     * Annotations of the declaring static field; null until loadAnnotations finds that field, or
     * handed over directly by the private constructor for derived copies.
     */
    private Annotation[] annotations;

    /**
     * When set through overrideCacheKey, getCacheKeys returns exactly these keys and ignores every
     * cache annotation.
     */
    private CacheKey[] overridingKeys;

    private transient String filename;
    private transient String classname;

    /**
     * The default timeout for most queries. If a query is designated to be long
     * runnning, it will use the LongRunning annotation
     */
    private static final int TIMEOUT = 30000;

    /**
     * Derives the path and id from the declaring class, e.g. location a.b.C with index 3 gives
     * filename src/a/b/C.java and id a_b_C_3, then registers the id, throwing if that pair was
     * already used.
     */
    public Query(Class<?> location, int index, String query) {
        this.location = location;
        this.index = index;
        this.query = query;
        this.classname = location.getName();
        this.filename = "src/" + location.getCanonicalName().replace('.', '/') + ".java";
        this.id = location.getCanonicalName().replace('.', '_') + "_" + index;
        checkQueryIndex();
    }

    /**
     * Builds the templates in annotation order; without a Filter annotation the list stays empty,
     * and any string the pattern rejects throws a RuntimeException naming the location and index.
     */
    private void initFilters() {
        filterTemplates = new ArrayList<>();
        Filter annotation = getFilterAnnotation();
        if (annotation != null) {
            for (String s : annotation.value()) {
                Matcher m = filterPattern.matcher(s);
                if (!m.find())
                    throw new RuntimeException("Cannot parse filter: " + s + " in " + location + ":" + index);

                FilterTemplate template = new FilterTemplate();
                template.column = m.group(1);
                template.value = m.group(3);
                template.negation = m.group(2).equals("!");
                filterTemplates.add(template);
            }
        }
    }

    /**
     * Used for derived copies: it keeps the same id, so equals treats the copy as the same query,
     * and skips checkQueryIndex, so the repeated id is allowed.
     */
    private Query(String query, String id, Annotation[] annotations) {
        this.query = query;
        this.id = id;
        this.annotations = annotations;
    }

    private void checkQueryIndex() {

        if (usedValues.contains(id))
            throw new RuntimeException("Doubled Q values!");

        usedValues.add(id);
    }

    /**
     * Scans the location's declared fields for a static one whose value equals this query (same
     * id) and takes that field's annotations; the instance check short-circuits before f.get(null)
     * on non-static fields. A missing field or a reflection error ends in a RuntimeException. Once
     * annotations is set, later calls return at once.
     */
    private void loadAnnotations() {

        if (this.annotations != null)
            return;

        try {
            Field[] allFields = location.getDeclaredFields();
            for (Field f : allFields) {
                f.setAccessible(true);

                if (Modifier.isStatic(f.getModifiers()) && this.equals(f.get(null))) {
                    this.annotations = f.getAnnotations();
                    return;
                }
            }

            throw new RuntimeException("Invalid location! Location: " + location.getName()
                    + " Query: " + query);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves annotations before default serialization because location is transient; the stored
     * array is all a deserialized copy has to answer annotation lookups.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        loadAnnotations();
        out.defaultWriteObject();
    }

    /**
     * Returns the first loaded annotation that is an instance of the requested type, or null when
     * none is.
     */
    private <T extends Annotation> T getAnnotation(Class<T> annotation) {
        loadAnnotations();

        for (Annotation element : annotations)
            if (annotation.isInstance(element))
                return (T) element;

        return null;
    }

    /**
     * Returns a new query whose annotation array has the given annotation in place of one with the
     * same runtime class, or prepended when none matches; this query is left unchanged and a null
     * argument returns this.
     */
    public Query overrideAnnotation(Annotation annotation) {
        if (annotation == null)
            return this;

        loadAnnotations();

        Annotation[] annotations = new Annotation[this.annotations.length];
        boolean found = false;
        for (int i = 0; i < annotations.length; i++)
            if (this.annotations[i].getClass().equals(annotation.getClass())) {
                annotations[i] = annotation;
                found = true;
            } else
                annotations[i] = this.annotations[i];

        if (!found) {
            annotations = new Annotation[this.annotations.length + 1];
            System.arraycopy(this.annotations, 0, annotations, 1, this.annotations.length);
            annotations[0] = annotation;
        }

        return new Query(query, id, annotations);
    }

    /**
     * A null array returns this; otherwise the copy shares the current annotations reference,
     * which may still be null, and gets location, index and filename so it can still load
     * annotations on demand.
     */
    public Query overrideCacheKey(CacheKey... keys) {

        if (keys != null) {
            Query q = new Query(query, id, annotations);
            q.overridingKeys = keys;
            q.location = location;
            q.index = index;
            q.filename = filename;
            return q;
        }

        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (other instanceof Query) {
            Query q = (Query) other;
            return q.id.equals(this.id);
        }


        return false;
    }

    /**
     * Returns the cache keys of this query for the given arguments.
     */
    public List<CacheKey> getCacheKeys(Object[] args) {
        // Filters run first on a mutable copy so filter arguments are removed before conversion,
        // leaving parameter indices aligned with those runQuery sends to the database.
        List<Object> arguments = new ArrayList<>(Arrays.asList(args));

        getFilters(arguments);
        List<QueryParameter> parameters = getParameters(arguments);

        return getCacheKeys(parameters);
    }

    /**
     * Returns the cache keys of this query for the given parameters.
     */
    public List<CacheKey> getCacheKeys(List<QueryParameter> parameters) {

        if (overridingKeys != null) {
            return Arrays.asList(overridingKeys);
        }

        int cupId = 0;

        // With NoCup the cup id stays 0; otherwise the current Context supplies it.
        if (getAnnotation(NoCup.class) == null)
            cupId = Context.getContext().getCupId();

        Taint t = getAnnotation(Taint.class);
        if (t != null) {
            TaintId cid = getAnnotation(TaintId.class);

            List<CacheKey> keys = new ArrayList<>();
            for (int i = 0; i < t.value().length; i++) {
                Taints taint = t.value()[i];

                if (cid != null && cid.value()[i] > -1) {
                    int param_index = cid.value()[i];
                    keys.add(new CacheKey(cupId, taint, getCacheId(param_index, parameters)));
                } else {
                    keys.add(new CacheKey(cupId, taint));
                }
            }

            return keys;

        } else {

            Cached c = getAnnotation(Cached.class);
            if (c != null) {
                CachedId cid = getAnnotation(CachedId.class);

                List<CacheKey> keys = new ArrayList<>();
                for (int i = 0; i < c.value().length; i++) {
                    Taints taint = c.value()[i];

                    if (cid != null && cid.value()[i] > -1) {
                        int param_index = cid.value()[i];
                        keys.add(new CacheKey(cupId, taint, getCacheId(param_index, parameters)));
                    } else {
                        keys.add(new CacheKey(cupId, taint));
                    }
                }

                return keys;
            }
        }

        return Collections.singletonList(new CacheKey(cupId, Taints.general));
    }

    /**
     * Equal parameter values give equal ids, but different values can share a hash code.
     */
    private static int getCacheId(int i, List<QueryParameter> parameters) {
        return parameters.get(i).getValue().hashCode();
    }

    /**
     * Whether this query should be prepared.
     */
    public boolean shouldPrepare() {
        return getAnnotation(Prepare.class) != null;
    }

    /**
     * Whether this query taints cache entries.
     */
    public boolean isTainted() {
        return getAnnotation(Taint.class) != null;
    }

    /**
     * Whether this query is non-syncable.
     */
    public boolean isNoSync() {
        return getAnnotation(NoSync.class) != null;
    }


    protected Filter getFilterAnnotation() {
        return getAnnotation(Filter.class);
    }

    public boolean isCachable() {
        return getAnnotation(NoCache.class) == null;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return the location
     */
    public Class<?> getLocation() {
        return location;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @return the classname
     */
    public String getClassname() {
        return classname;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Filter arguments are removed from the front of a copy of args, the rest become parameters,
     * and the DataSet is then narrowed by the instantiated filters. A DatabaseException is
     * rethrown unchecked.
     */
    public DataSet runQuery(Object... args) {

        List<Object> arguments = new ArrayList<>(Arrays.asList(args));

        List<QueryFilter> filters = getFilters(arguments);
        List<QueryParameter> parameters = getParameters(arguments);

        DataSet ds = null;
        try {
            long i = System.currentTimeMillis();

            ds = Database.me().runQuery(this, parameters);

            long j = System.currentTimeMillis();

        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }

        ds.filter(filters);
        return ds;
    }

    /**
     * No filter templates are applied here: every argument becomes a parameter.
     */
    public int executeQuery(Object... args) {
        try {
            return Database.me().executeQuery(this, getParameters(Arrays.asList(args)));
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<QueryParameter> getParameters(List<Object> arguments) {
        List<QueryParameter> parameters = new ArrayList<>();
        for (Object o : arguments)
            parameters.add(Util.toParameter(o));
        return parameters;
    }

    /**
     * Templates are parsed once under this query's lock and read without it afterwards. Each
     * template whose value starts with % consumes the next leading argument, e.g. %d with
     * remaining args [42, "x"] gives value 42 and leaves ["x"]. Too few arguments makes remove(0)
     * throw IndexOutOfBoundsException.
     */
    private List<QueryFilter> getFilters(List<Object> arguments) {
        synchronized (this) {
            if (filterTemplates == null)
                initFilters();
        }
        List<QueryFilter> filters = new ArrayList<>();

        for (Query.FilterTemplate template : filterTemplates) {

            String column = template.column;
            String value = template.value;
            boolean negation = template.negation;

            // Instantiate the Filter
            if ((value.startsWith("%"))) {
                value = String.format(value, Util.toSafeObject(arguments.remove(0),
                        false));
            }

            filters.add(new QueryFilter(column, value, negation));
        }
        return filters;
    }

    /**
     * An empty result gives 0, which looks the same as a stored 0; getIntegerValue returns null in
     * that case instead.
     */
    public int getIntValue(Object... args) {

        DataSet ds = runQuery(args);

        if (ds.next())
            return ds.getInt();

        return 0;
    }

    public Integer getIntegerValue(Object... args) {

        DataSet ds = runQuery(args);

        if (ds.next())
            return ds.getInt();

        return null;
    }
    
    public String getValue(Object... args) {

        DataSet ds = runQuery(args);

        if (ds.next())
            return ds.getString();
        
        return null;
    }

    /**
     * Builds one entity from the DataSet after advancing it once to the first row.
     */
    public <T extends Entity> T getEntity(Object... args) {

        long start = System.nanoTime();
        DataSet ds = runQuery(args);

        long duration = (System.nanoTime() - start);

        ds.next();
        return (T) EntityFactory.create(ds);
    }

    public <T extends Entity> List<T> getEntities(Class<T> typeCastTo, Object... args) {
        DataSet ds = runQuery(args);
        return EntityFactory.getEntities(ds);
    }

    /**
     * True when the query returns at least one row.
     */
    public boolean exist(Object... args) {
        DataSet ds = runQuery(args);
        return ds.next();
    }

    public long getLongValue(Object... args) {

        DataSet ds = runQuery(args);

        if (ds.next())
            return ds.getLong();

        return 0;
    }

    public Long getLongObject(Object... args) {

        DataSet ds = runQuery(args);

        if (ds.next())
            return ds.getLongObject();

        return null;
    }

    public double getDoubleValue(Object... args) {

        DataSet ds = runQuery(args);

        if (ds.next())
            return ds.getDouble();

        return 0d;
    }

    /**
     * Returns TIMEOUT unless LongRunning supplies its own value.
     */
    public long getTimeout() {

        LongRunning lr = getAnnotation(LongRunning.class);

        if (lr == null)
            return TIMEOUT;
        else
            return lr.value();
    }

    @Override
    public String toString() {
        return getId();
    }

    public <T> QueryWatcher<T> watch(Function<DataSet, T> transform) {
        return new QueryWatcher<>(this, transform);
    }
}
