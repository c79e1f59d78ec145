package renterio.verifiers;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

/**
 * Limits the widget input to text
 * that matches the set regular expression.
 * See {@link java.util.regex.Pattern} for a detailed description
 * of how regular expressions work.
 * The method {@link String#matches(String)} is used,
 * so the string must match the regular expression
 * to allow the new text without overwriting the
 * old one.
 */
public class VerifyRegexListener implements VerifyListener {

	private String regex;

/**
 * Code to put a VerifyRegexListener on a widget
 * <code><pre>
 * txtPos.addVerifyListener(new VerifyRegexListener("\\d+"));
 * // only numbers are accepted
 * </pre></code>
 * @param regex the regular expression
 */
public VerifyRegexListener(String regex) {
	this.regex = regex;
	// Null or empty falls back to ".*", which accepts every edit.
	if(this.regex == null || this.regex.length() == 0) this.regex = ".*";
	}

/**
 * Verify the new text
 */
public void verifyText(VerifyEvent event) {
	String text = GUI.getText(event.widget);
	String before = text.substring(0, event.start);
	// A negative end keeps nothing after the inserted text.
	String after = event.end < 0 ? "" : text.substring(event.end);
	text = before + event.text + after;
	// The whole resulting text must match, not just the typed part; e.g. with "\\d+" deleting the
	// last digit is refused.
	event.doit = text.matches(regex);
	}

}
