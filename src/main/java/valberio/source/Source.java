/*
 * Provides the shared frame for a photo source: a grey title label above a scroll pane whose body
 * panel stacks added components vertically at full width. A drop target on the scroll pane
 * auto-scrolls while something is dragged near its top or bottom edge and refuses the drop itself.
 * Subclasses supply the sidebar button and fill the body through add and remove.
 */
package valberio.source;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

/**
 * Represents a source that you can search for photos from.
 * Every source must implement the getButton method.
 */
public abstract class Source {
	private JPanel panel = new JPanel();
	private JPanel bodyPanel;
	private JScrollPane body;
	/**
	 * One repeating timer scrolls while a drag hovers near an edge; moving tells whether it is
	 * active, and speed is re-read on each tick, so later dragOver events change the pace of a
	 * running timer.
	 */
	private Timer timer;
	private boolean moving;
	private int speed;
	private JLabel label;

	/**
	 * Stacks children top to bottom, each at its preferred height and at the scroll pane's width
	 * less 20 pixels, with the vertical scrollbar always present; the preferred height is the
	 * children's summed heights, which lets the viewport scroll over the stack.
	 */
	private class ScrollLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void layoutContainer(Container parent) {
			int width = body.getSize().width - 20;
			int y = 0;
			for(Component c : parent.getComponents()) {
				Dimension d = c.getPreferredSize();
				c.setBounds(0, y, width, d.height);
				y += d.height;
			}
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public Dimension preferredLayoutSize(Container parent) {
			int height = 0;
			for(Component c : parent.getComponents()) {
				height += c.getPreferredSize().height;
			}
			return new Dimension(body.getSize().width - 20, height);
		}

		public void removeLayoutComponent(Component comp) {
		}
	}

	public Source() {
		panel.setBackground(Color.WHITE);
		panel.setLayout(new GridBagLayout());
		label = new JLabel();
		label.setFont(new Font("Verdana", Font.BOLD, 12));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setOpaque(true);
		label.setBackground(new Color(230, 230, 230));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 5, 0);
		panel.add(label, gbc);

		bodyPanel = new JPanel();
		bodyPanel.setBackground(Color.WHITE);
		// The vertical scrollbar is always shown and the horizontal one never, matching the layout
		// that fixes child width to the pane.
		body = new JScrollPane(bodyPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(body, gbc);

		body.setBorder(new LineBorder(Color.WHITE, 5));
		body.setBackground(Color.WHITE);
		body.setAutoscrolls(true);

		bodyPanel.setLayout(new ScrollLayout());

		DropTarget dropTarget = new DropTarget();
		dropTarget.setComponent(body);
		try {
			dropTarget.addDropTargetListener(new DropTargetAdapter() {

				@Override
				public void dragOver(DropTargetDragEvent dtde) {
					Point point = dtde.getLocation();

					final BoundedRangeModel model = body.getVerticalScrollBar().getModel();
					// Scroll up
					if ((point.y < 40) && (model.getMinimum() != model.getValue())) {
						// Speed rises as the pointer nears the top: y = 0 gives 14 pixels per
						// tick, y = 39 gives 14 - 9 = 5.
						speed = 14 - point.y / 4;
						// While a timer runs, only the speed is updated and no second timer is
						// started.
						if (moving)
							return;

						moving = true;

						if (timer != null)
							timer.stop();
						timer = new Timer(20, new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								BoundedRangeModel model = body.getVerticalScrollBar().getModel();
								model.setValue(model.getValue() - speed);
								// BoundedRangeModel clamps the value, so repeated subtraction
								// reaches the minimum exactly and the timer stops.
								if (model.getValue() == model.getMinimum()) {
									timer.stop();
									moving = false;
								}
							}
						});
						timer.start();
					}
					// Scroll down
					else if ((point.y > (body.getHeight() - 40)) && model.getMaximum() != model.getValue()) {
						// Speed rises toward the bottom edge: with a height of 400 and y = 395,
						// (395 - 360) / 10 + 4 gives 3 + 4 = 7 pixels per tick.
						speed = ((point.y - (body.getHeight() - 40)) / 10) + 4;
						if (moving)
							return;
						if (timer != null)
							timer.stop();

						moving = true;
						timer = new Timer(20, new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								BoundedRangeModel model = body.getVerticalScrollBar().getModel();
								model.setValue(model.getValue() + speed);
								// The value is clamped at maximum minus extent, so this equality
								// is met once the bottom is reached.
								if ((model.getValue() + model.getExtent()) == model.getMaximum()) {
									timer.stop();
									moving = false;
								}
							}
						});
						timer.start();
					}
					// Stop everything else.
					else {
						// Leaving both edge bands stops the timer and clears moving, so the next
						// approach to an edge starts a fresh timer.
						if (timer != null)
							timer.stop();
						moving = false;
						if (timer != null)
							timer.stop();
					}
				}

				@Override
				public void drop(DropTargetDropEvent dtde) {
					// The panel only serves as a scrolling area during drags and never accepts a
					// drop.
					dtde.rejectDrop();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Get the button that will represent the source button in the sources
	 * panel.
	 * 
	 * @return the button representing this source
	 */
	public abstract SourceComponent getButton();

	/**
	 * Get the panel of this source.
	 * 
	 * @return the panel to be shown
	 */
	public JComponent getPanel() {
		return panel;
	}

	/**
	 * Add a component to the source panel.
	 * 
	 * @param c
	 *            the component to be added
	 * @return the same component as added
	 */
	public Component add(Component c) {
		// Validating both panels recomputes the stacked preferred height so the scroll range
		// follows the new content.
		c = bodyPanel.add(c);
		bodyPanel.validate();
		body.validate();
		return c;
	}

	/**
	 * Remove a component from the source panel.
	 * 
	 * @param c
	 *            the component to be removed
	 */
	public void remove(Component c) {
		bodyPanel.remove(c);
		bodyPanel.validate();
		body.validate();
		body.repaint();
	}

	/**
	 * Set the title of the source.
	 * 
	 * @param text
	 *            the name of the source
	 */
	public void setTitle(String text) {
		label.setText(text);
	}
}
