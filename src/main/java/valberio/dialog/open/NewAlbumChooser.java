/*
 * Form for creating a new album, with a title field and a description area. Each key release in
 * the title re-checks it and enables the dialog's Open button only when the title is non-empty,
 * and init resets that state. run then creates the album for the current cup, user and edition and
 * opens it as a folder in the main panel.
 */
package valberio.dialog.open;

import common.T;
import common.context.Context;

import valberio.ValbeRioMain;
import valberio.MainPanel;
import valberio.source.AlbumFolder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import modules.web.website.iface.WebAlbum;
import modules.web.website.impl.Gallery;

public class NewAlbumChooser extends JPanel {
	private OpenDialog dialog;
	private JTextField title;
	private JTextArea description;

	public NewAlbumChooser(final OpenDialog d) {
		this.dialog = d;
		this.setLayout(new GridBagLayout());
		JLabel label = new JLabel(T.T("Titel på det nya albumet:"), SwingConstants.RIGHT);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.insets = new Insets(5,5,5,5);
		this.add(label, gbc);

		title = new JTextField();
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 2;
		gbc.insets = new Insets(5,5,5,5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(title, gbc);
		title.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only an empty string fails, so a title of spaces such as "   " passes and
				// enables Open.
				if (title.getText().isEmpty()) {
					dialog.setWarning(T.T("Albumet måste ha ett namn!"));
					dialog.open.setEnabled(false);
				} else {
					dialog.setInformation(T.T("Klicka på Öppna för att lägga till och öppna albumet."));
					dialog.open.setEnabled(true);
				}
			}
		});

		label = new JLabel(T.T("Beskrivning"), SwingConstants.CENTER);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		// REMAINDER makes this heading, and the area below it, span both columns under the label
		// and the title field.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(15,5,5,5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(label, gbc);
		description = new JTextArea();
		// Reuses the text field's border so the area is framed like the title field.
		description.setBorder(title.getBorder());
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 2;
		gbc.weighty = 2;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		this.add(description, gbc);
	}
	public void run(MainPanel mainPanel) {
		// The typed title fills two arguments of createAlbum, followed by the description; the
		// user and cup come from the shared context.
		WebAlbum wa = Gallery.createAlbum(Context.getContext().getCup(), Context.getContext().getUser(), ValbeRioMain.edition(), title.getText(), title.getText(), description.getText()); 
		AlbumFolder folder = new AlbumFolder(wa);
		mainPanel.add(folder);
	}
	/**
	 * Clears the title left from a previous use and puts the cursor in the field. Open waits for a
	 * new title.
	 */
	public void init() {
		title.setText("");
		dialog.open.setEnabled(false);
		title.requestFocus();
	}

}
