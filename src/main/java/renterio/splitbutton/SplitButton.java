package renterio.splitbutton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import renterio.DropDownButton;

/**
 * A button that opens its menu of choices; fill the menu through getMenu. A drop-down mark
 * follows the text.
 */
public class SplitButton extends DropDownButton {

	/**
	 * SWT.DROP_DOWN in the style asks for the drop-down button itself, which is a push button.
	 */
	public SplitButton(Composite parent, int style) {
		super(parent, (style & ~SWT.DROP_DOWN) | SWT.PUSH);
	}

	/**
	 * The menu of choices (not a context menu).
	 */
	@Override
	public Menu getMenu() {
		return dropDownMenu;
	}

	@Override
	public void setText(String text) {
		super.setText(text + " \u25be");
	}
}
