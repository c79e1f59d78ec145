/*
 * A scrolling panel of clickable text choices, one per list item. Each choice's label is fetched
 * in the background through a Labels callback. Every choice gets its own Interactions helper, set
 * to radio mode or not. Any action on a choice triggers refreshSelection, which reads the
 * selection through the first choice's Interactions and reports the underlying items to the
 * SelectionListener. Each choice captures the labels object when it is created, so setLabels must
 * come before setContent.
 */
package valberio;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

public class ChoicePanel<T> extends JPanel {
	public static interface SelectionListener<T> {
		public void selectionChanged(List<T> selection);
	}

	public static interface Labels<T> {
		public String getLabel(T object);
	}

	protected JPanel panel;

	private Labels<T> labels;

	protected static class Choice<T> extends JLabel implements Interactive {
		/**
		 * getLabel runs off the event thread, and the result is applied in done on the event
		 * thread. A failure in getLabel is only printed and leaves the label text empty.
		 */
		private class LabelLoader extends SwingWorker<String, Void> {
			@Override
			protected String doInBackground() throws Exception {
				return labels.getLabel(object);
			}

			protected void done() {
				try {
					setText(get());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private Labels<T> labels;
		private T object;
		private Interactions interactions;

		public Choice(T object, Labels<T> labels) {
			this.labels = labels;
			this.object = object;
			this.interactions = new Interactions(this);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setHorizontalAlignment(CENTER);
			new LabelLoader().execute();
			// The height is pinned at 30 pixels. A width of 0 leaves the width to the grid layout.
			setPreferredSize(new Dimension(0, 30));
			setMinimumSize(new Dimension(0, 30));
			setMaximumSize(new Dimension(0, 30));
		}

		@Override
		public Interactions getInteractions() {
			return interactions;
		}

		@Override
		public void update() {
			repaint();
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Dimension d = getSize();
			Graphics2D g2D = (Graphics2D) g.create();
			if (interactions.isSelected()) {
				g2D.setColor(Color.BLUE);
				g2D.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.3f));
				g2D.setStroke(new BasicStroke(3));
				g2D.drawRect(1, 1, d.width - 4, d.height - 3);
			}
			// Hover uses the same rectangle as selection and is drawn after it, so orange paints
			// over blue when both apply.
			if (interactions.isHoover()) {
				g2D.setColor(Color.ORANGE);
				g2D.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.3f));
				g2D.setStroke(new BasicStroke(3));
				g2D.drawRect(1, 1, d.width - 4, d.height - 3);
			}
			g2D.dispose();
		}
	}

	protected List<Component> choices = new ArrayList<Component>();

	private ChoicePanel.SelectionListener<T> listener;
	private boolean radio;

	public ChoicePanel(boolean radio, boolean vertical) {
		setLayout(new GridBagLayout());
		this.radio = radio;
		panel = new JPanel();
		
		// In vertical mode the grid has three columns with rows added as needed and an
		// always-visible vertical scroll bar. Otherwise items form one row that grows rightward,
		// with a horizontal scroll bar only when needed.
		if(vertical)
			panel.setLayout(new GridLayout(0, 3, 2, 2));
		else
			panel.setLayout(new GridLayout(1, 0, 2, 2));
		panel.setBackground(Color.WHITE);
		JScrollPane scroll = new JScrollPane(panel, vertical ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : JScrollPane.VERTICAL_SCROLLBAR_NEVER, vertical ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		GridBagConstraints gbc = new GridBagConstraints();
		// The scroll pane sits in row 1, spans two columns, and fills all free space inside
		// 5-pixel insets.
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 100;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 100;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		add(scroll, gbc);
	}

	public void setLabels(Labels<T> labels) {
		this.labels = labels;
	}

	public void setContent(List<T> list) {
		panel.removeAll();
		choices.clear();
		for (T object : list)
			choices.add(panel.add(createChoice(object)));
		panel.revalidate();
		panel.repaint();
		refreshSelection();
	}

	public void setContent(T... list) {
		panel.removeAll();
		choices.clear();
		for (T object : list)
			choices.add(panel.add(createChoice(object)));
		refreshSelection();
	}

	private Choice<T> createChoice(T object) {
		Choice<T> choice = new Choice<T>(object, labels);
		choice.getInteractions().setRadio(radio);
		choice.getInteractions().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshSelection();
			}
		});
		return choice;
	}

	public void refreshSelection() {
		if (listener != null) {
			// Nothing is reported without a listener. An empty panel reports an empty list rather
			// than reading a choice.
			if (panel.getComponentCount() == 0) {
				listener.selectionChanged(new ArrayList<T>());
			} else {
				// Every panel child is assumed to be Interactive. Only the first child's
				// Interactions is asked for the selection, and each chosen item is unwrapped from
				// its Choice.
				Interactive i = (Interactive) panel.getComponent(0);
				List<Choice<T>> list = i.getInteractions().<Choice<T>> getSelection();
				List<T> selection = new ArrayList<T>();
				for (Choice<T> choice : list) {
					selection.add(choice.object);
				}
				listener.selectionChanged(selection);
			}
		}
	}

	public void setSelectionListener(ChoicePanel.SelectionListener<T> listener) {
		this.listener = listener;
	}
}
