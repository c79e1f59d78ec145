/*
 * Labels entities with the description from EntityDescriptionWrapper in the context language,
 * falling back to Swedish when the context has none; null gives an empty string, and any other
 * object gives its toString.
 */
package renterio.providers.label;

import common.context.Context;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;

public class EntityDescriptionLabelProvider extends StandardLabelProvider {

	private EntityDescriptionWrapper.EntityDescriptionContext c;
	private Language lang;

	public EntityDescriptionLabelProvider(EntityDescriptionWrapper.EntityDescriptionContext c) {
		this.c = c;
		// The language is read once at construction, so later changes to the context do not affect
		// this provider.
		lang = Context.getContext().getLanguage().or(LanguageImpl.svenska());
	}

	@Override
	public String getText(Object o) {
		if (o == null)
			return "";
		if (o instanceof Entity)
			return EntityDescriptionWrapper.describe((Entity)o, c).get(lang);
		return o.toString();
	}

}
