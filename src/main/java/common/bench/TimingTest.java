/*
 * Demonstrates concurrent timing: four threads each take a copy of one listener, so they all
 * record twenty rounds of Task 1 with subtasks 1.1 and 1.2 into one shared tree, which is printed
 * after every thread finishes. Since enabled is left false here, nothing is recorded and printTree
 * prints nothing.
 */
package common.bench;

public class TimingTest {

	public static class TimingThread extends Thread {

		private TimingProgressListener tpl;

		public TimingThread(TimingProgressListener tpl) {
			this.tpl = tpl.copy();
		}

		@Override
		public void run() {
			for (int i = 0; i < 20; i++) {
				try {
					tpl.begin("Task 1");
					tpl.begin("Task 1.1");
					Thread.sleep(25 + (int) (Math.random() * 10));
					tpl.end();
					tpl.begin("Task 1.2");
					Thread.sleep(38 + (int) (Math.random() * 10));
					tpl.end();
					tpl.end();
				} catch (Exception e) {
					tpl.stop();
				}
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		TimingProgressListener tpl = new TimingProgressListener();

		TimingThread t1 = new TimingThread(tpl);
		TimingThread t2 = new TimingThread(tpl);
		TimingThread t3 = new TimingThread(tpl);
		TimingThread t4 = new TimingThread(tpl);
		t1.start();
		t2.start();
		t3.start();
		t4.start();
		t1.join();
		t2.join();
		t3.join();
		t4.join();

		TimingPrinter tp = new TimingPrinter();
		tp.printTree(tpl);
	}

}
