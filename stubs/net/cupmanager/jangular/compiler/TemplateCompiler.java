/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.AbstractDirective;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.In;
import net.cupmanager.jangular.annotations.InlineDirective;
import net.cupmanager.jangular.annotations.TemplateText;
import net.cupmanager.jangular.compiler.templateloader.FileTemplateLoader;
import net.cupmanager.jangular.compiler.templateloader.NoSuchScopeFieldException;
import net.cupmanager.jangular.compiler.templateloader.TemplateLoaderException;
import net.cupmanager.jangular.exceptions.CompileExpressionException;
import net.cupmanager.jangular.exceptions.ControllerNotFoundException;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.exceptions.ParseException;
import net.cupmanager.jangular.nodes.JangularNode;

/**
 * Compiles HTML templates. Elements must be closed (void elements and "/>" aside). In text and
 * attribute values, the inline directives are replaced first, then {{expr}} (HTML-escaped) and
 * {=expr} (as it stands) are filled in; see Expression. Attributes that steer an element, and are
 * not written out: j-repeat="var in expr", j-if="expr", j-controller="Name" (an
 * AbstractController; a name without a dot is in the package of the context class) and
 * j-include="path" (a template from the directive template loader, relative to this one, put
 * inside the element). Every name an expression starts with must be a field of a scope around it.
 */
public class TemplateCompiler {
	public static class Builder {
		public static TemplateCompiler create(CompilerConfiguration conf) {
			return new TemplateCompiler(conf);
		}
	}

	/**
	 * The names a template part can see while it is compiled: scope classes and j-repeat
	 * variables, innermost first.
	 */
	public static class Names {
		private final Names parent;
		private final Class<?> scopeClass;
		private final String var;

		Names(Names parent, Class<?> scopeClass, String var) {
			this.parent = parent;
			this.scopeClass = scopeClass;
			this.var = var;
		}

		boolean has(String n) {
			for (Names x = this; x != null; x = x.parent) {
				if (x.var != null ? x.var.equals(n) : Env.field(x.scopeClass, n) != null)
					return true;
			}
			return false;
		}
	}

	private static class Inline {
		Class<? extends AbstractDirective<?>> type;
		Pattern pattern;
		Class<? extends Scope> scopeClass;
		JangularNode template;
		List<Field> in = new ArrayList<>();
	}

	private static final Set<String> VOID = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));
	private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w-]*)((?:\\s+[^\\s=/>]+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?)*)\\s*(/?)>");
	private static final Pattern ATTR = Pattern.compile("\\s+([^\\s=/>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

	private final CompilerConfiguration conf;
	private List<Inline> inline;

	private TemplateCompiler(CompilerConfiguration conf) {
		this.conf = conf;
	}

	public synchronized CompiledTemplate compile(String templatePath, Class<? extends Scope> scopeClass) throws TemplateLoaderException, ParseException, NoSuchScopeFieldException, CompileExpressionException, ControllerNotFoundException {
		String key = templatePath + "|" + scopeClass.getName();
		CompiledTemplate t = conf.caching == null ? null : (CompiledTemplate) conf.caching.get(key);
		if (t == null) {
			if (inline == null)
				inline = inlineDirectives();
			t = new CompiledTemplate(parse(conf.templateLoader, templatePath, new Names(null, scopeClass, null)));
			if (conf.caching != null)
				conf.caching.put(key, t);
		}
		return t;
	}

	private List<Inline> inlineDirectives() throws ParseException, NoSuchScopeFieldException, CompileExpressionException {
		List<Inline> list = new ArrayList<>();
		for (Class<? extends AbstractDirective<?>> c : conf.directives.getDirectives()) {
			Inline i = new Inline();
			i.type = c;
			i.pattern = Pattern.compile(c.getAnnotation(InlineDirective.class).value());
			i.scopeClass = typeArgument(c, AbstractDirective.class);
			List<JangularNode> nodes = new ArrayList<>();
			new Parser("", c.getName()).interpolate(c.getAnnotation(TemplateText.class).value(), new Names(null, i.scopeClass, null), nodes);
			i.template = new Nodes.Block(nodes);
			for (Field f : i.scopeClass.getFields()) {
				if (f.isAnnotationPresent(In.class))
					i.in.add(f);
			}
			list.add(i);
		}
		return list;
	}

	private JangularNode parse(FileTemplateLoader loader, String path, Names names) throws TemplateLoaderException, ParseException, NoSuchScopeFieldException, CompileExpressionException, ControllerNotFoundException {
		Parser p = new Parser(loader.load(path), path);
		return new Nodes.Block(p.children(names, null));
	}

	/** The scope class S of a class extending generic<S>. */
	@SuppressWarnings("unchecked")
	private static Class<? extends Scope> typeArgument(Class<?> c, Class<?> generic) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			Type t = k.getGenericSuperclass();
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == generic)
				return (Class<? extends Scope>) ((ParameterizedType) t).getActualTypeArguments()[0];
		}
		throw new IllegalArgumentException(c.getName() + " names no scope class");
	}

	private class Parser {
		private final String src;
		private final String path;
		private int pos;

		Parser(String src, String path) {
			this.src = src;
			this.path = path;
		}

		/** The nodes up to the closing tag of endTag (or the end, if null), which is consumed. */
		List<JangularNode> children(Names names, String endTag) throws TemplateLoaderException, ParseException, NoSuchScopeFieldException, CompileExpressionException, ControllerNotFoundException {
			List<JangularNode> nodes = new ArrayList<>();
			int textStart = pos;
			while (true) {
				int lt = src.indexOf('<', pos);
				if (lt < 0) {
					if (endTag != null)
						throw new ParseException(path + ": <" + endTag + "> is not closed");
					text(src.substring(textStart), names, nodes);
					pos = src.length();
					return nodes;
				}
				if (src.startsWith("<!--", lt)) {
					int end = src.indexOf("-->", lt);
					if (end < 0)
						throw new ParseException(path + ": a comment is not closed");
					pos = end + 3;
				} else if (src.startsWith("</", lt)) {
					int gt = src.indexOf('>', lt);
					String name = src.substring(lt + 2, gt < 0 ? src.length() : gt).trim().toLowerCase();
					if (!name.equals(endTag))
						throw new ParseException(path + ": </" + name + "> while " + (endTag == null ? "no element" : "<" + endTag + ">") + " is open");
					text(src.substring(textStart, lt), names, nodes);
					pos = gt + 1;
					return nodes;
				} else {
					Matcher m = TAG.matcher(src).region(lt, src.length());
					if (!m.lookingAt()) {
						pos = lt + 1;
						continue;
					}
					text(src.substring(textStart, lt), names, nodes);
					pos = m.end();
					element(m.group(1), m.group(2), !m.group(3).isEmpty(), names, nodes);
					textStart = pos;
				}
			}
		}

		private void element(String name, String attributes, boolean selfClosing, Names names, List<JangularNode> out) throws TemplateLoaderException, ParseException, NoSuchScopeFieldException, CompileExpressionException, ControllerNotFoundException {
			String lower = name.toLowerCase();
			StringBuilder tag = new StringBuilder("<").append(name);
			Map<String, String> j = new HashMap<>();
			Matcher a = ATTR.matcher(attributes);
			while (a.find()) {
				if (a.group(1).startsWith("j-"))
					j.put(a.group(1), a.group(2) == null ? "" : a.group(2).replaceAll("^[\"']|[\"']$", ""));
				else
					tag.append(a.group());
			}
			tag.append(selfClosing ? "/>" : ">");

			Nodes.Element el = new Nodes.Element();
			Names inner = names;
			if (j.containsKey("j-repeat")) {
				String[] parts = j.get("j-repeat").trim().split("\\s+in\\s+", 2);
				if (parts.length != 2)
					throw new CompileExpressionException(path + ": j-repeat needs \"var in expr\"");
				el.repeatVar = parts[0];
				el.repeat = expr(parts[1], inner);
				inner = new Names(inner, null, el.repeatVar);
			}
			if (j.containsKey("j-if"))
				el.condition = expr(j.get("j-if"), inner);
			if (j.containsKey("j-controller")) {
				el.controller = controller(j.get("j-controller"));
				el.scopeClass = typeArgument(el.controller, AbstractController.class);
				inner = new Names(inner, el.scopeClass, null);
			}

			List<JangularNode> body = new ArrayList<>();
			text(tag.toString(), inner, body);
			if (j.containsKey("j-include")) {
				String included = Paths.get(path).resolveSibling(j.get("j-include")).normalize().toString();
				Parser p = new Parser(conf.directiveTemplateLoader.load(included), included);
				body.addAll(p.children(inner, null));
			}
			if (!selfClosing && !VOID.contains(lower)) {
				if (lower.equals("script") || lower.equals("style")) {
					int end = src.toLowerCase().indexOf("</" + lower, pos);
					int gt = end < 0 ? -1 : src.indexOf('>', end);
					if (gt < 0)
						throw new ParseException(path + ": <" + lower + "> is not closed");
					text(src.substring(pos, end), inner, body);
					pos = gt + 1;
				} else {
					body.addAll(children(inner, lower));
				}
				body.add(new Nodes.Text("</" + name + ">"));
			}
			if (j.isEmpty()) {
				out.addAll(body);
			} else {
				el.body = new Nodes.Block(body);
				out.add(el);
			}
		}

		@SuppressWarnings("unchecked")
		private Class<? extends AbstractController<?>> controller(String name) throws ControllerNotFoundException {
			String pkg = conf.contextClass.getPackageName();
			String className = name.contains(".") || pkg.isEmpty() ? name : pkg + "." + name;
			try {
				Class<?> c = Class.forName(className);
				if (AbstractController.class.isAssignableFrom(c))
					return (Class<? extends AbstractController<?>>) c;
			} catch (ClassNotFoundException e) {
				// reported below
			}
			throw new ControllerNotFoundException(path + ": no controller " + className);
		}

		/** Text: inline directives first, then {{ }} and {= }. */
		private void text(String s, Names names, List<JangularNode> out) throws ParseException, NoSuchScopeFieldException, CompileExpressionException {
			int p = 0;
			while (true) {
				Matcher best = null;
				Inline bestInline = null;
				for (Inline i : inline) {
					Matcher m = i.pattern.matcher(s);
					if (m.find(p) && (best == null || m.start() < best.start())) {
						best = m;
						bestInline = i;
					}
				}
				if (best == null)
					break;
				interpolate(s.substring(p, best.start()), names, out);
				out.add(directive(bestInline, best, names));
				p = best.end();
			}
			interpolate(s.substring(p), names, out);
		}

		void interpolate(String s, Names names, List<JangularNode> out) throws ParseException, NoSuchScopeFieldException, CompileExpressionException {
			int p = 0;
			while (true) {
				int a = s.indexOf("{{", p), b = s.indexOf("{=", p);
				int start = a < 0 ? b : b < 0 ? a : Math.min(a, b);
				if (start < 0)
					break;
				boolean escape = start == a;
				int end = s.indexOf(escape ? "}}" : "}", start + 2);
				if (end < 0)
					throw new ParseException(path + ": " + s.substring(start, start + 2) + " is not closed");
				if (start > p)
					out.add(new Nodes.Text(s.substring(p, start)));
				out.add(new Nodes.Output(expr(s.substring(start + 2, end), names), escape));
				p = end + (escape ? 2 : 1);
			}
			if (p < s.length())
				out.add(new Nodes.Text(s.substring(p)));
		}

		private JangularNode directive(Inline i, Matcher m, Names names) throws ParseException, NoSuchScopeFieldException, CompileExpressionException {
			Map<String, String> groups = new HashMap<>();
			Map<Field, Expression> in = new LinkedHashMap<>();
			for (Field f : i.in) {
				String g = m.group(f.getName());
				groups.put(f.getName(), g);
				if (g == null || f.getAnnotation(In.class).literal()) {
					in.put(f, env -> g);
				} else if (f.getType() == String.class) {
					List<JangularNode> parts = new ArrayList<>();
					interpolate(g, names, parts);
					JangularNode text = new Nodes.Block(parts);
					in.put(f, env -> {
						StringBuilder sb = new StringBuilder();
						text.eval(env, sb);
						return sb.toString();
					});
				} else {
					in.put(f, expr(g, names));
				}
			}
			try {
				Env.create(i.type).compile(groups, i.template, new Nodes.Text(m.group()));
			} catch (EvaluationException e) {
				throw new IllegalStateException(e);
			}
			return new Nodes.Directive(i.type, i.scopeClass, in, i.template);
		}

		private Expression expr(String s, Names names) throws NoSuchScopeFieldException, CompileExpressionException {
			try {
				return Expression.parse(s, names);
			} catch (NoSuchScopeFieldException e) {
				throw new NoSuchScopeFieldException(path + ": " + e.getMessage());
			} catch (CompileExpressionException e) {
				throw new CompileExpressionException(path + ": " + e.getMessage());
			}
		}
	}
}
