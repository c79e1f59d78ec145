package valberio.source;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * Panel that lays out its content with a SourceLayout.
 */
public class SourcePanel extends JPanel{
	
	/**
	 * Children are positioned by SourceLayout on a white background.
	 */
	public SourcePanel(){
		setLayout(new SourceLayout());
		setBackground(Color.white);
	}
}
