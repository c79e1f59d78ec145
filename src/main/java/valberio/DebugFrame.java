/*
 * Mirrors System.out and System.err into a read-only text area in a Swing window, while still
 * writing to the earlier console streams. Creating the frame replaces both streams, so every later
 * write goes through Tee.
 */
package valberio;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Opened with the argument "debug": shows everything the program writes to System.out and
 * System.err, which still go to the console as well.
 */
@SuppressWarnings("serial")
public class DebugFrame extends JFrame {
	private JTextArea text = new JTextArea();

	public DebugFrame() {
		super("Debug");
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text));
		setSize(600, 400);

		System.setOut(new PrintStream(new Tee(System.out), true));
		System.setErr(new PrintStream(new Tee(System.err), true));
	}

	private class Tee extends OutputStream {
		private PrintStream console;

		Tee(PrintStream console) {
			this.console = console;
		}

		@Override
		public void write(int b) throws IOException {
			// Single bytes go through the array write, so both paths echo in the same way.
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			console.write(b, off, len);
			final String s = new String(b, off, len);
			// Writes can come from any thread, so the append runs on the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					text.append(s);
				}
			});
		}
	}
}
