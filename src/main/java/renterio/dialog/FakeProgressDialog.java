/*
 * Shows estimated progress for a queue of events using two bars: the top bar covers the total
 * estimated time of all events, and the bottom bar covers the current event. The bars are driven
 * by elapsed wall-clock time against each event's getTime estimate, not by real progress reports.
 * Clients fill the queue through getEventCollection before create, which starts two threads
 * sharing one synchronized TaskMonitor. The event thread runs events from the head of the queue in
 * order. The GUI thread polls that head every 100 ms and posts bar updates to the display thread,
 * then closes the dialog once the queue is empty.
 */
package renterio.dialog;

import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;

/**
 * This dialog retrieves a fake build progress from a collection of events.
 * The dialog estimates the time of completion from the experimental run times
 * of these events.
 *
 */
public class FakeProgressDialog extends TitleAreaDialog{

	private Label topLabel;
	private ProgressBar topBar;
	private Label bottomLabel;
	private ProgressBar bottomBar;


	/**
	 * Both threads are built in the constructor and started in create, after the widgets they
	 * update exist.
	 */
	private Thread guiThread;
	private Thread eventThread;
	private TaskMonitor tMon = new TaskMonitor();

	private String taskName;
	private String message;


	private static class EventThread extends Thread{
		private TaskMonitor tMon;

		public EventThread(TaskMonitor tMon) {
			this.tMon = tMon;
		}

		@Override
		public void run() {
			// Each event is run while it is still at the head of the queue, and only removed
			// afterwards, so the GUI thread's peek sees the event that is running.
			while(!tMon.isEmpty()){
				DialogEvent e = tMon.peek();
				try{
					e.run();
				} catch(RuntimeException ex){
					ex.printStackTrace();
				}
				tMon.poll();
			}
		}
	}

	private static class GUIThread extends Thread{
		private TaskMonitor tMon;
		private DialogEvent currentEvent;
		private FakeProgressDialog dialog;

		private long timeFromCompletedTasks;
		private long timeStamp;

		public GUIThread(TaskMonitor tMon, FakeProgressDialog dialog) {
			this.tMon = tMon;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			/*
			 * Initialize
			 */
			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run() {
					// Each posted runnable skips its work once the bars are disposed, so updates
					// that arrive after closing do nothing.
					if(!dialog.bottomBar.isDisposed()){
						dialog.topLabel.setText(dialog.taskName);
						dialog.topBar.setMinimum(0);
						dialog.topBar.setMaximum((int)tMon.totalTime());

						dialog.bottomBar.setMinimum(0);
					}
				}});

			/*
			 * Scheduling
			 */
			while(!tMon.isEmpty()){
				try{
					Thread.sleep(100); //update dialog every 0.1 seconds.
				} catch(InterruptedException e1){
					e1.printStackTrace();
				}

				DialogEvent e = tMon.peek();
				// A new head of the queue means the previous event has finished: its estimate is
				// added to the completed total and the clock restarts. For example, with events of
				// 2000 and 3000 ms, the top bar reads 2000 plus the time elapsed on the second
				// event.
				if(e != currentEvent){

					timeFromCompletedTasks += currentEvent == null? 0: currentEvent.getTime();
					timeStamp = System.currentTimeMillis();

					currentEvent = e;

					Display.getDefault().asyncExec(new Runnable(){

						@Override
						public void run() {
							if(!dialog.bottomBar.isDisposed()){
								dialog.bottomLabel.setText(currentEvent.getString());
								dialog.bottomBar.setMaximum((int)currentEvent.getTime());
							}
						}});
				}

				Display.getDefault().asyncExec(new Runnable(){
					@Override
					public void run() {
						if(!dialog.bottomBar.isDisposed()){
							// The bars move by wall-clock time only, so they may run past or fall
							// short of the real work.
							dialog.topBar.setSelection((int)(timeFromCompletedTasks + System.currentTimeMillis() - timeStamp));
							dialog.bottomBar.setSelection((int)(System.currentTimeMillis() - timeStamp));
						}
					}});
			}

			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run() {
					dialog.close();
				}});
		}
	}

	/**
	 * One queue shared by both threads. Every method is synchronized on the monitor, and peek,
	 * poll and clear call notifyAll to wake waiting threads.
	 */
	private static class TaskMonitor implements EventCollection{
		private Queue<DialogEvent> events = new LinkedList<>();
		private boolean hold;

		public TaskMonitor() {
		}

		synchronized public void clear(){
			events.clear();
			notifyAll();
		}

		@Override
		synchronized public void addEvent(DialogEvent event) {
			events.add(event);
		}

		synchronized public DialogEvent peek(){
			notifyAll();
			return events.peek();
		}

		/**
		 * poll first waits for a notifyAll from another call, which here is normally the GUI
		 * thread's next peek, so a finished event stays visible until the GUI has polled again.
		 */
		synchronized public DialogEvent poll(){
			try{
				wait();
			} catch(InterruptedException e){
				e.printStackTrace();
			}
			notifyAll();
			return events.poll();
		}

		synchronized public boolean isEmpty(){
			return events.isEmpty();
		}

		/**
		 * Sums getTime over the queued events; once the queue is empty the total is 0.
		 */
		synchronized public long totalTime(){
			long time = 0;
			for(DialogEvent e: events){
				time += e.getTime();
			}
			return time;
		}

		/**
		 * Blocks until a notifyAll finds the queue empty. It relies on peek or poll being called
		 * by the running threads.
		 */
		synchronized public void realeaseOnEmpty(){
			while(!isEmpty()){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public FakeProgressDialog(String taskName, String message, String label){
		super(new Shell());

		this.taskName = taskName;
		this.message = message;

		eventThread = new EventThread(tMon);
		guiThread = new GUIThread(tMon, this);
	}

	/**
	 * Returns an event collection that the
	 * client should add tasks to.
	 */
	public EventCollection getEventCollection(){
		// Events must be added before create starts the threads. The GUI thread closes the dialog
		// as soon as it finds the queue empty.
		return tMon;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		/*
		 * Create main contents.
		 */
		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		/*
		 * Create progress bars
		 */
		topLabel = column.createControl(Label.class,SWT.CENTER, false);
		topBar = column.createControl(ProgressBar.class, SWT.NONE, false);
		bottomLabel = column.createControl(Label.class,SWT.NONE, false);
		bottomBar = column.createControl(ProgressBar.class, SWT.NONE, false);

		/*
		 * Create title and message.
		 */
		getShell().setText("Status dialog - " + taskName);
		setTitle(taskName);
		setMessage(message);
		return null;
	}

	/**
	 * No buttons are created, so the dialog is closed only from code.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	@Override
	public void create() {
		super.create();
		// The GUI thread starts first so that it can seed the top bar before events begin leaving
		// the queue.
		guiThread.start();
		eventThread.start();
	}

	/**
	 * Waits until all events are processed, then closes the dialog.
	 */
	public void start(){
		// Blocks the caller until the queue has drained, then closes the dialog.
		tMon.realeaseOnEmpty();
		close();
	}
}
