/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.route;

import com.google.common.base.Function;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.compiler.CompiledTemplate;
import net.cupmanager.jangular.compiler.CompilerConfiguration;
import net.cupmanager.jangular.compiler.TemplateCompiler;
import net.cupmanager.jangular.compiler.templateloader.NoSuchScopeFieldException;
import net.cupmanager.jangular.compiler.templateloader.TemplateLoaderException;
import net.cupmanager.jangular.exceptions.CompileExpressionException;
import net.cupmanager.jangular.exceptions.ControllerNotFoundException;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.exceptions.ParseException;
import net.cupmanager.jangular.injection.EvaluationContext;

/**
 * Serves pages below a prefix: "&lt;prefix&gt;/a/b" renders the template "a/b.html" of the
 * template loader, with the root scope and context the suppliers make for the request, as UTF-8
 * HTML. Nothing is written when the page has sent a redirect.
 */
public class Router<R, S> {
	private final Function<Route, R> routeCtor;
	private final CompilerConfiguration conf;
	private final TemplateCompiler compiler;
	private final Function<HttpServletRequest, S> sessionSupplier;
	private final Class<? extends Scope> appScopeClass;
	private final EvaluationContextSupplier<R, S> ctxSupplier;
	private final EvaluationScopeSupplier<R, S> scopeSupplier;
	private String prefix = "";

	public Router(Function<Route, R> routeCtor, CompilerConfiguration conf, Function<HttpServletRequest, S> sessionSupplier, Class<? extends Scope> appScopeClass, EvaluationContextSupplier<R, S> ctxSupplier, EvaluationScopeSupplier<R, S> scopeSupplier) {
		this.routeCtor = routeCtor;
		this.conf = conf;
		this.compiler = TemplateCompiler.Builder.create(conf);
		this.sessionSupplier = sessionSupplier;
		this.appScopeClass = appScopeClass;
		this.ctxSupplier = ctxSupplier;
		this.scopeSupplier = scopeSupplier;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * False when the target is not below the prefix or names no template.
	 */
	public boolean handle(String target, HttpServletRequest req, HttpServletResponse resp) throws IOException, TemplateLoaderException, ParseException, NoSuchScopeFieldException, CompileExpressionException, ControllerNotFoundException, EvaluationException {
		if (!target.startsWith(prefix + "/"))
			return false;
		String path = target.substring(prefix.length() + 1);
		String file = path + ".html";
		if (!conf.getTemplateLoader().exists(file))
			return false;
		CompiledTemplate template = compiler.compile(file, appScopeClass);

		Map<String, String> query = new LinkedHashMap<>();
		for (Object name : req.getParameterMap().keySet())
			query.put((String) name, req.getParameter((String) name));
		R route = routeCtor.apply(new Route(path, query));
		S session = sessionSupplier.apply(req);
		EvaluationContext context = ctxSupplier.supply(route, session, req);
		Scope scope = scopeSupplier.supply(route, session, req);

		StringBuilder out = new StringBuilder();
		template.eval(scope, out, context);
		if (resp.isCommitted())
			return true;
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html; charset=UTF-8");
		Writer w = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
		w.write(out.toString());
		w.flush();
		return true;
	}
}
