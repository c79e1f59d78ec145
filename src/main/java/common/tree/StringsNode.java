/*
 * Each added name becomes a child whose content is the name prefixed with "_", which TextLabeler
 * treats as a key for Name.translate; add(String, Object) stores the given value instead.
 */
package common.tree;

/**
 * A TreeNode named "Strings" with helpers for adding named string children.
 */
public class StringsNode extends TreeNode {

	public StringsNode() {
		super("Strings");
	}

	/**
	 * Attaches itself under parent right after construction.
	 */
	public StringsNode(TreeNode parent) {
		this();
		parent.addChild(this);
	}

	public StringsNode add(Enum ... names) {
		for(Enum name : names) {
			addChild(name.toString()).setContent("_" + name.toString());
		}
		return this;
	}

	public StringsNode add(String ... names) {
		for(String name : names) {
			addChild(name).setContent("_" + name);
		}
		return this;
	}
	
	public StringsNode add(String name, Object value) {
		addChild(name).setContent(value);
		return this;
	}
	
}
