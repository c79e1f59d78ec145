package modules.print.parts;

import common.tree.TreeNode;

/**
 * Print part implementation. Used as wrapper for
 * pre-generated xml nodes.
 */
public class PrintPartImpl implements PrintPart {
    
    private TreeNode content;
    
    public PrintPartImpl(TreeNode content) {
        this.content = content;
    }

    @Override
    public TreeNode build() {
        // Returns the same node on every call instead of building a new one.
        return content;
    }

}
