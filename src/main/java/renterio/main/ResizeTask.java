/*
 * Animates a draw2d figure's preferred height from its height at construction to a target height
 * over about 100 ms, and is meant to be run repeatedly by a Timer. Each tick hands a frame to
 * ASyncRunnable that sets an eased height and lays out the container again. Once the time is up,
 * the exact target height is applied and the task cancels itself.
 */
package renterio.main;

import java.util.TimerTask;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

import renterio.async.ASyncRunnable;

public class ResizeTask extends TimerTask {
	private static final long timeToUse = 100;
	private IFigure node;
	private int oldSize;
	private int newSize;
	private long startTime;
	private IFigure parentContainer;
	
	public ResizeTask(IFigure node, int newSize, IFigure container) {
		this.node = node;
		this.newSize = newSize;
		this.oldSize = node.getSize().height;
		this.startTime = System.currentTimeMillis();
		this.parentContainer = container;
	}

	/**
	 * Set while a frame body is pending so later ticks don't queue a second one; the body clears
	 * it at its end.
	 */
	private boolean running = false;
	@Override
	public void run() {
		if (!running) {
			running = true;
			new ASyncRunnable() {
				@Override
				public void run() {
					long time = System.currentTimeMillis() - startTime;
					
					// Logistic easing curve over the animation duration
					double x = time / (double)timeToUse * 12 - 6;
					// x goes from -6 at the start to 6 at the end. With old 40, new 100 and 50 ms
					// elapsed, x is 0, y is about 0.503, and the height is 40 + 0.503 * 60,
					// truncated to 70.
					double y = 1d / (1d + Math.pow(2.71, -x)) + 0.003;
					
					node.setPreferredSize(new Dimension(node.getPreferredSize().width, (int)(oldSize + y * (newSize - oldSize))));
					parentContainer.getLayoutManager().layout(parentContainer);
					
					// The eased value never quite reaches 1, so the last frame snaps to newSize
					// before cancelling.
					if (System.currentTimeMillis() - startTime > timeToUse) {
						node.setPreferredSize(new Dimension(node.getPreferredSize().width, newSize));
						parentContainer.getLayoutManager().layout(parentContainer);
						ResizeTask.this.cancel();
					}
					
					running = false;
				}
			};
		}
		
		if (System.currentTimeMillis() - startTime > timeToUse) {
			// cancel() returns false if a frame body already cancelled the task, so this final
			// resize is skipped in that case.
			if (cancel()) {
				new ASyncRunnable() {
					public void run() {
						node.setPreferredSize(new Dimension(node.getPreferredSize().width, newSize));
						parentContainer.getLayoutManager().layout(parentContainer);
					}
				};
			}
		}
	}
}
