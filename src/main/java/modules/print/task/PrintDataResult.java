/*
 * Carries the TreeNode built by a print task as a task result; getTreeNode returns the same node
 * passed to the constructor.
 */
package modules.print.task;

import common.task.TaskResult;
import common.tree.TreeNode;

/**
 * Result from PrintTask
 */
public class PrintDataResult extends TaskResult {
	    private static final long serialVersionUID = 2784102786225210071L;
	    
	    private TreeNode node;
	    
	    public PrintDataResult(TreeNode node) {
	        this.node = node;
	    }
	    
	    public TreeNode getTreeNode() {
	        return node;
	    }
}
