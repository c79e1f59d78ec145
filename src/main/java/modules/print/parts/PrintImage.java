/*
 * Emits an Image node whose data attribute holds the image data and whose type attribute holds the
 * type constant's name, read at build time.
 */
package modules.print.parts;

import common.tree.TreeNode;

import modules.common.iface.EntityImage;

/**
 * Print part that represents an image
 */
public class PrintImage implements PrintPart {
    private EntityImage image;
    
    public PrintImage(EntityImage image) {
        this.image = image;
    }

    @Override
    public TreeNode build() {
        TreeNode node = new TreeNode("Image");
        node.setAttribute("data", image.getData());
        node.setAttribute("type", image.getType().name());
        return node;
    }
}
