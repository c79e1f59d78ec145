/*
 * Velocity line directive named asset that renders another template inline. It evaluates its first
 * argument, loads "../assets" plus that value through a TemplateLoader for the current context
 * language, and evaluates it with the caller's context into the same writer.
 */
package modules.web.core;

import common.context.Context;

import java.io.IOException;
import java.io.Writer;

import modules.common.iface.Language;
import modules.web.core.util.TemplateLoader;
import modules.web.core.util.WebTemplate;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

public class AssetDirective extends Directive {
	@Override
	public String getName() {
		return "asset";
	}

	@Override
	public int getType() {
		return LINE;
	}

	@Override
	public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {

		// The value is appended directly to the prefix, so it should start with "/"; for example,
		// "/css/site.vm" loads "../assets/css/site.vm".
		Object asset = node.jjtGetChild(0).value(context);
		try {
			WebTemplate wt = new TemplateLoader(Context.getContext().getLanguage().orNull()).load("../assets" + asset);
			wt.evaluate(context, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
}
