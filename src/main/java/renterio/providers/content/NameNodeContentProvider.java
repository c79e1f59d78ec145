/*
 * Exposes a tree of name nodes to JFace and derives each node's children from its concrete type.
 * The input's own children become the roots. Leaf status is found by computing the children.
 */
package renterio.providers.content;

import common.name.CompositeNode;
import common.name.EmptyNode;
import common.name.PluralNode;
import common.name.StringNode;
import common.name.SwitchNode;
import common.name.TagNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class NameNodeContentProvider implements ITreeContentProvider {

	public NameNodeContentProvider() {
	}
	
	@Override
	public Object[] getChildren(Object object) {
		if (object instanceof StringNode || object instanceof EmptyNode)
			return new Object[0];
		
		if (object instanceof CompositeNode) {
			return ((CompositeNode)object).getNodes().toArray();
		}
		
		if (object instanceof TagNode) {
			TagNode tn = (TagNode)object;
			
			// The link check comes before switch, and switch before plural, so a tag that is both
			// switch and plural lists only its key and switch node.
			if (tn.isLink())
				return new Object[0];
			
			if (tn.isSwitch()) {
				return new Object[] {tn.getKeyNode(), tn.getSwitchNode()};
			}
			
			if (tn.isPlural()) {
				return new Object[] {tn.getKeyNode(), tn.getPluralNode()};
			}
			
			return new Object[] {tn.getKeyNode()};
		}
	
		if (object instanceof SwitchNode) {
			return ((SwitchNode)object).getNodes().toArray();
		}
	
		if (object instanceof PluralNode) {
			return ((PluralNode)object).getNodes().toArray();
		}
		
		return new Object[0];
	}

	@Override
	public Object getParent(Object object) {
		// Parents are never computed here; any caller that asks for one gets this exception.
		throw new UnsupportedOperationException("NameNodes has no parents!");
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
