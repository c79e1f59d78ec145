/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;
import net.cupmanager.jangular.annotations.Provides;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.injection.EvaluationContext;

/**
 * The scopes a template is rendered against, innermost first: scopes of j-controller elements,
 * j-repeat variables and, last, the root scope. Names are looked up from the innermost out.
 */
public class Env {
	private final Env parent;
	/** A Scope, or null for a j-repeat variable. */
	private final Object scope;
	private final String name;
	private final Object value;
	private final EvaluationContext context;

	private Env(Env parent, Object scope, String name, Object value, EvaluationContext context) {
		this.parent = parent;
		this.scope = scope;
		this.name = name;
		this.value = value;
		this.context = context;
	}

	public static Env root(Scope scope, EvaluationContext context) {
		return new Env(null, scope, null, null, context);
	}

	public Env child(Scope scope) {
		return new Env(this, scope, null, null, context);
	}

	public Env var(String name, Object value) {
		return new Env(this, null, name, value, context);
	}

	public EvaluationContext getContext() {
		return context;
	}

	public Object lookup(String n) throws EvaluationException {
		for (Env e = this; e != null; e = e.parent) {
			if (e.scope == null) {
				if (e.name.equals(n))
					return e.value;
			} else {
				Field f = field(e.scope.getClass(), n);
				if (f != null)
					return get(f, e.scope);
			}
		}
		throw new EvaluationException("No scope field " + n);
	}

	/**
	 * Fills each @Context field of target with the first @Provides field of a fitting type: in
	 * the scopes from the innermost out, then in the context.
	 */
	public void inject(Object target) throws EvaluationException {
		for (Field f : target.getClass().getFields()) {
			if (f.isAnnotationPresent(Context.class))
				set(f, target, provided(f.getType()));
		}
	}

	private Object provided(Class<?> type) throws EvaluationException {
		for (Env e = this; ; e = e.parent) {
			Object holder = e == null ? context : e.scope;
			if (holder != null) {
				for (Field p : holder.getClass().getFields()) {
					if (p.isAnnotationPresent(Provides.class) && type.isAssignableFrom(p.getType()))
						return get(p, holder);
				}
			}
			if (e == null)
				throw new EvaluationException("Nothing provides " + type.getName());
		}
	}

	/**
	 * A map entry, list or array element by index, a public field, or a getter (getX, isX or x).
	 * Anything of null is null.
	 */
	public static Object property(Object target, Object key) throws EvaluationException {
		if (target == null)
			return null;
		if (target instanceof Map)
			return ((Map<?, ?>) target).get(key);
		if (key instanceof Number && target instanceof List)
			return ((List<?>) target).get(((Number) key).intValue());
		String n = String.valueOf(key);
		Field f = field(target.getClass(), n);
		if (f != null)
			return get(f, target);
		String cap = n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
		for (String m : new String[] { "get" + cap, "is" + cap, n }) {
			Method method = publicMethod(target.getClass(), m);
			if (method == null)
				continue;
			try {
				return method.invoke(target);
			} catch (InvocationTargetException e) {
				throw new EvaluationException(m + "() failed on " + target.getClass().getName(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new EvaluationException(m + "() is not accessible on " + target.getClass().getName(), e);
			}
		}
		throw new EvaluationException("No property " + n + " on " + target.getClass().getName());
	}

	public static Field field(Class<?> c, String n) {
		try {
			return c.getField(n);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * The no-argument method as declared by a public class or interface, so that it can be called
	 * on objects of private classes too.
	 */
	private static Method publicMethod(Class<?> c, String n) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			if (Modifier.isPublic(k.getModifiers())) {
				try {
					return k.getMethod(n);
				} catch (NoSuchMethodException e) {
					// look further up
				}
			}
			for (Class<?> i : k.getInterfaces()) {
				Method m = publicMethod(i, n);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	private static Object get(Field f, Object o) throws EvaluationException {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new EvaluationException("Cannot read " + f, e);
		}
	}

	static void set(Field f, Object o, Object v) throws EvaluationException {
		try {
			f.set(o, v);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new EvaluationException("Cannot set " + f, e);
		}
	}

	static <T> T create(Class<T> c) throws EvaluationException {
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new EvaluationException("Cannot create " + c.getName(), e);
		}
	}
}
