/*
 * Sizes and positions a ScrolledComposite's content, showing each scrollbar only when the
 * content's preferred size exceeds the client area, and sets bar ranges so the selection equals a
 * pixel offset.
 */
package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * 
 * This is the layout class for the Scrolled Composite.
 * It lays out the content and brings up the scrollbars if needed.
 */
class ScrolledLayout extends Layout {
	 
	private ScrolledComposite sc;
	/**
	 * Stops re-entry, since content.setBounds fires a Resize event whose listener calls layout
	 * again.
	 */
	private boolean inLayout;
 
	public ScrolledLayout(ScrolledComposite sc) {
		this.sc = sc;
	}
 
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		// 64x64 applies when there is no live content; explicit hints always override the
		// preferred size.
		Point size = new Point(64, 64);
		if (sc.content != null && !sc.content.isDisposed()) {
			Point preferredSize = sc.content.computeSize(wHint, hHint, flushCache);
			size.x = preferredSize.x;
			size.y = preferredSize.y;
		}
		if (wHint != SWT.DEFAULT)
			size.x = wHint;
		if (hHint != SWT.DEFAULT)
			size.y = hHint;
		return size;
	}
	 
	protected void layout(Composite composite, boolean flushCache) {
		if (inLayout)
			return;
		if (sc.content == null || sc.content.isDisposed())
			return;
		// Skips the pass when the composite is no larger than a scrollbar, leaving no room for
		// content.
		if (sc.hScroll != null && sc.hScroll.getSize().y >= sc.getSize().y)
			return;
		if (sc.vScroll != null && sc.vScroll.getSize().x >= sc.getSize().x)
			return;
		inLayout = true;
 
		composite.setRedraw(false);

		Rectangle contentBounds = sc.content.getBounds();
		Rectangle hostBounds = sc.getClientArea();

		// Without a horizontal bar the content is wrapped to the host width; with one it keeps its
		// natural width.
		int hHint = sc.hScroll == null ? hostBounds.width : SWT.DEFAULT;
		int vHint = sc.vScroll == null ? hostBounds.height : SWT.DEFAULT;
		
		Point preffered = sc.content.computeSize(hHint, vHint);
		contentBounds.width = preffered.x;
		contentBounds.height = preffered.y;
		boolean hVisible = sc.needHScroll(contentBounds, false);
		boolean vVisible = sc.needVScroll(contentBounds, hVisible);
		// A newly shown vertical bar narrows the width, so the horizontal test runs once more with
		// it.
		if (!hVisible && vVisible)
			hVisible = sc.needHScroll(contentBounds, vVisible);
		 
		if (sc.hScroll != null)
			sc.hScroll.setVisible(hVisible);
		if (sc.vScroll != null)
			sc.vScroll.setVisible(vVisible);

		// Read again because changing bar visibility changes the client area.
		hostBounds = sc.getClientArea();
		if (sc.hScroll == null)
			contentBounds.width = hostBounds.width;
		else
			contentBounds.width = Math.max(hostBounds.width, contentBounds.width);
		if (sc.vScroll == null)
			contentBounds.height = hostBounds.height;
		else
			contentBounds.height = Math.max(hostBounds.height, contentBounds.height);
		if (sc.hScroll != null) {
			sc.hScroll.setMaximum(contentBounds.width);
			sc.hScroll.setIncrement(contentBounds.width / 10);
			sc.hScroll.setThumb(Math.min(contentBounds.width, hostBounds.width));
			int hPage = contentBounds.width - hostBounds.width;
			int hSelection = sc.hScroll.getSelection();
			if (hSelection >= hPage) {
				if (hPage <= 0) {
					hSelection = 0;
					sc.hScroll.setSelection(0);
				}
				contentBounds.x = -hSelection;
			}
		}
		if (sc.vScroll != null) {
			sc.vScroll.setMaximum(contentBounds.height);
			sc.vScroll.setIncrement(contentBounds.height / 10);
			sc.vScroll.setThumb(Math.min(contentBounds.height, hostBounds.height));
			// The page is the hidden height: content 500 in host 200 gives 300, and selection 300
			// places content at y = -300; when content fits, the page is 0 or less and the
			// selection resets to 0.
			int vPage = contentBounds.height - hostBounds.height;
			int vSelection = sc.vScroll.getSelection();
			if (vSelection >= vPage) {
				if (vPage <= 0) {
					vSelection = 0;
					sc.vScroll.setSelection(0);
				}
				contentBounds.y = -vSelection;
			}
		}
		
		sc.content.setBounds(contentBounds);
		inLayout = false;
		composite.setRedraw(true);
	}
}
