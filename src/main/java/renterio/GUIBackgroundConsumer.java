/*
 * Hands each runnable to GUI.rm.queue with the priority fixed at construction.
 */
package renterio;

import common.Consumer;

import renterio.util.GUI;

public class GUIBackgroundConsumer implements Consumer{
	private int priority;
	public GUIBackgroundConsumer(int priority){
		this.priority=priority;
	}
	
	@Override
	public void run(Runnable runnable) {
		GUI.rm.queue(priority,runnable);
	}

}
