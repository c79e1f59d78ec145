/*
 * Renders inline [[key]] or [[key::default]] markers as translated static text for the language of
 * the current web request. The translation field is what the template text outputs. compile does
 * nothing, so all the work happens in eval, each time the marker is evaluated.
 */
package modules.web.core.jangular;

import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.web.core.WebRequest;

import net.cupmanager.jangular.AbstractDirective;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;
import net.cupmanager.jangular.annotations.In;
import net.cupmanager.jangular.annotations.InlineDirective;
import net.cupmanager.jangular.annotations.TemplateText;
import net.cupmanager.jangular.nodes.JangularNode;

import org.apache.commons.lang.StringUtils;

/**
 * The key is matched lazily up to the first "::" or "]]". For example, [[Web.Title::Welcome]]
 * gives the key Web.Title and the default Welcome, while [[Web.Title]] leaves defaultTranslation
 * unset.
 */
@InlineDirective("\\[\\[(?<key>.*?)(?:::(?<defaultTranslation>.*?))?\\]\\]")
@TemplateText("{=translation}")
public class InlineTranslationDirective extends AbstractDirective<InlineTranslationDirective.InlineTranslationScope>
{
	@Context
	public WebRequest wr;
	
	public void compile(Map<String, String> attributesObject, JangularNode templateNode, JangularNode contentNode) {}
	
	public static class InlineTranslationScope extends Scope
	{
		@In
		public String key;
		
		@In
		public String defaultTranslation;
		
		public String translation;
	}
	
	@Override
	public void eval(InlineTranslationScope scope)
	{
		Language lang = wr.getLanguage();
		// Resolves the key as static text in the request's language. A key that still reads back as
		// itself takes the marker's default text first.
		Text text = TextImpl.getStatic(scope.key);
		if (!StringUtils.isEmpty(scope.defaultTranslation) && scope.key.equals(text.get())) {
			text.set(scope.defaultTranslation);
		}
		scope.translation = text.get(lang);
	}
}
