package valberio.dialog.open;

import common.T;

import valberio.Book;
import valberio.MainPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

/**
 * A dialog used to view the options to open sources. Manages a book of panels.
 */
public class OpenDialog extends JDialog {

	/** Label with instruction or error message. */
	private JLabel information;

	/** Book with all pages. */
	private Book book;

	/** Page to open a play day. */
	private PlayDayChooser playDayPage;

	/** Page to open an album. */
	private AlbumChooser albumPage;

	/** Page to open an new album. */
	private NewAlbumChooser newAlbumPage;

	/** Page to open an location/event image folder. */
	private LocationChooser locationPage;

	/** Main panel of source options. */
	private JPanel mainPage;

	/** Button to cancel or go back. */
	private JButton cancel;

	/** Button to complete. */
	JButton open;

	/** Description of basic function. */
	private String description;

	/** The panel with all folders to upload. */
	private MainPanel mainPanel;

	/**
	 * Constructs a open dialog.
	 * @param main panel where folders will be added
	 * @param title dialog
	 * @param description to show before first warning or information
	 */
	public OpenDialog(MainPanel main, String title, String description) {
		this.description = description;
		mainPanel = main;
		// Modal, so setVisible(true) blocks the caller until one of the buttons or the skip tile
		// hides the dialog. The window's own close button does nothing.
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(600, 450);
		setResizable(false);
		Container body = getContentPane();

		setTitle(title);
		body.setLayout(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);

		// Top panel
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		body.add(panel, gbc);

		// Title
		JLabel info = new JLabel();
		// Buttons use the look-and-feel label font, while the title uses a fixed bold font.
		Font font = UIManager.getFont("Label.font");
		Font small = font.deriveFont(10);
		Font large = new Font("Verdana", Font.BOLD, 12);
		info.setLayout(new GridBagLayout());
		info.setText(title);
		info.setFont(large);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets = insets;
		gbc.weighty = 10;
		panel.add(info, gbc);

		// Description and warnings
		information = new JLabel();
		information.setText(description);
		information.setFont(small);
		// Zero preferred width keeps long messages from widening the dialog. The fixed height of
		// 20 keeps the layout still when text or icons change.
		information.setPreferredSize(new Dimension(0, 20));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.weighty = 10;
		gbc.insets = new Insets(0, 5, 10, 5);
		panel.add(information, gbc);

		// Line
		JSeparator separator = new JSeparator();
		gbc = new GridBagConstraints();
		separator.setForeground(Color.LIGHT_GRAY);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets = new Insets(0, 0, 15, 0);
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		body.add(separator, gbc);

		// Book
		book = new Book();
		book.setBackground(Color.WHITE);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 3;
		gbc.insets = new Insets(15, 15, 15, 15);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 10;
		body.add(book, gbc);

		// Pages
		createPages();

		// Line
		separator = new JSeparator();
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		separator.setForeground(Color.LIGHT_GRAY);
		body.add(separator, gbc);

		// Button panel
		JLabel label = new JLabel();
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.insets = insets;
		gbc.weightx = 1;
		body.add(label, gbc);

		// Start button
		open = new JButton(T.T("Öppna"));
		open.setFont(font);
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 5;
		gbc.insets = insets;
		body.add(open, gbc);
		open.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Only the chooser on the current page adds folders. The dialog is then hidden,
				// whichever page was showing.
				if (book.getCurrentPage() == playDayPage)
					playDayPage.run(mainPanel);
				if (book.getCurrentPage() == albumPage)
					albumPage.run(mainPanel);
				if (book.getCurrentPage() == locationPage)
					locationPage.run(mainPanel);
				if (book.getCurrentPage() == newAlbumPage)
					newAlbumPage.run(mainPanel);
				setVisible(false);
			}
		});
		// Starts disabled; a chooser enables it through the package-visible field once its
		// selection is complete.
		open.setEnabled(false);
		open.requestFocus();

		// Cancel/back button
		cancel = new JButton(T.T("Stäng"));
		cancel.setFont(font);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.insets = insets;
		body.add(cancel, gbc);
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// On the main page this closes the dialog. On any other page it returns to the
				// main page, restores the button text and the description.
				if (book.getCurrentPage() == mainPage) {
					setVisible(false);
				} else {
					open.requestFocus();
					book.turnTo(mainPage);
					cancel.setText(T.T("Stäng"));
					removeInformation();
				}
			}
		});
	}

	/**
	 * Adds all pages to the book and to this dialog.
	 */
	private void createPages() {
		// The order pages are added in does not decide the first page shown; createPages ends by
		// turning to mainPage.
		playDayPage = new PlayDayChooser(this);
		book.add(playDayPage);
		locationPage = new LocationChooser(this);
		book.add(locationPage);
		mainPage = new JPanel();
		book.add(mainPage);
		albumPage = new AlbumChooser(this);
		book.add(albumPage);
		newAlbumPage = new NewAlbumChooser(this);
		book.add(newAlbumPage);

		// Main page
		mainPage.setLayout(new GridBagLayout());

		// Play day button
		final Choice playDay = new Choice();
		playDay.setTitle(T.T("Speldag"));
		playDay.setDescription(T.T("Ladda upp bilder från en speldag från en plan"));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 10, 10);
		// Row 0 splits extra width 2:2:1, so the "+" tile gets a fifth of it. The 2-pixel insets
		// between Album and "+" keep them visually paired.
		gbc.weightx = 2;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		mainPage.add(playDay, gbc);
		playDay.getInteractions().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (playDay.getInteractions().isSelected()) {
					// The tile is deselected again, so it is not still selected when the user
					// comes back to the main page.
					playDay.getInteractions().setSelected(false);
					book.turnTo(playDayPage);
					// Runs after turning the page so the day selection is refreshed each time the
					// page is opened.
					playDayPage.init();
					cancel.setText(T.T("Tillbaka >"));
				}
			}
		});

		// Gallery button
		final Choice gallery = new Choice(true);
		gallery.setTitle(T.T("Album"));
		gallery.setDescription(T.T("Ladda upp bilder till ett album"));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 10, 2);
		gbc.weightx = 2;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		mainPage.add(gallery, gbc);
		gallery.getInteractions().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (gallery.getInteractions().isSelected()) {
					gallery.getInteractions().setSelected(false);
					book.turnTo(albumPage);
					albumPage.refreshSelection();
					cancel.setText(T.T("< Tillbaka"));
				}
			}
		});

		// New gallery button
		final Choice newGallery = new Choice(true);
		newGallery.setTitle("+");
		newGallery.setDescription(T.T("Nytt album"));
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 2, 10, 10);
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		mainPage.add(newGallery, gbc);
		newGallery.getInteractions().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (newGallery.getInteractions().isSelected()) {
					newGallery.getInteractions().setSelected(false);
					book.turnTo(newAlbumPage);
					newAlbumPage.init();
					cancel.setText(T.T("< Tillbaka"));
				}
			}
		});

		// Location button
		final Choice location = new Choice();
		location.setTitle(T.T("Platsbilder"));
		location.setDescription(T.T("Lägg upp bilder på en utav turneringens platser eller händelser"));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.weightx = 2;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		mainPage.add(location, gbc);
		location.getInteractions().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (location.getInteractions().isSelected()) {
					location.getInteractions().setSelected(false);
					book.turnTo(locationPage);
					locationPage.init();
					cancel.setText(T.T("Tillbaka >"));
				}
			}
		});

		// No image folder button
		final Choice none = new Choice();
		none.setTitle(T.T("Hoppa över"));
		none.setDescription(T.T("Gå direkt till bilduppladdningen"));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.weightx = 2;
		gbc.weighty = 1;
		// Zero equals GridBagConstraints.REMAINDER, so this tile spans the rest of row 1, i.e.
		// columns 1 and 2.
		gbc.gridwidth = 0;
		gbc.fill = GridBagConstraints.BOTH;
		mainPage.add(none, gbc);
		none.getInteractions().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (none.getInteractions().isSelected()) {
					// Hides the dialog without adding any folder.
					setVisible(false);
				}
			}
		});

		mainPage.validate();
		book.turnTo(mainPage);
	}

	/**
	 * Sets the label of this dialog to a warning text.
	 * @param text of the warning
	 */
	public void setWarning(String text) {
		information.setText(text);
		information.setIcon(getImage("warning.png"));
	}

	/**
	 * Sets the label of this dialog to an informative text.
	 * @param text of the information
	 */
	public void setInformation(String text) {
		information.setText(text);
		information.setIcon(getImage("information.png"));
	}

	/**
	 * Returns an image with a specific file name.
	 * @param filename of the image
	 * @return an image from the class path, or else from the images directory
	 */
	private ImageIcon getImage(String filename) {
		// Looks on the class path first. Otherwise the path is resolved relative to the working
		// directory.
		URL url = getClass().getClassLoader().getResource("images/valberio/" + filename);
		if (url != null) {
			return new ImageIcon(url);
		} else {
			return new ImageIcon("images/valberio/" + filename);
		}
	}

	/**
	 * Restores the information label to the description and removes its icon.
	 */
	public void removeInformation() {
		// Clears any warning or information icon along with the text.
		information.setText(description);
		information.setIcon(null);
	}
}
