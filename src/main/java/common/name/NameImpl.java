/*
 * Holds names as a map from key to string. The map is built from key/value pairs, from copies of
 * another Name, or from another Name's keys under a path prefix. get returns the stored value, or
 * null for an unknown key, and iteration walks the map's keys.
 */
package common.name;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NameImpl extends Name {
    
    private HashMap<String, String> names = new HashMap<>();
    
    /**
     * Copies every key and value of the other Name and shares its formats reference.
     */
    public NameImpl(Name name) {
        this();
        for (String key : name) {
            names.put(key, name.get(key));
        }
        this.formats = name.formats;
    }
    
    public NameImpl(String path, Name name) {
        this();
        add(path, name);
        this.formats = name.formats;
    }
    
    public NameImpl() {
        
    }
    
    /**
     * Takes alternating keys and values; ("name","A","short","B") stores name=A and short=B. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    public NameImpl(String... names) {
        this();
        for (int i=0;i<names.length;i+=2) {
            add(names[i], names[i+1]);
        }
    }
    
    public NameImpl(String string, String name) {
        this();
        add(string, name);
    }
    
    public void add(String key, String value) {
        names.put(key, value);
    }
    /**
     * True stores an empty string and false stores null, so the key exists either way but get
     * returns null for false.
     */
    public void add(String key, boolean value) {
        names.put(key, value?"":null);
    }

    /**
     * Prefixes each key of the other Name with the path and a dot; path "club" and key "name"
     * become "club.name".
     */
    public void add(String path, Name name) {
        for (String key : name) {
            add(path + "." + key, name.get(key));
        }
    }

    /**
     * Stores the key with the value "default".
     */
    public void add(String path) {
        add(path, "default");
    }

    @Override
    public String get(String f) {
        return names.get(f);
    }

    @Override
    public Iterator<String> iterator() {
        return names.keySet().iterator();
    }

    public void add(String string, int intValue) {
        add(string, intValue+"");
    }

    public Set<String> keySet() {
        return names.keySet();
    }
    
}
