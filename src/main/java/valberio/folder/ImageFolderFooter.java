/*
 * A plain white panel; FileDropper puts its progress bar and counter into it.
 */
package valberio.folder;

import java.awt.Color;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ImageFolderFooter extends JPanel {
    public ImageFolderFooter() {
        setBackground(Color.WHITE);
    }
}
