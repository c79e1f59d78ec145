/*
 * Draws one part of a progress bar as a Draw2D figure and animates its size when it is selected or
 * hovered. The body is a filled strip that gets a rounded end only on the first and last child of
 * its parent. The label is centred on it, wrapped onto two lines when too wide, with an optional
 * red badge above. Colours and texts are fetched from the providers on every paint. Selection and
 * hover changes both go through resize, which replaces the one ResizeTask held in task.
 */
package renterio.main;

import java.util.TimerTask;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import renterio.awt.CustomComponent;
import renterio.util.GUI;

public class ProgressComponent extends CustomComponent {

	private Object object;
	private ILabelProvider labelProvider;
	/**
	 * The same object as labelProvider, cast in the constructor; it supplies the fill colour.
	 */
	private IColorProvider colorProvider;
	private ILabelProvider circleLabelProvider;
	/**
	 * The resize animation last scheduled, if any; resize cancels it before scheduling a new one,
	 * so an older task stops when a newer one starts.
	 */
	private TimerTask task;
	/**
	 * Read only by drawBodyBgold, where false lowers the fill alpha to 70.
	 */
	private boolean visible = true;

	/**
	 * labelProvider must also implement IColorProvider, or the cast below throws
	 * ClassCastException. The preferred width is size and the height is fixed at 60.
	 * circleLabelProvider may be null, which drops the badge.
	 */
	public ProgressComponent(Object element, ILabelProvider labelProvider, int size, ILabelProvider circleLabelProvider) {
		this.object = element;
		this.labelProvider = labelProvider;
		this.colorProvider = (IColorProvider) labelProvider;
		this.circleLabelProvider = circleLabelProvider;
		setPreferredSize(new Dimension((size), 60));

		this.setAlphaValue(0.6f);
		setCursor(new Cursor(Display.getCurrent(), SWT.CURSOR_HAND));
	}

	/**
	 * Builds an outline of the upper half of the body, inset by offset. It runs from the top
	 * middle to the right, bends round the upper right corner and drops to just above mid-height.
	 * It then runs left to a point set by LAMBDA, climbs and bends round the upper left corner.
	 * Each call creates a new Path that the caller must dispose.
	 */
	private Path getHalfShape(int offset) {
		Path p = new Path(Display.getCurrent());
		p.moveTo(getRealWidth() / 2f, offset);
		p.lineTo(getRealWidth() - 2 * offset + calcOffset(offset), offset);
		p.quadTo(getRealWidth() - 1 * offset + calcOffset(offset * 1.5f), (float) (offset * 1.5), getRealWidth() - 1 * offset + 3 * calcOffset(offset), offset + 1 * offset);
		p.lineTo(getSize().width - 1 * 2 * calcOffset(offset) - offset, getSize().height / 2 - offset);

		p.lineTo((float) (getSize().height / 2 * ProgressViewer.LAMBDA) + 1 * offset, getSize().height / 2 - offset);

		p.lineTo(1 * offset + 3 * calcOffset(offset), offset + 1 * offset);
		p.quadTo(1 * offset + calcOffset(offset * 1.5f), (float) (offset * 1.5), 2 * offset + calcOffset(offset), offset);
		p.lineTo(getRealWidth() / 2f, offset);
		return p;
	}

	/**
	 * Builds a chevron outline inset by offset: a point on the right at mid-height and a notch on
	 * the left whose depth is height/2 times LAMBDA. With height 60 and offset 1, the notch tip
	 * sits at x = 30 * 0.414 + 1 ≈ 13.4.
	 */
	private Path getShape(int offset) {
		Path p = new Path(Display.getCurrent());
		p.moveTo(getRealWidth() / 2f, offset);
		p.lineTo((float) (getRealWidth() - offset / Math.sqrt(2)), offset);
		p.lineTo(getSize().width - offset, getSize().height / 2);
		p.lineTo((float) (getRealWidth() - offset / Math.sqrt(2)), getSize().height - offset);
		p.lineTo(offset + 2 * calcOffset(offset), getSize().height - offset);

		p.lineTo((float) (getSize().height / 2 * ProgressViewer.LAMBDA) + offset, getSize().height / 2);

		p.lineTo(offset + 2 * calcOffset(offset), offset);
		p.lineTo(getRealWidth() / 2f, offset);

		return p;
	}

	/**
	 * With offset 5 this gives 5 * 0.414 / 2 ≈ 1.04.
	 */
	private float calcOffset(float offset) {
		return (offset * (float) ProgressViewer.LAMBDA) / 2f;
	}

	/**
	 * Width less a fixed margin of 50 * LAMBDA / 2 + 0.5 ≈ 10.86, so a part 100 wide gives about
	 * 89.14; the shapes start their right-hand slant here.
	 */
	private float getRealWidth() {
		return (float) (getSize().width - (50 * ProgressViewer.LAMBDA / 2 + 0.5));

	}

	/**
	 * Fills the part as a strip with flat ends, except that the last child of the parent gets a
	 * half-circle cap on the right and the first child one on the left, so a row of parts reads as
	 * one capsule. The caps are arcs of diameter height; for height 45 the right cap spans width -
	 * 45 to width.
	 */
	@Override
	protected void drawBodyBg(Graphics g) {
		Color bg = colorProvider.getBackground(object);
		Rectangle r = getBounds();
		int offset = 0;
		int height = getSize().height;
		int width = getSize().width - offset * 2;

		g.setBackgroundColor(bg);
		g.setAlpha(calcAlpha(1.0f));

		Path p = new Path(Display.getCurrent());
		p.moveTo(height, height);
		p.lineTo(width - height, height);
		// Last child: the bottom edge joins an arc that runs from the bottom (-90 degrees) through
		// the right side to the top.
		if (getParent().getChildren().get(getParent().getChildren().size() - 1) == this) {
			p.lineTo(width - height, height);
			p.addArc(width - height, 0, height, height, -90, 180);
		} else {
			p.lineTo(width, height);
			p.lineTo(width, 0);
		}

		// First child: the path returns along the top and ends with an arc from the top through
		// the left to the bottom; fillPath closes it back to the start point.
		if (getParent().getChildren().get(0) == this) {
			p.lineTo(offset + height, 0);
			p.addArc(offset, 0, height, height, 90, 180);
		} else {
			p.lineTo(offset, 0);
			p.lineTo(offset, height);
		}


		g.fillPath(p);
		p.dispose();

	}

	/**
	 * Paints the chevron from getShape in three layers. First a base inset 1, white when enabled
	 * or in the background colour when not. Then the background colour inset 5, at alpha 70 while
	 * visible is false. Last a black outline at 0.3 of the alpha.
	 */
	protected void drawBodyBgold(Graphics g) {
		Color bg = colorProvider.getBackground(object);
		g.setBackgroundColor(isEnabled() ? GUI.SWTColor(GUI.RGB_WHITE) : bg);
		g.setAlpha(calcAlpha(1.0f));

		Path p = getShape(1);
		g.fillPath(p);
		p.dispose();

		Pattern pattern = new Pattern(Display.getCurrent(), 0, 0, getSize().width, getSize().height, bg, bg);
		g.setBackgroundPattern(pattern);

		if (!visible) {
			g.setAlpha(70);
		}

		p = getShape(5);
		g.fillPath(p);
		p.dispose();

		g.setAlpha(calcAlpha(0.3f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		p = getShape(1);
		g.drawPath(p);
		p.dispose();

		pattern.dispose();
	}

	/**
	 * Draws the label in white at the centre, measuring it with a separate GC in the component's
	 * font. A badge text moves the label down 8 pixels and is drawn on a red disc near the top.
	 * The disc is smaller when the label wrapped.
	 */
	@Override
	protected void drawBodyFg(Graphics g) {
		String text = labelProvider.getText(object);
		g.setAlpha(calcAlpha(1.0f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));

		String circleLabel = circleLabelProvider == null ? null : circleLabelProvider.getText(object);

		FontData[] fd = g.getFont().getFontData();
		// A factor of 1.0 leaves the height unchanged; the new Font is disposed at the end of the
		// method.
		fd[0].setHeight((int) (fd[0].getHeight() * 1.0));
		Font font = new Font(Display.getDefault(), fd);
		g.setFont(font);
		GC gc = new GC(Display.getDefault());
		gc.setFont(getFont());
		int width = gc.stringExtent(text).x;
		int height = g.getFontMetrics().getHeight();
		int offset = circleLabel == null ? 0 : 8;

		boolean wrapped = false;
		// Wraps when the text is wider than width - height/2; the two lines then sit just above
		// and just below the middle.
		if (width > getSize().width - getSize().height / 2) {
			String top = null, bottom = null;
			wrapped = true;
			if (text.contains(" ")) {
				// Only the first space splits, so "Final design review" becomes "Final" over
				// "design review".
				int split = text.indexOf(" ");
				top = text.substring(0, split);
				bottom = text.substring(split + 1, text.length());
			} else {
				// No space: for "Preliminary" (11 chars) this gives "Preli-" over "minary".
				top = text.substring(0, text.length() / 2) + "-";
				bottom = text.substring(text.length() / 2, text.length());
			}

			width = gc.stringExtent(top).x;
			g.drawString(top, (int) Math.round((getSize().width) / 2d - width / 2d), (int) Math.round(getSize().height / 2d - height) + offset + 1);
			width = gc.stringExtent(bottom).x;
			g.drawString(bottom, (int) Math.round((getSize().width) / 2d - width / 2d), (int) Math.round(getSize().height / 2d) + offset - 1);
		} else {
			g.drawString(text, (int) Math.round((getSize().width) / 2d - width / 2d), (int) Math.round((getSize().height) / 2d - height / 2d) + offset);
		}
		gc.dispose();

		if (circleLabel != null) {
			if (!wrapped) {
				int radius = 12;
				int five = 4;
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
				// The thick white ring drawn first shows as a halo round the red disc filled over
				// it.
				g.setLineWidth(7);
				g.drawOval(getSize().width / 2 - radius / 2 - 1, five + 2, radius + 2, radius + 2);
				radius = 17;
				g.setBackgroundColor(GUI.SWTColor(new RGB(250, 0, 0)));
				g.setAlpha(255);
				g.fillOval(getSize().width / 2 - radius / 2, five + 1, radius, radius);
				fd = g.getFont().getFontData();
				// Badge text is bold at 0.8 of the current height (0.6 in the wrapped branch) and
				// is centred on the disc using a fresh GC to measure it.
				fd[0].setHeight((int) (fd[0].getHeight() * 0.8));
				fd[0].setStyle(SWT.BOLD);
				Font font2 = new Font(Display.getDefault(), fd);
				g.setFont(font2);
				gc = new GC(Display.getDefault());
				gc.setFont(getFont());
				width = gc.stringExtent(circleLabel).x;
				gc.dispose();

				g.drawString(circleLabel, getSize().width / 2 - width / 2 + 1, five + 4);
				font2.dispose();
			} else {
				int radius = 8;
				int five = 4;
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
				g.setLineWidth(7);
				g.drawOval(getSize().width / 2 - radius / 2 - 1, five + 1, radius + 2, radius + 2);
				radius = 13;
				g.setBackgroundColor(GUI.SWTColor(new RGB(250, 0, 0)));
				g.setAlpha(255);
				g.fillOval(getSize().width / 2 - radius / 2, five, radius, radius);
				fd = g.getFont().getFontData();
				fd[0].setHeight((int) (fd[0].getHeight() * 0.6));
				fd[0].setStyle(SWT.BOLD);
				Font font2 = new Font(Display.getDefault(), fd);
				g.setFont(font2);
				gc = new GC(Display.getDefault());
				gc.setFont(getFont());
				width = gc.stringExtent(circleLabel).x;
				gc.dispose();

				g.drawString(circleLabel, getSize().width / 2 - width / 2 + 2, five + 1);
				font2.dispose();
			}
		}


		font.dispose();
	}

	private boolean loading;

	public void showLoadingSpinner() {
		this.loading = true;
	}

	public void hideLoadingSpinner() {
		this.loading = false;
	}

	@Override
	protected void drawFooterBg(Graphics g2D) {
	}

	@Override
	protected void drawFooterFg(Graphics g2D) {
	}

	@Override
	protected void drawHeaderBg(Graphics g2D) {
	}

	@Override
	protected void drawHeaderFg(Graphics g2D) {
	}

	/**
	 * Lays a white highlight at 0.4 alpha over the same capsule outline as drawBodyBg. The left
	 * cap is chosen by the part sitting at x = 0 rather than by its being the first child.
	 */
	@Override
	protected void drawHoover(Graphics g) {
		Rectangle r = getBounds();
		int offset = 0;
		int height = getSize().height;
		int width = getSize().width - offset * 2;

		g.setAlpha(calcAlpha(0.4f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
		g.setLineWidth(3);

		Path p = new Path(Display.getCurrent());
		p.moveTo(height, height);
		p.lineTo(width - height, height);
		if (getParent().getChildren().get(getParent().getChildren().size() - 1) == this) {
			p.lineTo(width - height, height);
			p.addArc(width - height, 0, height, height, -90, 180);
		} else {
			p.lineTo(width, height);
			p.lineTo(width, 0);
		}

		if (r.x == 0) {
			p.lineTo(offset + height, 0);
			p.addArc(offset, 0, height, height, 90, 180);
		} else {
			p.lineTo(offset, 0);
			p.lineTo(offset, height);
		}

		g.fillPath(p);
		p.dispose();

	}

	@Override
	protected void drawSelected(Graphics g2D) {
	}

	@Override
	protected void drawSelectedNotHoover(Graphics g2D) {
	}

	/**
	 * Calls resize after the superclass, so isSelected already reports the new state.
	 */
	@Override
	public void select(boolean selected) {
		super.select(selected);
		resize();
	}

	/**
	 * Synchronized because select and setHoover both replace the shared task. A selected part gets
	 * a ResizeTask built with 52 and any other part one built with 45, handed to GUI.schedule with
	 * 0 and 10. Every branch sets the alpha to 1.0.
	 */
	private synchronized void resize() {
		if (task != null) {
			task.cancel();
		}

		if (isSelected()) {
			this.setAlphaValue(1.0f);
			task = new ResizeTask(this, 52, getParent());
		} else if (isHoover()) {
			this.setAlphaValue(1.0f);
			task = new ResizeTask(this, 45, getParent());
		} else {
			this.setAlphaValue(1.0f);
			task = new ResizeTask(this, 45, getParent());
		}
		GUI.schedule(task, 0, 10);
	}

	/**
	 * As in select, the hover flag is set first so that resize reads the new value.
	 */
	@Override
	public void setHoover(boolean hoover) {
		super.setHoover(hoover);
		resize();
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Only stores the flag and repaints; the superclass visibility is left as it was.
	 */
	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		repaint();
	}
}
