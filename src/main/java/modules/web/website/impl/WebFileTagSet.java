/*
 * A set of file tags with queries by context. forType maps a short type word to one entity class
 * and keeps the tags whose loaded context has exactly that class. has checks whether any tag
 * points at a given context id. Because it is a HashSet relying on the tags' own equality,
 * WebFileTagImpl tags that share a context id collapse to one when the set is built.
 */
package modules.web.website.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import modules.common.iface.Entity;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.TeamImpl;
import modules.schedule.impl.ArenaImpl;
import modules.web.website.iface.WebFileTag;

public class WebFileTagSet extends HashSet<WebFileTag> {

	public WebFileTagSet(Collection<WebFileTag> tags) {
		super(tags);
	}

	private static Class strToClass(String type) {
		if ("match".equals(type))
			return MatchImpl.class;
		if ("team".equals(type))
			return TeamImpl.class;
		if ("arena".equals(type))
			return ArenaImpl.class;
		if ("day".equals(type))
			return EditionDayImpl.class;
		if ("club".equals(type))
			return NameClubImpl.class;
		if ("cup".equals(type))
			return CupImpl.class;
		
		// An unknown or null word returns null, which makes forType return an empty set.
		return null;
	}

	public Set<WebFileTag> forType(String type) {
		Set<WebFileTag> tags = new HashSet<>();
		Class c = strToClass(type);
		if (c != null) {
			for (WebFileTag tag : this) {
				// The comparison is on the exact class, so subclasses of the mapped class do not
				// match, and each check loads the tag's context entity.
				if (tag.getContext().getClass() == c)
					tags.add(tag);
			}
		}
		return tags;
	}

	public boolean has(Entity context) {
		return has(context.getId());
	}
	
	/**
	 * This is a linear scan over every tag rather than a hash lookup.
	 */
	public boolean has(int contextId) {
		for (WebFileTag tag : this) {
			if (tag.getContextId() == contextId)
				return true;
		}
		return false;
	}
}
