package common.tree;

public interface DomFilter {
	public boolean filter(TreeNode node);
}
