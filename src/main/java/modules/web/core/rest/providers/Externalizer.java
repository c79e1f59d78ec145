package modules.web.core.rest.providers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {@link ExternalPath} String fields of an object graph with REST paths. Each object's
 * path comes from its class annotation: "/x" is absolute, "x" is relative to the path of the
 * object holding it (or to the root under {@link ExternalPathReset}), and "" or no annotation takes
 * the holder's path over. {name} placeholders are filled from the object's own fields, while
 * [name] stays as it is for the client to fill. A field holding "IGNORE" is set to null.
 */
public class Externalizer {

	/**
	 * Turns a finished path (prefix included) into the value stored in the field.
	 */
	public static class ExternalizerPathDecorator {
		public String decorate(String path) {
			return path;
		}
	}

	public static final String IGNORE = "IGNORE";

	private static final Pattern placeholder = Pattern.compile("\\{(\\w+)\\}");
	private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<Class<?>, List<Field>>();

	private String prefix;
	private ExternalizerPathDecorator decorator;
	private Set<Object> visited;

	/**
	 * Paths are left relative, e.g. "reg/12/teams/34".
	 */
	public void externalizePaths(Object o) throws IllegalAccessException, NoSuchFieldException {
		externalizePaths(o, "", new ExternalizerPathDecorator());
	}

	public void externalizePaths(Object o, String prefix, ExternalizerPathDecorator decorator) throws IllegalAccessException, NoSuchFieldException {
		this.prefix = prefix == null ? "" : prefix;
		this.decorator = decorator == null ? new ExternalizerPathDecorator() : decorator;
		this.visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		walk(o, "");
	}

	private void walk(Object o, String parentPath) throws IllegalAccessException, NoSuchFieldException {
		if (o == null || isSimple(o.getClass()) || !visited.add(o))
			return;
		if (o instanceof Collection) {
			for (Object item : (Collection<?>) o)
				walk(item, parentPath);
			return;
		}
		if (o instanceof Map) {
			for (Object item : ((Map<?, ?>) o).values())
				walk(item, parentPath);
			return;
		}
		if (o.getClass().isArray()) {
			if (!o.getClass().getComponentType().isPrimitive())
				for (int i = 0; i < Array.getLength(o); i++)
					walk(Array.get(o, i), parentPath);
			return;
		}
		if (isLibraryClass(o.getClass()))
			return;

		String path = parentPath;
		ExternalPath classPath = findClassPath(o.getClass());
		if (classPath != null && !classPath.value().isEmpty())
			path = join(parentPath, fill(classPath.value(), o));

		for (Field f : getFields(o.getClass())) {
			Object value = f.get(o);
			ExternalPath fieldPath = f.getAnnotation(ExternalPath.class);
			if (fieldPath != null && f.getType() == String.class) {
				if (IGNORE.equals(value))
					f.set(o, null);
				else
					f.set(o, decorator.decorate(prefix + join(path, fill(fieldPath.value(), o))));
			} else if (value != null) {
				walk(value, f.isAnnotationPresent(ExternalPathReset.class) ? "" : path);
			}
		}
	}

	/**
	 * "/a" replaces the base; "" keeps it; "a" is appended to it. The result has no leading slash.
	 */
	private static String join(String base, String path) {
		if (path.startsWith("/"))
			return path.substring(1);
		if (path.isEmpty())
			return base;
		if (base.isEmpty())
			return path;
		return base + "/" + path;
	}

	private static String fill(String template, Object o) throws IllegalAccessException, NoSuchFieldException {
		Matcher m = placeholder.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(getField(o.getClass(), m.group(1)).get(o))));
		m.appendTail(sb);
		return sb.toString();
	}

	private static Field getField(Class<?> c, String name) throws NoSuchFieldException {
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name + " in " + c.getName());
	}

	private static ExternalPath findClassPath(Class<?> c) {
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			ExternalPath p = k.getAnnotation(ExternalPath.class);
			if (p != null)
				return p;
		}
		return null;
	}

	private static List<Field> getFields(Class<?> c) {
		List<Field> fields = fieldCache.get(c);
		if (fields == null) {
			fields = new ArrayList<Field>();
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || f.getType().isPrimitive())
						continue;
					f.setAccessible(true);
					fields.add(f);
				}
			}
			fieldCache.put(c, fields);
		}
		return fields;
	}

	private static boolean isSimple(Class<?> c) {
		return c.isPrimitive() || c.isEnum() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class
				|| Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c) || c == Class.class || (c.isAnonymousClass() && c.getSuperclass().isEnum());
	}

	private static boolean isLibraryClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.") || name.startsWith("com.google.");
	}
}
