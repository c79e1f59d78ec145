/*
 * Maps template names to files under web/templates/ and loads them through Velocity under a name
 * that includes the language. exists and load both resolve names through normalizeName, so they
 * agree on which file is meant.
 */
package modules.web.core.util;

import java.io.File;

import modules.common.iface.Language;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;

public class TemplateLoader {

	private Language lang;
	
	public static boolean exists(String name) {
		return new File(normalizeName(name)).exists();
	}
	
	/**
	 * E.g. "pages/services/news/" becomes "services/news/", then "services/news/index", and
	 * finally "web/templates/services/news/index.vm".
	 */
	public static String normalizeName(String name) {		
		// Service templates are stored under services/ instead of pages/services/
		if (name.startsWith("pages/services/")) {
			name = "services/" + name.substring("pages/services/".length());
		}
		
		if (name.endsWith("/")) {
			// A trailing slash points at the directory's index template.
			return normalizeName(name + "index");
		}
		
		if (!name.startsWith("web/templates/")) {
			name = "web/templates/" + name;
		}
		if (!(name.endsWith(".vm") || name.endsWith(".js") || name.endsWith(".css") || name.endsWith(".jnlp") || name.endsWith(".html"))) {
			name = name + ".vm";
		}
		return name.replace("//", "/");
	}
	
	public TemplateLoader(Language lang) {
		this.lang = lang;
	}
	
	public WebTemplate load(String name) throws Exception {
		if (exists(name)) {
			// The language id in parentheses is added only to the name passed to Velocity, not to
			// the checked file path; a missing file returns null instead of throwing.
			String fileName = normalizeName(name) + "(" + lang.getId() + ")";			
			Template tpl = Velocity.getTemplate(fileName);
			return new WebTemplate(tpl);
		}
		else {
			return null;
		}
	}
	
}
