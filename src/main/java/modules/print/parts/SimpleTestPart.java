/*
 * Builds a fixed Simple node with constant text, independent of any input.
 */
package modules.print.parts;

import common.tree.TreeNode;

public class SimpleTestPart implements PrintPart {

    @Override
    public TreeNode build() {
        TreeNode simple = new TreeNode("Simple");
        simple.setContent("Lite rolig testdata! Lite rolig testdata!");
        return simple;
    }
}
