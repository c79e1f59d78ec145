/*
 * Writes a tree as XML text, optionally preceded by an XML declaration. Each element gets its
 * labeled, escaped attributes, then its children, then its own escaped content after them; with
 * closedTags set, a node with no children and empty content becomes a self-closing tag.
 */
package common.tree;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class TreePrinter_XML {

	public boolean printXMLDeclaration = true;
	public boolean closedTags = true;
	
	public void printTree(TreeNode root, Writer writer, Labeler labeler) throws IOException {
		if(printXMLDeclaration) {
			writer.write("<?xml version=\"1.0\"?>\n");
		}
		printNode(root, writer, labeler);
		writer.flush();
	}
	
	private String escapeEntities(String str) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again.
		str = str.replaceAll("&", "&amp;");
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");
		return str;
	}

	private void printNode(TreeNode node, Writer writer, Labeler labeler) throws IOException {
		writer.write("<" + node.getTag());
		Map<String, Object> attrs = node.getAttributes();
		for(String attr: attrs.keySet()) {
			String value = labeler.label(attrs.get(attr));
			
			value = escapeEntities(value);
			
			writer.write(String.format(" %s=\"%s\"", attr, value));
			
		}
		
		String content = labeler.label(node.getContent());
		
		if(node.getChildren().isEmpty() && (content == null || content.isEmpty()) && closedTags) {
			writer.write("/>");
		} else {
			writer.write(">");
			for(TreeNode kid: node.getChildren()) {
				printNode(kid, writer, labeler);
			}
			
			if(content == null)
				content = "";
			
			content = escapeEntities(content);
			
			writer.write(content);
			
			writer.write("</" + node.getTag() + ">");
		}
	}

}
