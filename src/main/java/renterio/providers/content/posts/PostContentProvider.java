/*
 * Builds an inspection tree for posts. A PostWrapper expands into text lines for status, action
 * and type-specific details, then its revisions, then its wrapped sub-posts. A PostRevision
 * expands into lines for status, action, date, user email and each stored value. Text lines are
 * plain strings, so they fall through to an empty child list and show as leaves. Leaf status is
 * decided by computing the full child list, and the input's own children are the roots.
 */
package renterio.providers.content.posts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modules.common.impl.EntityDescriptionWrapper;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.PostRevision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PostContentProvider implements ITreeContentProvider {

	
	@SuppressWarnings("deprecation")
	@Override
	public Object[] getChildren(Object object) {
		if (object instanceof PostWrapper) {
			PostWrapper post = (PostWrapper)object;
			List<Object> children = new ArrayList<Object>();
			children.add("Status: "+post.getStatus());
			children.add("Action: "+post.getAction());
			// These checks are separate ifs, not else-if, so a wrapper that matches several types
			// adds one line for each match.
			if (post instanceof TeamSubPostWrapper) {
				children.add("Category: "+((TeamSubPostWrapper)post).getCategory().getName().get("name"));
			}
			if (post instanceof TeamTeamleaderSubPostWrapper) {
				children.add("Lagledare: "+((TeamTeamleaderSubPostWrapper)post).getName().get("name"));
			}
			// A missing lodging alternative or extra adds no line, while a missing product variant
			// or license below adds an explicit null line.
			if (post instanceof LodgingSubPostWrapper) {
				LodgingAlternative la = ((LodgingSubPostWrapper)post).getLodgingAlternative();
				if (la != null)
					children.add("Boendealt: "+la.getCompleteNameString());
			}
			if (post instanceof LodgingExtraSubPostWrapper) {
				LodgingAlternativeExtra la = ((LodgingExtraSubPostWrapper)post).getLodgingAlternativeExtra();
				if (la != null)
					children.add("Extra: "+la.getNameString());
			}
			if (post instanceof ShoppingSubPostWrapper) {
				ShoppingSubPostWrapper sspw = (ShoppingSubPostWrapper)post;
				if (sspw.getVariant() != null)
					children.add("ProductVariant: "+sspw.getVariant().getName().get("name"));
				else
					children.add("ProductVariant: null");
			}
			if (post instanceof LocalRefereeLicensePostWrapper) {
				LocalRefereeLicensePostWrapper lrlpw = (LocalRefereeLicensePostWrapper)post;
				if (lrlpw.getLicense() != null)
					children.add("License: "+EntityDescriptionWrapper.describe(lrlpw.getLicense(),EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get()+" ("+lrlpw.getLicense().getEdition().getNameString()+")");
				else 
					children.add("License: null");
			}
			// Revisions are ordered as the last one, then the last approved one, then the rest;
			// each is removed from the list first so the rest does not repeat it.
			PostRevision last = post.getPost().getLastRevision();
			PostRevision approved = post.getPost().getLastApprovedRevision();
			List<PostRevision> revisions = post.getPost().getRevisions();
			if (last != null) {
				children.add(last);
				revisions.remove(last);
			}
			if (approved != null) {
				children.add(approved);
				revisions.remove(approved);
			}
			children.addAll(revisions);
			
			// Sub-posts come after all revisions.
			children.addAll(post.getSubPosts().getWrappedList());
			return children.toArray();
		} else if (object instanceof PostRevision) {
			PostRevision rev = (PostRevision)object;
			List<Object> children = new ArrayList<Object>();
			// A new formatter is built on each call; the pattern gives year/month/day and then
			// 24-hour time to the second.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			children.add("Status: "+rev.getStatus());
			children.add("Action: "+rev.getAction());
			children.add("Date: "+sdf.format(rev.getCreationDate()));
			if (rev.getUser() != null)
				children.add("Person: "+rev.getUser().getEmail());
			Map<String,String> values = rev.getValues();
			// Values follow the map's own iteration order, one "name => value" line each.
			for (String name:values.keySet()) {
				children.add(name+" => "+values.get(name));
			}
			return children.toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object object) {
		// A wrapper's parent is the wrapper of its post's parent post, and a revision's parent is
		// the wrapper of its own post.
		if (object instanceof PostWrapper) {
			PostWrapper post = (PostWrapper)object;
			return post.getPost().getParent().wrap();
		}
		if (object instanceof PostRevision) {
			PostRevision rev = (PostRevision)object;
			return rev.getPost().wrap();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object object) {
		return getChildren(object).length > 0;
	}

	@Override
	public Object[] getElements(Object object) {
		return getChildren(object);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
