/*
 * Writes a tree as nested brace blocks: each node gets its tag and labeled attribute values, then
 * its children keyed by their tag and separated by commas and newlines; node content is not
 * written. Output is flushed once at the end.
 */
package common.tree;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class  TreePrinter_JSON {

	public void printTree(TreeNode root, Writer writer, Labeler labeler) throws IOException {
		printNode(root, writer, labeler);
		writer.flush();
	}
	
	private void printNode(TreeNode node, Writer writer, Labeler labeler) throws IOException {
		writer.write("{");
		writer.write(String.format(" tag: \"%s\", ", node.getTag()));
		Map<String, Object> attrs = node.getAttributes();
		for(String attr: attrs.keySet()) {
			String value = labeler.label(attrs.get(attr));
			
			writer.write(String.format(" %s: \"%s\", ", attr, value));
			
		}

		int i = 0;
		for(TreeNode kid: node.getChildren()) {
			if(i > 0)
				writer.write(",\n");
			writer.write(kid.getTag() + ": ");
			printNode(kid, writer, labeler);
			i++;
		}
		
		writer.write("}\n");
	}

}
