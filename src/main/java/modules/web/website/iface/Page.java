/*
 * Declares a website page with a list of languages. It looks up its content and URL path by
 * language, and it names the entity it originates from along with that origin's type.
 */
package modules.web.website.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.web.core.util.generator.UrlGeneratorPath;

@SuppressWarnings("unused")
public interface Page extends Entity {
	WebSite getWebSite();
	
	List<Language> getLanguages();
	PageContent getContent(Language language);
	PageContent getContent(Language language, boolean using);
	PageContent getUsableContent(Language language);
	
	UrlGeneratorPath getPath(Language language);
	
	Entity getOrigin();
	String getOriginType();
}
