package renterio;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

import renterio.main.HeaderComposite;
import renterio.util.GUI;

/**
 * A composite with a header text on top, similar to a Group.
 *
 */
public class Group extends HeaderComposite{
	//Visibility is tracked locally
	private boolean visible=true;

	public Group(Composite parent, int type) {
		super(parent, type|0x800000|0x40|1);
	}
	
	//Hides the header label when the text is empty
	public void setText(String string){
		// Null also counts as empty.
		if (StringUtils.isEmpty(string)){
			label.setVisible(false);
		}
		GUI.setText(label, string);
	}

	/**
	 * Also sets the color on the body and the header.
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// body is checked for null; header is not.
		if (body!=null){
			body.setBackground(color);
		}
		header.setBackground(color);
	}
	
	@Override
	/**
	 * When invisible, take no space
	 */
	public Point computeSize(int hint, int hint2) {
		// A size of 0,0 makes the parent layout give a hidden group no space.
		if (visible){
			return super.computeSize(hint, hint2);
		}else{
			return new Point(0, 0);
		}
	}
	@Override
	public Point computeSize(int wHint, int hHint, boolean b) {
		if (visible){
			return super.computeSize(wHint, hHint, b);
		}else{
			return new Point(0, 0);
		}
	}
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// isVisible returns this flag, not the parent chain's state.
		this.visible = visible;
	}
	@Override
	public boolean isVisible() {
		return visible;
	}
}
