/*
 * Resolves name keys on demand by running the stored query with the stored arguments followed by
 * the requested key, and exposes no keys when iterated.
 */
package common.name;

import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class LazyNameImpl extends Name {
    private Query getValue;
    private Object[] objects;
    
    public LazyNameImpl(Query getValue, Object... objects) {
        this.getValue = getValue;
        this.objects = objects;
    }
    
    @Override
    public String get(String name) {
        // Copies the stored arguments into a fresh list on each call, so appending the key never
        // alters objects. For example, objects [7] and key "short" become query arguments [7,
        // "short"].
        ArrayList<Object> o = new ArrayList<>(Arrays.asList(objects));
        o.add(name);
        return getValue.getValue(o.toArray());
    }
    
    @Override
    public Iterator<String> iterator() {
        return new ArrayList<String>().iterator();
    }
    
}
