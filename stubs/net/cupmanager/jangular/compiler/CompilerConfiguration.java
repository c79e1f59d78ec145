/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler;

import net.cupmanager.jangular.DirectiveRepository;
import net.cupmanager.jangular.compiler.caching.GuavaCachingStrategy;
import net.cupmanager.jangular.compiler.templateloader.FileTemplateLoader;
import net.cupmanager.jangular.injection.EvaluationContext;

/**
 * What a TemplateCompiler works with: the directives, where page templates and included
 * templates (j-include) come from, the context class (j-controller names without a dot are
 * looked up in its package) and the cache of compiled templates.
 */
public class CompilerConfiguration {
	DirectiveRepository directives = new DirectiveRepository();
	FileTemplateLoader templateLoader;
	FileTemplateLoader directiveTemplateLoader;
	Class<? extends EvaluationContext> contextClass = EvaluationContext.class;
	GuavaCachingStrategy caching;

	public static CompilerConfiguration create() {
		return new CompilerConfiguration();
	}

	public CompilerConfiguration withDirectives(DirectiveRepository directives) {
		this.directives = directives;
		return this;
	}

	public CompilerConfiguration withTemplateLoader(FileTemplateLoader loader) {
		this.templateLoader = loader;
		return this;
	}

	public CompilerConfiguration withDirectiveTemplateLoader(FileTemplateLoader loader) {
		this.directiveTemplateLoader = loader;
		return this;
	}

	public CompilerConfiguration withContextClass(Class<? extends EvaluationContext> contextClass) {
		this.contextClass = contextClass;
		return this;
	}

	public CompilerConfiguration withCaching(GuavaCachingStrategy caching) {
		this.caching = caching;
		return this;
	}

	public FileTemplateLoader getTemplateLoader() {
		return templateLoader;
	}
}
