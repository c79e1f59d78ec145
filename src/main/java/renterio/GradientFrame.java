/*
 * Draws a highlight border inside a composite: a 2-pixel solid bar down the left edge in the title
 * background color, and 2-pixel horizontal gradient strips along the top and bottom. setVisible
 * serves as the toggle. It disposes any earlier border children, and for true it creates three new
 * ones and places them with a FormLayout that has no margins or spacing. The composite's own
 * visibility is not passed to the superclass.
 */
package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.util.GUI;

public class GradientFrame extends Composite{
	/**
	 * Holds the left bar, the top strip and the bottom strip; entry 0 shows whether a border
	 * currently exists.
	 */
	private Composite[] frames=new Composite[3];
	
	/**
	 * Frame around composite with a solid color on the left side
	 * and gradients on the top and bottom sides.
	 * @param parent
	 * @param style
	 */
	public GradientFrame(final Composite parent, int style) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		setLayout(layout);
	}

	@Override
	/**
	 * Show the frame when highlight is true, otherwise remove it.
	 */
	public void setVisible(boolean highlight) {
		// All three children are created together, so checking the first is enough to know whether
		// to dispose them.
		if (frames[0]!=null&&!frames[0].isDisposed()){
			for (Composite frame:frames){
				frame.dispose();
			}
		}
		if (highlight){
			frames[0] = new Composite(this, SWT.NONE);
			frames[0].setBackground(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND));
			frames[1] = new GradientComposite(this, SWT.HORIZONTAL);
			frames[2] = new GradientComposite(this, SWT.HORIZONTAL);

			FormData data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.left = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(100, 0);
			data.width = 2;
			frames[0].setLayoutData(data);

			data = new FormData();
			data.top = new FormAttachment(0, 0);
			// The strips start 2 px from the left, where the left bar ends.
			data.left = new FormAttachment(0, 2);
			data.right = new FormAttachment(100);
			data.height = 2;
			frames[1].setLayoutData(data);

			data = new FormData();
			data.bottom = new FormAttachment(100, 0);
			data.left = new FormAttachment(0, 2);
			data.right = new FormAttachment(100, 0);
			data.height = 2;
			frames[2].setLayoutData(data);
			layout();
		}
	}
}
