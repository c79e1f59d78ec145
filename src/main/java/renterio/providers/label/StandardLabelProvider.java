package renterio.providers.label;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;

/**
 * Base label provider of the client: JFace's LabelProvider (text from toString, no image) that also
 * answers for colors, with no color of its own.
 */
public class StandardLabelProvider extends LabelProvider implements IColorProvider {

	@Override
	public Color getForeground(Object element) {
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		return null;
	}
}
