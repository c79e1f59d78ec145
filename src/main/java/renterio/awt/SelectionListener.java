package renterio.awt;

/**
 * Told when a CustomComponent is selected or deselected.
 */
public interface SelectionListener {

	void select(CustomComponent component, boolean selected);
}
