package common.log;

import java.io.PrintStream;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * A PrintStream that writes everything to two streams, e.g. System.err and a log file.
 */
public class SplitPrintStream extends PrintStream {

	public SplitPrintStream(PrintStream first, PrintStream second) {
		super(new TeeOutputStream(first, second), true);
	}

}
