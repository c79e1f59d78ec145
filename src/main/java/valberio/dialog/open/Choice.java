/*
 * A white, clickable panel that shows a bold centred title over a wrapped description. Its mouse
 * interactions are handled by an Interactions object in radio mode. While that object reports
 * hover, paintComponent draws a translucent orange frame, and update repaints so that state
 * changes show.
 */
package valberio.dialog.open;

import valberio.Interactions;
import valberio.Interactive;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class Choice extends JPanel implements Interactive  {
	private JLabel label;
	private JTextArea description;
	private Interactions interactions;
    /**
     * When true, getPreferredSize reports 0x0, so a layout may give the panel no space.
     */
    private boolean zeroSize;

	public Choice(boolean zeroSize) {
	    // Runs the full setup first and then sets the flag, which only getPreferredSize reads.
	    this();
	    this.zeroSize = zeroSize;
	}
	public Choice() {
		this.setLayout(new GridBagLayout());
		this.setBackground(Color.WHITE);
		interactions = new Interactions(this);
		interactions.setRadio(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		Font font = UIManager.getFont("Label.font");
	
		font.deriveFont(10);
		Font large = new Font("Verdana", Font.BOLD, 12);

		label = new JLabel("Titel");
		label.setHorizontalAlignment(JLabel.CENTER);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		label.setFont(large);
		gbc.gridy = 0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(label, gbc);

		description = new JTextArea();
		// Disabled so the description only displays text and cannot be edited.
		description.setEnabled(false);
		description.setWrapStyleWord(true);
		description.setLineWrap(true);
		description.setFont(font);
		// Mouse events over the text area would not reach the panel. Enter, exit and release are
		// therefore passed to the panel's processEvent, so hover and clicks over the description
		// count as if they were on the panel.
		description.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                processEvent(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                processEvent(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                processEvent(e);
            }
		});
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(0,30,10,30);
		gbc.fill = GridBagConstraints.BOTH;
		add(description, gbc);
	}

	public Interactions getInteractions() {
		return interactions;
	}
	public void update() {
		repaint();
	}
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (interactions.isHoover()) {
            Dimension d = getSize();
            Graphics2D g2D = (Graphics2D) g.create();
            g2D.setColor(Color.ORANGE);
            // Draws on a copy of the graphics, so the 30% alpha and the 3-pixel stroke do not
            // carry into later painting.
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            g2D.setStroke(new BasicStroke(3));
            // Inset by one pixel: on a 100x50 panel the frame runs from (1,1) to (98,48), keeping
            // the wide stroke inside the edges.
            g2D.drawRect(1, 1, d.width - 3, d.height - 3);
            g2D.dispose();
        }
    }
    public void setTitle(String title) {
        this.label.setText(title);
    }

    public void setDescription(String description) {
        this.description.setText(description);
    }
    @Override
    public Dimension getPreferredSize() {
        if (zeroSize) {
            return new Dimension(0,0);
        } else {
            return super.getPreferredSize();
        }
    }
}
