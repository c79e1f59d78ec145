/*
 * Shows a help balloon next to an element that a CustomElementDataProvider describes, in a
 * borderless top-most tool shell, with each span between ''' marks set in bold. The shell is built
 * on the first show as a child of the painted control's shell, and it is reused after that. Each
 * call to place turns the element's shell-relative location into screen coordinates and keeps the
 * bubble inside the display's client area. The vertical location and centering edge are read on
 * every placement, but the font height and parent-following are read only when the shell is built.
 */
package renterio.swtbling.widgets.notifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.swtbling.widgets.CustomElementDataProvider;
import renterio.util.GUI;

/**
 * A help balloon: a small borderless window with a text next to an element. A bubble for a
 * control (createBubble) shows while the mouse is over the control; a bubble for another element
 * (createBubbleForCustomWidget) shows when show is called. Text between ''' is bold. The setters
 * return the bubble so they can be chained.
 */
public class Bubble {
	/**
	 * Pixels left between the element and the bubble when the bubble is placed above, below or
	 * beside it.
	 */
	private static final int GAP = 6;
	/**
	 * Text whose one-line width is wider than this is wrapped at this width; narrower text keeps
	 * its natural width.
	 */
	private static final int MAX_TEXT_WIDTH = 320;

	private CustomElementDataProvider element;
	private String text;
	private BubbleTag tag;
	private boolean positionRelativeParent;
	private VerticalLocation verticalLocation = VerticalLocation.ABOVE;
	private CenteringEdge centeringEdge = CenteringEdge.CENTER;
	private int fontHeight = 10;
	/**
	 * Cleared by deactivateBubble and dispose, after which show returns at once; nothing sets it
	 * back.
	 */
	private boolean active = true;
	/**
	 * Null until the first show; rebuilt by show if it has been disposed, for example together
	 * with its parent shell.
	 */
	private Shell shell;
	/**
	 * Kept so that dispose removes the listener from the same shell it was added to.
	 */
	private Shell parentShell;
	/**
	 * Registered only in build and only when positionRelativeParent is set, so a bubble that is
	 * hidden or already built does not follow its shell.
	 */
	private ControlAdapter parentMoved = new ControlAdapter() {
		@Override
		public void controlMoved(ControlEvent e) {
			if (shell != null && !shell.isDisposed() && shell.isVisible())
				place();
		}
	};

	private Bubble(CustomElementDataProvider element, String text, BubbleTag tag) {
		this.element = element;
		this.text = text;
		this.tag = tag;
	}

	/**
	 * A bubble that shows while the mouse is over the control.
	 */
	public static Bubble createBubble(final Control control, String text) {
		final Bubble bubble = new Bubble(new CustomElementDataProvider() {
			@Override
			public Point getSize() {
				return control.getSize();
			}

			@Override
			public Control getPaintedElement() {
				return control;
			}

			@Override
			public Point getLocation() {
				// Subtracting the shell's origin from the control's display origin gives a
				// shell-relative point: shell at (100,50), control at (130,90) gives (30,40), and
				// place adds the shell origin back.
				Point shell = control.getShell().getLocation();
				Point p = control.toDisplay(0, 0);
				return new Point(p.x - shell.x, p.y - shell.y);
			}
		}, text, null);
		control.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				bubble.show();
			}

			@Override
			public void mouseExit(MouseEvent e) {
				bubble.fadeOut();
			}
		});
		// Disposes the bubble's shell and its move listener together with the control.
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				bubble.dispose();
			}
		});
		return bubble;
	}

	public static Bubble createBubbleForCustomWidget(CustomElementDataProvider element, String text) {
		return new Bubble(element, text, null);
	}

	public static Bubble createBubbleForCustomWidget(CustomElementDataProvider element, String text, BubbleTag tag) {
		return new Bubble(element, text, tag);
	}

	/**
	 * When set, a shown bubble follows its element's shell when that shell moves.
	 */
	public Bubble setPositionRelativeParent(boolean positionRelativeParent) {
		this.positionRelativeParent = positionRelativeParent;
		return this;
	}

	public Bubble setVerticalLocation(VerticalLocation verticalLocation) {
		this.verticalLocation = verticalLocation;
		return this;
	}

	public Bubble setCenteringEdge(CenteringEdge centeringEdge) {
		this.centeringEdge = centeringEdge;
		return this;
	}

	public Bubble setFontHeight(int fontHeight) {
		this.fontHeight = fontHeight;
		return this;
	}

	public void show() {
		Control painted = element.getPaintedElement();
		if (!active || painted == null || painted.isDisposed())
			return;
		if (shell == null || shell.isDisposed())
			build(painted.getShell());
		// Restores full opacity, because an earlier fadeOut leaves the alpha lowered.
		shell.setAlpha(255);
		place();
		shell.setVisible(true);
	}

	/**
	 * Hides the bubble, fading it out where the platform can.
	 */
	public void fadeOut() {
		if (shell == null || shell.isDisposed() || !shell.isVisible())
			return;
		fade(shell, 255);
	}

	/**
	 * Lowers the alpha by 40 every 30 ms, starting from 255: 255, 215, 175, 135, 95, 55, 15, and
	 * then -25 hides the shell, so a fade takes about 210 ms.
	 */
	private void fade(final Shell shell, final int alpha) {
		// The shell can be disposed between two timer steps.
		if (shell.isDisposed())
			return;
		if (alpha <= 0) {
			shell.setVisible(false);
			return;
		}
		shell.setAlpha(alpha);
		shell.getDisplay().timerExec(30, new Runnable() {
			@Override
			public void run() {
				fade(shell, alpha - 40);
			}
		});
	}

	/**
	 * Hides the bubble and keeps it from showing again.
	 */
	public void deactivateBubble() {
		active = false;
		if (shell != null && !shell.isDisposed())
			shell.setVisible(false);
	}

	public void dispose() {
		active = false;
		if (parentShell != null && !parentShell.isDisposed())
			parentShell.removeControlListener(parentMoved);
		if (shell != null && !shell.isDisposed())
			shell.dispose();
	}

	private void build(Shell parent) {
		parentShell = parent;
		shell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.BORDER);
		shell.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		layout.marginHeight = 6;
		shell.setLayout(layout);

		FontData[] fontData = shell.getFont().getFontData();
		// Only the first FontData entry gets the configured height.
		fontData[0].setHeight(fontHeight);
		Font font = GUI.createFont(fontData);
		if (tag != null) {
			Label label = new Label(shell, SWT.NONE);
			label.setText(tag.getText());
			label.setBackground(shell.getBackground());
			label.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
			fontData[0].setStyle(SWT.BOLD);
			label.setFont(GUI.createFont(fontData));
			fontData[0].setStyle(SWT.NORMAL);
		}

		StyledText styled = new StyledText(shell, SWT.WRAP | SWT.READ_ONLY);
		styled.setBackground(shell.getBackground());
		styled.setFont(font);
		List<StyleRange> bold = new ArrayList<StyleRange>();
		String plain = toPlainText(text, bold);
		styled.setText(plain);
		styled.setStyleRanges(bold.toArray(new StyleRange[0]));
		GridData data = new GridData(GridData.FILL_BOTH);
		// The unwrapped width decides the cap, so the WRAP style breaks lines only when the text
		// is wider than MAX_TEXT_WIDTH.
		if (styled.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > MAX_TEXT_WIDTH)
			data.widthHint = MAX_TEXT_WIDTH;
		styled.setLayoutData(data);
		// The shell must be sized before place, because place reads shell.getSize().
		shell.pack();

		if (positionRelativeParent)
			parent.addControlListener(parentMoved);
	}

	/**
	 * Removes the ''' marks and adds a bold range for each text between them.
	 */
	static String toPlainText(String text, List<StyleRange> bold) {
		StringBuilder plain = new StringBuilder();
		// The limit -1 keeps empty trailing parts, so odd indices are always the text between
		// marks: "a '''b''' c" gives "a b c" with a bold range at start 2, length 1. An unmatched
		// final mark makes the rest of the text bold, and an empty pair gives no range.
		String[] parts = text.split("'''", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i % 2 == 1 && parts[i].length() > 0) {
				StyleRange range = new StyleRange();
				range.start = plain.length();
				range.length = parts[i].length();
				range.fontStyle = SWT.BOLD;
				bold.add(range);
			}
			plain.append(parts[i]);
		}
		return plain.toString();
	}

	/**
	 * Places the bubble against its element: above, below or beside it, lined up by its left
	 * edge or its middle, and kept on the screen.
	 */
	private void place() {
		Control painted = element.getPaintedElement();
		Point shellLocation = painted.getShell().getLocation();
		Point location = element.getLocation();
		Point size = element.getSize();
		// The anchor is the element's rectangle in display coordinates.
		Rectangle anchor = new Rectangle(shellLocation.x + location.x, shellLocation.y + location.y, size.x, size.y);
		Point bubble = shell.getSize();

		int x, y;
		if (verticalLocation == VerticalLocation.CENTER) {
			y = anchor.y + anchor.height / 2 - bubble.y / 2;
			// Beside the element with LEFT (to its right, GAP away); otherwise centred over its
			// middle.
			x = centeringEdge == CenteringEdge.LEFT ? anchor.x + anchor.width + GAP : anchor.x + anchor.width / 2 - bubble.x / 2;
		} else {
			// ABOVE puts the bubble's bottom GAP above the element: anchor y 200 and bubble height
			// 40 give y 154.
			y = verticalLocation == VerticalLocation.ABOVE ? anchor.y - bubble.y - GAP : anchor.y + anchor.height + GAP;
			x = centeringEdge == CenteringEdge.LEFT ? anchor.x : anchor.x + anchor.width / 2 - bubble.x / 2;
		}
		Rectangle screen = shell.getDisplay().getClientArea();
		// Clamps the bubble to the client area; if the bubble is wider than the screen, max wins
		// and the bubble starts at the left edge.
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - bubble.x));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - bubble.y));
		shell.setLocation(x, y);
	}
}
