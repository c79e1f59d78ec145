/*
 * Allows only an optional leading minus followed by digits.
 */
package renterio.verifiers;

public class VerifyNumberListener extends VerifyRegexListener {

public VerifyNumberListener() {
	super("-?\\d*");
	}

}
