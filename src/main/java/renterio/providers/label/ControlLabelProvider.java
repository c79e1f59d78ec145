/*
 * Sets widget text in the background. setLabel shows a loading text at once and queues a
 * LabelTask. One shared daemon FormatThread takes the tasks in order, formats the entity's name
 * using the cup formats of the task's edition, and posts the text back through ASyncRunnable. The
 * queue and the thread are static and are created on the first setLabel call, and the thread is
 * interrupted when the current Display is disposed.
 */
package renterio.providers.label;

import common.T;
import common.name.Nameable;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.util.GUI;

public class ControlLabelProvider {

	private static FormatThread thread;
	private static Monitor monitor;

	private static class FormatThread extends Thread {
		private Monitor monitor;
		private boolean running = true;

		public FormatThread(Monitor monitor) {
			this.monitor = monitor;
			setDaemon(true);
		}

		public void run() {
			while (running) {
				final LabelTask lt = monitor.getTask();
				// interrupted while waiting: stop the thread
				if (lt == null)
					break;
				// Formatting runs on the worker thread; only the widget update is handed to
				// ASyncRunnable.
				final String format = lt.sh.getEdition().getCup().getFormats().format(lt.format);
				final String name = new Nameable(lt.e).getName().format(format);

				new ASyncRunnable() {
					@Override
					public void run() {
						// The widget may have been disposed between queuing the task and this
						// update.
						if (!lt.widget.isDisposed())
							label(lt.widget);
					}
					public void label(Widget label) {
						GUI.setText(label, name);
						// The parent is laid out again because the new text can change the
						// control's size.
						if (label instanceof Control)
							((Control) label).getParent().layout();
					}
				};
			}
		}
	}

	private static class Monitor {
		private List<LabelTask> tasks = new ArrayList<LabelTask>();

		public synchronized void addTask(LabelTask lt) {
			tasks.add(lt);
			notifyAll();
		}

		public synchronized LabelTask getTask() {
			// The loop waits again if the thread wakes to an empty queue, and tasks are removed
			// first in, first out.
			while (tasks.isEmpty())
				try {
					wait();
				} catch (InterruptedException e) {
					return null;
				}
			return tasks.remove(0);
		}

	}

	private static class LabelTask {
		public Widget widget;
		public String format;
		public SelectionHandler sh;
		public Entity e;
	}

	public static void setLabel(Widget label, String format, SelectionHandler sh,
			Entity e) {
		if (monitor == null)
			monitor = new Monitor();

		// Display.getCurrent() is used here, so the first call has to be made on the UI thread.
		if (thread == null) {
			init();
			Display.getCurrent().addListener(SWT.Dispose, new Listener() {
				@Override
				public void handleEvent(Event event) {
					thread.interrupt();
					// Clearing the field makes the next setLabel start a new thread, while the
					// existing Monitor and its queued tasks are kept.
					thread = null;
				}
			});
		}
		
		LabelTask lt = new LabelTask();
		lt.e = e;
		lt.format = format;
		lt.sh = sh;
		lt.widget = label;
		GUI.setText(label, T.T("-=Laddar=-"));
		monitor.addTask(lt);
	}

	private static void init() {
		thread = new FormatThread(monitor);
		thread.start();
		
	}

}
