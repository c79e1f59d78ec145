/*
 * Serves paths under /_partials/ by compiling the named template from web/jangular/_partials
 * against the app scope type and writing the rendered HTML as UTF-8. Unlike CupmanJangular, it has
 * no router: each request gets a scope and context built directly, with no route or session. The
 * compiler configuration otherwise matches and also caches up to 1000 compiled templates.
 */
package modules.web.core.jangular;

import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import modules.web.core.WebRequest;

import net.cupmanager.jangular.DirectiveRepository;
import net.cupmanager.jangular.compiler.CompiledTemplate;
import net.cupmanager.jangular.compiler.CompilerConfiguration;
import net.cupmanager.jangular.compiler.TemplateCompiler;
import net.cupmanager.jangular.compiler.caching.GuavaCachingStrategy;
import net.cupmanager.jangular.compiler.templateloader.FileTemplateLoader;
import net.cupmanager.jangular.compiler.templateloader.NoSuchScopeFieldException;
import net.cupmanager.jangular.compiler.templateloader.TemplateLoaderException;
import net.cupmanager.jangular.exceptions.CompileExpressionException;
import net.cupmanager.jangular.exceptions.ControllerNotFoundException;
import net.cupmanager.jangular.exceptions.EvaluationException;
import net.cupmanager.jangular.exceptions.ParseException;

public class CupmanJangularPartials {
	private static TemplateCompiler compiler;
	
	static {
		DirectiveRepository repo = new DirectiveRepository();
		repo.register(GsonDirective.class);
		repo.register(InlineTranslationDirective.class);

		CompilerConfiguration conf = CompilerConfiguration.create()
				.withDirectives(repo)
				.withTemplateLoader(new FileTemplateLoader("web/jangular/_partials"))
				.withDirectiveTemplateLoader(new FileTemplateLoader("web/jangular/_partials"))
				.withContextClass(CupManagerJangularContext.class)
				.withCaching(new GuavaCachingStrategy(CacheBuilder.newBuilder().maximumSize(1000)));
		
		compiler = TemplateCompiler.Builder.create(conf);
	}
	
	public static boolean handle(String target, HttpServletRequest req,
			HttpServletResponse resp) throws IOException,
			ServletException, TemplateLoaderException, ControllerNotFoundException, ParseException, NoSuchScopeFieldException, CompileExpressionException, EvaluationException {
		try {
			// Strips the prefix, so "/_partials/menu.html" compiles "menu.html"; the target must
			// carry the prefix, which accept checks.
			String templatePath = target.substring("/_partials/".length());
			CompiledTemplate template = compiler.compile(templatePath, CupManagerJangularAppScope.class);
			CupManagerJangularAppScope scope = new CupManagerJangularAppScope();
			WebRequest wr = (WebRequest)req.getAttribute("WebRequest");
			// Only wr is set, so route and user stay null in both the scope and the context.
			scope.wr = wr;
			
			CupManagerJangularContext context = new CupManagerJangularContext(wr);
			StringBuilder sb = new StringBuilder();
			// The whole page is rendered into memory first, so a failing template throws before
			// any byte reaches the response.
			template.eval(scope, sb, context);
			
			// The encoding is set before getOutputStream, and the writer encodes in UTF-8 to match
			// the header.
			resp.setCharacterEncoding("UTF-8");
			resp.setHeader("Content-Type", "text/html; charset=UTF-8");
			ServletOutputStream os = resp.getOutputStream();
			OutputStreamWriter ow = new OutputStreamWriter(os, "UTF-8");
			ow.write(sb.toString());
			// Flushed but not closed, so the stream stays open for the container.
			ow.flush();
			
			return true;
		} catch (Exception e) {
			// Every Exception, including write errors, is wrapped into the one IOException type.
			throw new IOException(e);
		}
	}
	
	public static boolean accept(String path) {
		return path.startsWith("/_partials/");
	}
}
