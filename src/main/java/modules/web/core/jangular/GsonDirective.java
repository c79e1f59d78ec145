/*
 * Renders an inline @{expression} template marker as JSON text. eval passes the evaluated object
 * through an Externalizer with the "/rest/" prefix, then serializes it with Gson into translation,
 * the value the template text outputs. If the marker had a leading backslash, double quotes in the
 * JSON are written as &quot;, so the result can sit inside a quoted HTML attribute.
 */
package modules.web.core.jangular;

import com.google.gson.Gson;

import java.util.Map;

import modules.web.core.rest.providers.Externalizer;

import net.cupmanager.jangular.AbstractDirective;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.In;
import net.cupmanager.jangular.annotations.InlineDirective;
import net.cupmanager.jangular.annotations.TemplateText;
import net.cupmanager.jangular.nodes.JangularNode;

import org.apache.commons.lang.StringUtils;

/**
 * Matches @{...} with no opening brace inside. An optional backslash before the @ is captured as
 * escaped, and the body is captured as key.
 */
@InlineDirective("(?<escaped>\\\\?)@\\{(?<key>[^{]*?)\\}")
@TemplateText("{=translation}")
public class GsonDirective extends AbstractDirective<GsonDirective.TScope>
{
	public void compile(Map<String, String> attributesObject, JangularNode templateNode, JangularNode contentNode) {}
	
	public static class TScope extends Scope
	{
		@In public Object key;
		@In(literal=true) public String escaped;
		public String translation;
	}
	
	@Override
	public void eval(TScope scope)
	{
		Externalizer e = new Externalizer();
		// The reflection exceptions are only printed. Serialization below runs either way.
		try {
			e.externalizePaths(scope.key, "/rest/", new Externalizer.ExternalizerPathDecorator());
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		}
		scope.translation = new Gson().toJson(scope.key);
		if (!StringUtils.isEmpty(scope.escaped))
		{
			scope.translation = scope.translation.replace("\"", "&quot;");
		}
	}
}
