package common.name.composite;

import common.name.Format;
import common.name.Name;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Name that holds hierarchical information about other Names.
 * Serves as the central piece of information to create Name-objects.
 * 
 *
 */
public class CompositeName extends Name {
	
	
	/** All name-value pairs hold by this Composite */
	private Map<String,NameValueHolder> values = new HashMap();

	/** All child-composites referenced by this Composite */
	private Map<String,NameHolder> children = new HashMap();
	
	/** The root Composite */
	private NameHolder root;
	
	
	public CompositeName(NameHolder root) {
		this.root = root;
	}
	
	public CompositeName(Name name) {
		this(NameHolder.simple(name));
	}
	
	public CompositeName() {}

	public CompositeName(String key,Object value) {
		this();
		add(key,value);
	}

	/**
	 * Only the keys of values and children are returned. Keys that resolve only through root are
	 * not listed.
	 */
	public Set<String> keySet() {
		Set<String> keys = new HashSet<String>();
		keys.addAll(values.keySet());
		keys.addAll(children.keySet());
		return keys;
	}
	
	/** Traverses through the java-bean like path specified in key.<br/><br/>Example: get("name.last") would return the String-representation of the "last" property in the "name" child */
	@Override
	public String get(String key) {
		
		// If it is a pure value it mustn't be able to overwrite other values
		if(!key.contains(".")) {
			// A dotless key stored in values shadows root. A dotted key in values is consulted
			// only after root and children.
			if(values.containsKey(key)) {
				NameValueHolder holder = values.get(key);
					return holder.getValue();
			}
		}
		
		// Try root, if root exists
		if(root!=null) {
			String value = root.getString(key);
			if(value!=null) {
				return value;
			}
		}
		
		if(key.contains(".")) {
			// Extract the name of the first child
			int dotIndex = key.indexOf(".");
			// The key is split at the first dot. "a.b.c" gives head "a", and the child resolves
			// "b.c" itself.
			String head = key.substring(0,dotIndex);
			String tail = key.substring(dotIndex+1);
			
			// Extract child from the map
			NameHolder child = children.get(head);
			if(child!=null) {
				String value = child.getString(tail);
				if(value!=null) {
					return value;
				}
			}
		}
		// Lastly try to get value (for pure values,which supposedly have been skipped, because had a "." by accident)
		if(values.containsKey(key)) {
			NameValueHolder holder = values.get(key);
			return holder.getValue();
		}
		return null;
	}
	
	
	public void add(String key,NameValueHolder value) {
		// Override
		add(key,value,true);
	}
	
	public void add(String key,NameValueHolder value,boolean override) {
		if(override) {
			values.put(key, value);
		} else {
			if(root==null) {
				values.put(key, value);
			} else {
				// Calling root.getString() here loads the root lazily if it is not loaded yet.
				// Without override, a value is stored only where root has none.
				if(root.getString(key)==null) {
					values.put(key, value);
				}
			}
		}
	}
	
	public void add(String key,NameHolder child) {		
		children.put(key, child);
	}
	
	public void add(String key, Name value) {
		add(key,NameHolder.simple(value));
	}
	
	/**
	 * Takes a Date and represents it in its Unix-time representation.
	 */
	public void add(String key,Date date) {
		if(date!=null) {
			// Stored as epoch milliseconds, e.g. "1000" for one second after the epoch.
			add(key,date.getTime()+""); // Ghetto date to long...
		}
	}
	
	public void add(String key,Object value) {
		if(value!=null) { // CompositeNames shall not be able to override with nulls!
			// A null value is dropped, so an earlier value under the same key stays.
			add(key,NameValueHolder.simple(value));
		}
	}
	
	/**
	 * Allows chained construction: new CompositeName("A","B").with("C","D")
	 */
	public CompositeName with(String key,Object value) {
		add(key,value);
		return this;
	}

	/**
	 * Allows chained construction: new CompositeName("A","B").with("C","D")
	 */
	public CompositeName with(String key,Name value) {
		add(key,value);
		return this;
	}

	
	public void add(String key,boolean value) {
		if(value) {
			// A true flag is stored as an empty string and a false one is not stored, so get()
			// returns "" or null. Read the presence of the key, not its text.
			add(key,NameValueHolder.simple(""));
		}
	}
	
	/**
	 * Should not be called
	 */
	@Override
	public Iterator<String> iterator() {
		new RuntimeException("Called CompositeName.iterator() !");
		return null;
	}

	public void setRoot(NameHolder root) {
		this.root = root;
	}

	@Override
	public Name setFormats(Format formats) {
		return super.setFormats(formats);
	}

	public void add(Map<String,Object> map) {
		for(String key:map.keySet()) {
			// Map values are typed Object, so a Name or Date here goes through toString() rather
			// than its dedicated overload.
			add(key,map.get(key));
		}
	}

}
