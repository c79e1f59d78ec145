package renterio.cup.playoff.dnd.timer;

import java.util.TimerTask;

import renterio.SyncRunnable;
import renterio.cup.playoff.tree.TreeNode;

/**
 * This is a timertask to alter the alpha value of a node.
 * 
 * 
 * 
 */
public class AlphaTask extends TimerTask {

	/**
	 * This is the preferred duration of the timer, in milliseconds
	 */
	private static final long timeToUse = 300;

	private TreeNode node;

	private float newAlpha;

	private float oldAlpha;

	private long startTime;

	/**
	 * Creates an AlphaTask
	 * @param node The node
	 * @param newAlpha The new alpha value. The current alpha value will be the start value.
	 */
	public AlphaTask(TreeNode node, float newAlpha) {
		this.node = node;
		this.newAlpha = newAlpha;
		// The start alpha is read here, so the fade begins from whatever alpha the node has when
		// the task is built, not when it first runs.
		this.oldAlpha = node.getAlphaValue();
		// The clock starts at construction, so any delay before the task is scheduled is taken out
		// of the 300 ms.
		this.startTime = System.currentTimeMillis();
	}


	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		long time = System.currentTimeMillis() - startTime;
		// Elapsed 0..300 ms maps x to -6..6, so the logistic curve gives y ≈ 0.0025 at start, 0.5
		// at 150 ms and ≈ 0.9975 at 300 ms.
		float x = (((float) time) / timeToUse) * 12f - 6f;
		final float y = 1f / (1 + (float) Math
				.pow(2.71f, -x));

		new SyncRunnable<Object>() {

			public Object run() {
				node.setAlphaValue(oldAlpha + y
						* (newAlpha - oldAlpha));
				return null;
			}
		}.start();

		if (System.currentTimeMillis() - startTime > timeToUse) {
			cancel();
		}
	}

}
