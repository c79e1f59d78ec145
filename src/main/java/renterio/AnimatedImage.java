/*
 * Plays multi-frame images by decoding a file into frames and handing one frame at a time to a
 * listener, paced by each frame's delay. All instances share one daemon thread and one Monitor,
 * whose priority queue holds the playing containers ordered by the time of their next frame. The
 * thread takes the due container, which advances its frame, posts the listener call to the UI
 * thread and sets its next time; the thread then offers it back so it is reordered. The idcs map
 * records registered listeners, and remove drops both the entry and the queued container.
 */
package renterio;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.ImageLoaderEvent;
import org.eclipse.swt.graphics.ImageLoaderListener;
import org.eclipse.swt.widgets.Display;

public class AnimatedImage {
	
	private static class AnimatedImageThread extends Thread {
		private Monitor monitor;

		public AnimatedImageThread(Monitor monitor) {
			super("AnimatedImageThread");
			this.setDaemon(true);
			this.monitor = monitor;
		}

		public void run() {
			while(true) {
				// A null result means nothing was due yet or the wait was interrupted; the loop
				// simply asks again.
				ImageDataContainer imc = monitor.pollContainer();
				if(imc != null) {
					imc.refresh();
					monitor.offerLoader(imc);
				}
			}
		}
	}
	
	private static class Monitor {
		private PriorityQueue<ImageDataContainer> loaders = new PriorityQueue<ImageDataContainer>(10, new ImageComparator());
		public synchronized void offerLoader(ImageDataContainer idc) {
			loaders.offer(idc);
			notifyAll();
		}

		public synchronized ImageDataContainer pollContainer() {
			try {
				while(loaders.isEmpty()) {
					wait();
				}
				ImageDataContainer imc = loaders.peek();
				if(imc.isReady()) {
					imc = loaders.poll();
					return imc;
				} else {
					// Sleeps until the earliest container is due; offerLoader's notifyAll cuts the
					// wait short so a newly added container is considered, and null is returned
					// either way so the caller retries.
					wait(imc.delay());
				}
				return null;
			} catch(InterruptedException e) {
				return null;
			}
		}

		public synchronized void removeLoader(ImageDataContainer idc) {
			loaders.remove(idc);
		}
	}
	
	/**
	 * Non-static so that refresh can ask the enclosing AnimatedImage whether its listener is still
	 * registered.
	 */
	private class ImageDataContainer {
		private ImageLoader loader;
		private ImageData[] imageDatas;
		private int index;
		private ImageLoaderListener listener;
		private long refreshDate = System.currentTimeMillis();

		public ImageDataContainer(ImageLoaderListener listener) {
			loader = new ImageLoader();
			this.listener = listener;
			index = 0;
		}

		public void loadImage(String fileName) {
			imageDatas = loader.load(fileName);
		}

		public void refresh() {
			final ImageData data = imageDatas[index];
			// Wraps to the first frame after the last, e.g. with three frames index 2 becomes 0.
			index = (index+1)%imageDatas.length;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// Checked when the UI thread runs the call, so frames posted before remove are
					// dropped.
					if(isRegistered(listener))
						listener.imageDataLoaded(new ImageLoaderEvent(loader, data, index, false));
				}
			});
			// GIF-style delays are in hundredths of a second, so delayTime 5 gives 50 ms; a zero
			// delay falls back to 100 ms.
			if(data.delayTime == 0)
				refreshDate = System.currentTimeMillis() + 100;
			else
				refreshDate = System.currentTimeMillis() + data.delayTime*10;
			refreshDate = Math.max(200, refreshDate);
		}

		public long getRefreshDate() {
			return refreshDate;
		}

		public boolean isReady() {
			return System.currentTimeMillis() >= refreshDate;
		}

		public long delay() {
			// At least 1 ms, because wait(0) would block until notified instead of timing out.
			return Math.max(1, refreshDate - System.currentTimeMillis());
		}
	}
	private static class ImageComparator implements Comparator<ImageDataContainer> {
		public int compare(ImageDataContainer o1, ImageDataContainer o2) {
			// An earlier refresh time sorts first, so the queue head is the next container due.
			return (int) (o1.getRefreshDate() - o2.getRefreshDate());
		}
	    
	}
	
	private Map<ImageLoaderListener, ImageDataContainer> idcs = Collections.synchronizedMap(new HashMap<ImageLoaderListener, ImageDataContainer>());
	
	private static Monitor monitor = new Monitor();
	
	static {
		// Started once when the class loads; as a daemon it does not keep the JVM alive.
		new AnimatedImageThread(monitor).start();
	}
	
	public void loadImage(String fileName, ImageLoaderListener listener) {
		ImageDataContainer container = new ImageDataContainer(listener);
		container.loadImage(fileName);
		monitor.offerLoader(container);
		synchronized(idcs) {
			idcs.put(listener, container);
		}
	}
	
	public boolean isRegistered(ImageLoaderListener listener) {
		synchronized(idcs) {
			return idcs.containsKey(listener);
		}
	}
	
	public void close() {
	}

	public void remove(ImageLoaderListener listener) {
		ImageDataContainer idc = null;
		synchronized(idcs) {
			idc = idcs.remove(listener);
		}
		if(idc != null) {
			monitor.removeLoader(idc);
		}
	}

}
