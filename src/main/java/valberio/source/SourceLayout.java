package valberio.source;

import valberio.Centered;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;

/**
 * Lays the source buttons out in a row, one slot each, centred on the panel's middle line. Centered
 * children are placed by their centre, so their animated size changes grow around it.
 */
public class SourceLayout implements LayoutManager {
	private static final int SLOT = 90;
	private static final int MARGIN = 10;

	public void addLayoutComponent(String name, Component comp) {
	}

	public void layoutContainer(Container parent) {
		int y = parent.getHeight() / 2;
		int x = MARGIN + SLOT / 2;
		for (Component c : parent.getComponents()) {
			if (c instanceof Centered) {
				((Centered) c).setCenter(new Point(x, y));
			} else {
				Dimension d = c.getPreferredSize();
				c.setBounds(x - d.width / 2, y - d.height / 2, d.width, d.height);
			}
			x += SLOT;
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(2 * MARGIN + parent.getComponentCount() * SLOT, 100);
	}

	public void removeLayoutComponent(Component comp) {
	}
}
