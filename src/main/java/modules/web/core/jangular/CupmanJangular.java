/*
 * Sends requests under /j/ to Jangular templates loaded from web/jangular. A static initializer
 * builds one shared router. It registers the Gson and inline-translation directives and caches up
 * to 1000 compiled templates. For each request it supplies a session, an evaluation context and a
 * root scope. All three are built from the WebRequest stored as the request attribute
 * "WebRequest", so that attribute must exist before handle runs. accept tests the path prefix, and
 * handle runs the router.
 */
package modules.web.core.jangular;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import modules.web.core.WebRequest;

import net.cupmanager.jangular.DirectiveRepository;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.compiler.CompilerConfiguration;
import net.cupmanager.jangular.compiler.caching.GuavaCachingStrategy;
import net.cupmanager.jangular.compiler.templateloader.FileTemplateLoader;
import net.cupmanager.jangular.compiler.templateloader.NoSuchScopeFieldException;
import net.cupmanager.jangular.compiler.templateloader.TemplateLoaderException;
import net.cupmanager.jangular.exceptions.CompileExpressionException;
import net.cupmanager.jangular.exceptions.ControllerNotFoundException;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.exceptions.ParseException;
import net.cupmanager.jangular.injection.EvaluationContext;
import net.cupmanager.jangular.route.EvaluationContextSupplier;
import net.cupmanager.jangular.route.EvaluationScopeSupplier;
import net.cupmanager.jangular.route.Router;

public class CupmanJangular {
	private static Router<CupmanagerRoute, CupmanJangularSession> router;

	static {
		DirectiveRepository repo = new DirectiveRepository();
		repo.register(GsonDirective.class);
		repo.register(InlineTranslationDirective.class);

		CompilerConfiguration conf = CompilerConfiguration.create()
				.withDirectives(repo)
				.withTemplateLoader(new FileTemplateLoader("web/jangular"))
				.withDirectiveTemplateLoader(new FileTemplateLoader("web/jangular"))
				.withContextClass(CupManagerJangularContext.class)
				.withCaching(new GuavaCachingStrategy(CacheBuilder.newBuilder().maximumSize(1000)));

		router = new Router<CupmanagerRoute, CupmanJangularSession>(
				CupmanagerRoute.constructor,
				conf,
				new Function<HttpServletRequest, CupmanJangularSession>() {
					@Override
					public CupmanJangularSession apply(HttpServletRequest req) {
						// The WebRequest's session may be null; CupmanJangularSession then leaves
						// the user and post null.
						WebRequest wr = (WebRequest)req.getAttribute("WebRequest");
						return new CupmanJangularSession(wr.getSession());
					}
				},
				CupManagerJangularAppScope.class,
				new EvaluationContextSupplier<CupmanagerRoute, CupmanJangularSession>() {
					@Override
					public EvaluationContext supply(CupmanagerRoute route, CupmanJangularSession s, HttpServletRequest req) {
						WebRequest wr = (WebRequest)req.getAttribute("WebRequest");
						// Each request gets a new context carrying its route, so templates can
						// take both the request and the route from it.
						CupManagerJangularContext context = new CupManagerJangularContext(wr);
						context.route = route;
						return context;
					}
				},
				new EvaluationScopeSupplier<CupmanagerRoute, CupmanJangularSession>() {
					@Override
					public Scope supply(CupmanagerRoute route, CupmanJangularSession s, HttpServletRequest req) {
						WebRequest wr = (WebRequest)req.getAttribute("WebRequest");
						// A new root scope per request, with the route and request filled in so
						// that its @Provides fields reach controllers; user is not set here.
						CupManagerJangularAppScope scope = new CupManagerJangularAppScope();
						scope.route = route;
						scope.wr = wr;
						return scope;
					}
				});
		// The router only matches paths under /j, the same prefix that accept checks.
		router.setPrefix("/j");
	}
	
	public static boolean handle(String target, HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ServletException, TemplateLoaderException, ControllerNotFoundException, ParseException, NoSuchScopeFieldException, CompileExpressionException, EvaluationException {
		try {
			// Any Exception, including the declared checked types, is rethrown wrapped in an
			// IOException.
			return router.handle(target, request, response);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	public static boolean accept(String path) {
		// The trailing slash matters: "/j" alone is not accepted.
		return path.startsWith("/j/");
	}
	
}
