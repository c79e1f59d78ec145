package modules.print.parts;

import common.tree.TreeNode;

/**
 * Print part interface.
 * Should be implemented by any part that needs to be included in a print report.
 */
public interface PrintPart {
    /**
     * Returns the node this part adds to the report tree.
     */
    public TreeNode build();
}
