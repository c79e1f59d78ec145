/*
 * Wraps a name as a CompositeNode, built from a raw string or taken as given, and returns that
 * node's original string.
 */
package common.name.analyze;

import common.name.CompositeNode;
import common.name.StringNode;
import common.name.TagNode;

import java.util.List;

public class NameAnalyzer {

	private CompositeNode name;

	/**
	 * The string is parsed into the node at construction time.
	 */
	public NameAnalyzer(String name) {
		this.name = new CompositeNode(name,0,false);
	}
	
	public NameAnalyzer(CompositeNode name) {
		this.name=name;
	}
	
	public String getOriginalString() {
		return name.getString();
	}
	
	
	public List<StringNode> getStrings() {
		
		return null;
	}
	public List<TagNode> getTags() {
		
		return null;
	}
}
