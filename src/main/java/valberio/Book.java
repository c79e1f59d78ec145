/*
 * A panel that shows one child component at a time as the current page and switches pages with a
 * sliding animation. Switching moves the old page out and the new page in with two position
 * animations started back to back. The direction comes from child order. If the new page comes
 * before the old one, both pages move right; otherwise both move left. The layout only sizes the
 * current page.
 */
package valberio;

import valberio.tasks.Animation;
import valberio.tasks.AnimationMonitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.util.Arrays;

import javax.swing.JPanel;

public class Book extends JPanel {
	private Component page;

	private class BookLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void layoutContainer(Container parent) {
			if (page != null)
				page.setSize(parent.getSize());
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}
	}

	private class PageTurner extends Animation {
		private Point from;
		private Point to;
		private boolean out;

		public PageTurner(boolean turnRight, Component component, boolean out) {
			super(component, AnimationMonitor.Feature.position, 300, 10);
			this.out = out;
			Dimension d = Book.this.getSize();
			if (out) {
				from = component.getLocation();
				if (turnRight)
					to = new Point(d.width, 0);
				else
					to = new Point(-d.width, 0);
			} else {
				// The incoming page is made visible and placed one panel width off to the side it
				// enters from, already at full panel size, so it slides in without resizing.
				component.setVisible(true);
				if (turnRight) {
					from = new Point(-d.width, 0);
					component.setBounds(-d.width, 0, d.width, d.height);
					to = new Point(0, 0);
				} else {
					from = new Point(d.width, 0);
					component.setBounds(d.width, 0, d.width, d.height);
					to = new Point(0, 0);
				}
				component.validate();
			}
		}

		/**
		 * The outgoing page is hidden once it is off screen. The incoming page is snapped to its
		 * exact target, because the integer casts in progress can stop short of it.
		 */
		protected void done() {
			if (out)
				getComponent().setVisible(false);
			else
				getComponent().setLocation(
						new Point((int) to.getX(), (int) to.getY()));
		}

		@Override
		protected void progress(double progress) {
			// The position is linearly interpolated between from and to. For example, moving from
			// (-400,0) to (0,0) at progress 0.25 gives x = -400 + 400 × 0.25 = -300. If the page
			// is already at its target, the animation is stopped.
			if (from.equals(to)) {
				stop();
			} else {
				double dx = to.getX() - from.x;
				double dy = to.getY() - from.y;
				getComponent().setLocation(
						new Point((int) (from.x + dx * progress), (int) (from.y + dy
								* progress)));
			}
		}
	}

	public Book() {
		setLayout(new BookLayout());
	}

	public void turnTo(Component newPage) {
		Dimension d = getSize();
		// A turn is animated only when there is a current page that is still a child. Otherwise
		// the new page is placed directly at full size with no animation.
		if (page != null && Arrays.asList(getComponents()).contains(page)) {
			Component oldPage = page;
			page = newPage;
			boolean found = false;
			boolean turnRight = false;
			// Children are scanned in order. Reaching newPage first sets turnRight. Reaching
			// oldPage first stops the scan with turnRight still false.
			for (Component c : getComponents()) {
				if (!found && c == newPage) {
					turnRight = true;
					break;
				} else if (c == oldPage) {
					break;
				}
			}
			PageTurner ptout = new PageTurner(turnRight, oldPage, true);
			PageTurner ptin = new PageTurner(turnRight, newPage, false);
			AnimationMonitor.start(ptout);
			AnimationMonitor.start(ptin);
		} else {
			page = newPage;
			newPage.setBounds(0, 0, d.width, d.height);
		}
	}

	public Component getCurrentPage() {
		return page;
	}

	public Component getFirstPage() {
		// Returns the child at index 0, so the panel must hold at least one component.
		return getComponent(0);
	}
}
