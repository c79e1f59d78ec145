package renterio.verifiers;

/**
 * Limits the widget input to numbers
 * and the separators of the widget.
 */
public class VerifyDecimalNumberListener extends VerifyRegexListener {

/**
 * Code for putting a VerifyDecimalNumberListener on a widget
 * <code><pre>
 * txtPos.addVerifyListener(new VerifyDecimalNumberListener());
 * </pre></code>
 */
public VerifyDecimalNumberListener() {
	// Digits with at most one dot or comma, so empty text, "5," and "," alone all pass.
	super("\\d*[\\.,]?\\d*");
	}

}
