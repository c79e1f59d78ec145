package common.tree;

import common.Util;
import common.name.Name;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A utility class for creating generic trees, e.g., to convert to XML and JSON.
 *
 */
public class TreeNode implements Serializable {
	private static final long serialVersionUID = -6888212762841747619L;

	private TreeNode parent;
	private List<TreeNode> children = new ArrayList();
	private Object content;
	private String name;
	private Map<String, Object> attributes = new HashMap();
	
	
	public TreeNode(String name) {
		this.name = name;		
	}
	
	public TreeNode getParent() {
		return parent;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A null value is stored as an empty string, so the key still appears as an attribute.
	 */
	public TreeNode setAttribute(String key, Object value) {
		if(value != null)
			attributes.put(key, value);
		else
			attributes.put(key, "");
		return this;
	}
	
	/**
	 * Returns null only for absent keys; present values come back through toString.
	 */
	public String getAttribute(String key) {
		if(!attributes.containsKey(key))
			return null;
		return attributes.get(key).toString();
	}
	
	public TreeNode addChild(String name) {
		TreeNode n = new TreeNode(name);
		n.parent = this;
		children.add(n);
		return n;
	}
	
	public TreeNode markup() {
		return addChild("Markup");
	}
	
	/**
	 * null is ignored; otherwise the node's parent link is set to this node.
	 */
	public void addChild(TreeNode node) {
		if(node != null) {
			node.parent = this;
			children.add(node);
		}
	}

	/**
	 * null becomes an empty string, a TreeNode argument is attached as a child instead of becoming
	 * content, and Name values are refused with a RuntimeException.
	 */
	public TreeNode setContent(Object content) {
		if(content == null)
			content = "";
		
		if(content instanceof Name)
			throw new RuntimeException("NAME!?");
		
		if (content instanceof TreeNode) {
			addChild((TreeNode) content);
		} else {
			this.content = content;
		}

		return this;
	}
	
	public Node toDOM(Document owner, Labeler labeler) {
		// A node named "<text>" renders as a bare DOM text node from its content, ignoring its
		// children and attributes.
		if(name.equals("<text>")) {
			Text textNode = owner.createTextNode(labeler.label(content));
			return textNode;
		}
		
		Element e = owner.createElement(name);
		
		if(content != null)
			labeler.label(content, e); 
		
		for(TreeNode n: children) {
			e.appendChild(n.toDOM(owner, labeler));
		}
		
		for(String key: attributes.keySet()) {
			e.setAttribute(key, labeler.label(attributes.get(key)));
		}

		return e;
	}
	
	public Node toDOM(Document owner, Labeler labeler, DomFilter filter) {
		if(name.equals("<text>")) {
			Text textNode = owner.createTextNode(labeler.label(content));
			return textNode;
		}
		
		Element e = owner.createElement(name);
		
		if(content != null)
			labeler.label(content, e); 
		
		for(TreeNode n: children) {
			if(filter.filter(n)) {
				e.appendChild(n.toDOM(owner, labeler, filter));
			}
		}
		
		for(String key: attributes.keySet()) {
			e.setAttribute(key, labeler.label(attributes.get(key)));
		}

		return e;
	}
	
	/**
	 * Children are filtered first, then the survivors and childLimit go to Util.selectRandom; the
	 * same filter and limit apply at every depth.
	 */
	public Node toDOM(Document owner, Labeler labeler, DomFilter filter, int childLimit) {
		if(name.equals("<text>")) {
			Text textNode = owner.createTextNode(labeler.label(content));
			return textNode;
		}
		
		Element e = owner.createElement(name);
		
		if(content != null)
			labeler.label(content, e);
		
		List<TreeNode> filteredChildren = new ArrayList();
		for(TreeNode n: children) {
			if(filter.filter(n)) {
				filteredChildren.add(n);
			}
		}
		filteredChildren = Util.selectRandom(filteredChildren, childLimit);
		for(TreeNode n: filteredChildren) {
			e.appendChild(n.toDOM(owner, labeler, filter, childLimit));
		}
		
		for(String key: attributes.keySet()) {
			e.setAttribute(key, labeler.label(attributes.get(key)));
		}

		return e;
	}
	
	public Node toDOM(Document owner, Labeler labeler, int childLimit) {
		if(name.equals("<text>")) {
			Text textNode = owner.createTextNode(labeler.label(content));
			return textNode;
		}
		
		Element e = owner.createElement(name);
		
		if(content != null)
			labeler.label(content, e); 
		
		List<TreeNode> _children = Util.selectRandom(children, childLimit);
		for(TreeNode n: _children) {
			e.appendChild(n.toDOM(owner, labeler));
		}
		
		for(String key: attributes.keySet()) {
			e.setAttribute(key, labeler.label(attributes.get(key)));
		}

		return e;
	}
	
	/**
	 * Non-Element nodes are ignored. Direct text children are concatenated into content, element
	 * children become new child nodes filled recursively, and attributes are stored as strings;
	 * existing children are kept.
	 */
	public void fromDOM(Node node) {
		if(node instanceof Element) {
			Element e = (Element) node;
			name = e.getNodeName();
			content = "";
			String text = node.getTextContent();
			
			for(int i = 0; i < e.getAttributes().getLength(); ++i) {
				Node attr = e.getAttributes().item(i);
				setAttribute(attr.getNodeName(), attr.getNodeValue());
			}
			
			for(int i = 0; i < e.getChildNodes().getLength(); ++i) {
				Node child = e.getChildNodes().item(i);
				if(child instanceof Text) {
					content += child.getTextContent();
				}
				else if(child instanceof Element) {
					addChild("").fromDOM(child);
				}
			}
		}
		
	}
	
	public Map<String, Object> getAttributes() {
		return attributes;
	}
	
	public List<TreeNode> getNodes(String tag) {
		List<TreeNode> nodes = new ArrayList();
		
		for(TreeNode node: children) {
			if(node.getTag().equals(tag))
				nodes.add(node);
		}
		
		return nodes;
	}

	/**
	 * Returns a copy, so changing the list does not alter the tree; getAttributes returns the live
	 * map instead.
	 */
	public List<TreeNode> getChildren() {
		return new ArrayList(children);
	}

	public void clear() {
		children.clear();
	}

	public String getTag() {
		return name;
	}

	public Object getContent() {
		return content;
	}

	/**
	 * Leaves map to their content text and inner nodes to nested maps; among children sharing a
	 * name only the last is kept, since later puts replace earlier ones.
	 */
	public Map<String, Object> childrenAsMap() {
		Map<String, Object> map = new HashMap();
		
		for(TreeNode n: children) {
			if(n.children.size() > 0)
				map.put(n.name, n.childrenAsMap());
			else
				map.put(n.name, n.content.toString());
			
		}
		
		return map;
	}
}
