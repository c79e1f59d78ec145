/*
 * Wraps a Velocity template with positional string arguments, which evaluate adds as template
 * variables on top of the caller's context.
 */
package modules.web.core.util;

import common.Util;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Break;

public class WebTemplate {
	private Template template;
	private String[] args = new String[0];
	
	public WebTemplate(Template template) {
		this.template = template;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}
	
	public String[] getArgs() {
		return args;
	}
	
	public Template getTemplate() {
		return template;
	}
	
	public void evaluate(Context ctx, Writer writer)
		throws ParseErrorException, MethodInvocationException, ResourceNotFoundException, IOException {
		
		// Wrapping ctx means the argument variables go into a new outer context and are never
		// added to the caller's context.
		Context vc = new VelocityContext(ctx);
		// E.g. args {"news","12"} give arg0, arg1, int1=12, argCount=2 and argStr "news/12".
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			
			vc.put("arg" + i, arg);
			if (Util.isNumeric(arg)) {
				vc.put("int" + i, new Integer(arg));
			}
		}
		vc.put("argCount", args.length);
		vc.put("args", args);
		vc.put("argStr", Util.join(args, "/"));
		
		try {
			template.merge(vc, writer);
		} catch (Break.BreakException be) {
			System.err.println("rendering break:d. ");
		}
	}
}
