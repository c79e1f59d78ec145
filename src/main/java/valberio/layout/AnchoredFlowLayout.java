package valberio.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.Map;

/**
 * A FlowLayout that writes where it placed each child into the given map, so that children moved
 * aside for a moment (while something is dragged over them) can be put back at their anchor.
 */
@SuppressWarnings("serial")
public class AnchoredFlowLayout extends FlowLayout {
	private Map<Component, Point> anchors;

	public AnchoredFlowLayout(Map<Component, Point> anchors, int align) {
		super(align);
		this.anchors = anchors;
	}

	@Override
	public void layoutContainer(Container target) {
		super.layoutContainer(target);
		synchronized (target.getTreeLock()) {
			anchors.clear();
			for (Component c : target.getComponents()) {
				anchors.put(c, c.getLocation());
			}
		}
	}
}
