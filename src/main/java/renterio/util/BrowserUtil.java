/*
 * Exposes a Java callback to JavaScript in an SWT Browser under a given function name. Each call
 * is logged to standard output before it is delegated, and the callback's return value goes back
 * to the script.
 */
package renterio.util;

import java.util.Arrays;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

public class BrowserUtil {

	public static interface BrowserCallback {
		Object run(Object[] arguments);
	}

	public static class CupManBrowserFunction extends BrowserFunction {
		private BrowserCallback cb;
		public CupManBrowserFunction(Browser browser, String name, BrowserCallback cb) {
			super(browser, name);
			this.cb = cb;
		}
		@Override
		public Object function(Object[] arguments) {
			System.out.println("BROWSER FUNCTION was called: " + getName() + "(" + Arrays.asList(arguments) + ")");
			return cb.run(arguments);
		}

	}
}
