/*
 * Groups print parts under one named node; build calls each child's build in insertion order, so
 * nested containers such as pages give nested trees.
 */
package modules.print.parts;

import common.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Print part container
 */
public class PrintPartContainer implements PrintPart {
    private List<PrintPart> parts = new ArrayList<PrintPart>();
    
    /**
     * This default is always replaced, since the only constructor sets the name.
     */
    private String name = "Container";
    
    public PrintPartContainer(String name) {
        this.name = name;
    }
    
    public void add(PrintPart part) {
        this.parts.add(part);
    }

    @Override
    public TreeNode build() {
        TreeNode container = new TreeNode(name);
        
        for (PrintPart p: parts) {
            container.addChild(p.build());
        }
        
        return container;
    }
    
}
