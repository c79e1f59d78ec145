/*
 * Lays out ProgressComponent parts left to right in content order, 3 pixels apart and centred
 * vertically in a row 60 high. Selected parts keep their full preferred width. The rest share the
 * remaining width equally and are narrowed to that share when their preferred width is larger.
 */
package renterio.main;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

import renterio.awt.CustomComponent;

public class ProgressLayout extends AbstractLayout {
	
	private static int HEIGHT = 50;
	private ProgressViewer viewer;
	


	public ProgressLayout(ProgressViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void layout(IFigure figure) {
		int lastX = 0;
		int maxX = 0;
		// cs is the figure's own child list, so reversing and sorting it reorder the children
		// themselves. Children whose objects have the same index keep the reversed order, since
		// the sort is stable. Every child must be a ProgressComponent for the casts.
		List<IFigure> cs = figure.getChildren();
		Collections.reverse(cs);
		
		Collections.sort(cs, new Comparator<IFigure>() {

			@Override
			public int compare(IFigure adam, IFigure eve) {
				if (adam == null || eve == null) {
					return 0;
				}
				ProgressComponent ronny = (ProgressComponent)adam;
				ProgressComponent ragge = (ProgressComponent)eve;
				return viewer.indexOf(ronny.getObject()) - viewer.indexOf(ragge.getObject());
			}
			
		});
		
		int width = figure.getSize().width;	
		int count = figure.getChildren().size();
		int preferredSize = 0;
		for (IFigure c : cs) {
			if (c instanceof CustomComponent) {
				preferredSize += c.getPreferredSize().width;
				if (((CustomComponent)c).isSelected()) {
					// Example: width 300 with a selected part of 100 x 60 leaves 140 for two
					// others, so each gets at most 70.
					width -= (c.getPreferredSize().width + c.getPreferredSize().height);
					count--;
				}
			}
		}
		
		width = Math.max(1, width);
		maxX = (int)(10000 * width / Math.max(count, 1d));
		if (figure.getSize().width > 0) {
			maxX = (int)(width / Math.max(count, 1d));
			// Centring applies only when the summed preferred widths are below the figure width.
			if (preferredSize < figure.getSize().width) {
				if (viewer.center) {
					lastX = (figure.getSize().width - preferredSize) / 2;
				}
			}
		}
		
		
		for (IFigure c : cs) {
			int x = lastX;
			int y = (60 - c.getPreferredSize().height) / 2;
			int maxdx = maxX;
			if (c instanceof CustomComponent && ((CustomComponent)c).isSelected()) {
				maxdx = c.getPreferredSize().width;
			}
			
			int dx = Math.min(maxdx, c.getPreferredSize().width);
			int dy = c.getPreferredSize().height;
			c.setSize(new Dimension(dx, dy));
			c.setLocation(new Point(x, Math.round(y)));
			lastX = x + dx + 3;
		}
	}

	@Override
	protected Dimension calculatePreferredSize(IFigure figure, int wHint, int hHint) {
		double y = 60d;
		double x = 120d;
		for (IFigure c : (List<IFigure>) figure.getChildren()) {
			x += c.getPreferredSize().width;
		}
		return new Dimension((int) x, (int) y);
	}
}
