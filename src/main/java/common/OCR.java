/*
 * Builds and checks numeric payment reference strings. Each has a prefix, a registration number
 * aligned to the right just before the control digits, and control digits chosen by an
 * OCRControlMethod. make writes the digits into a buffer padded with zeros. validate and
 * parseAndCheck rebuild the string with make and compare it with the input, and parse cuts out the
 * part between the prefix and the control digits. OCRException can carry a guessed registration
 * number so callers can still act on a number that failed the check.
 */
package common;

import common.log.Logga;

import modules.regman.iface.RegClubForm;

import org.apache.commons.lang.StringUtils;

public class OCR {
	public static class OCRException extends Exception {

		private static final long serialVersionUID = 2153283718253846855L;
		/**
		 * Null when the exception is built from a message alone.
		 */
		private String regnrGuess;

		public OCRException(String msg) {
			super(msg);
		}
		
		public OCRException(String msg, String regnrGuess) {
			this(msg);
			this.regnrGuess = regnrGuess;
		}
		
		public String getRegNrGuess() {
			return regnrGuess;
		}
	}
	
	public static boolean validate(String text, RegClubForm.OCRControlMethod method) throws OCRException {
		// Everything before the control digits is treated as the prefix, and the string is rebuilt
		// with an empty registration number. It is valid only when the rebuilt string equals the
		// input exactly.
		String original = text.substring(0, text.length() - method.length());
		return text.equals(make(original,text.length(), method,""));
	}
	
	public static String make(String prefix, int length, RegClubForm.OCRControlMethod control, String regnr) throws OCRException {

		// Any null argument or a zero length gives an empty string rather than an exception.
		if (prefix == null || control == null || regnr == null || length == 0)
			return "";
		
		if (control == RegClubForm.OCRControlMethod.Check)
			control = RegClubForm.OCRControlMethod.LengthCheck;
		
		int minimumLength = prefix.length() + regnr.length() + control.length();
		// When the pieces don't fit, the error is logged without being thrown and the length grows
		// to fit. The result is then longer than requested.
		if (minimumLength > length) {
			Logga.noMail().crash(new OCRException(String.format("Failed to generate OCR number. Length exceeds the specified length. Prefix: %s, Length: %d, Control: %s, Number: %s", 
					prefix,
					length,
					control.toString(),
					regnr)));
			length = minimumLength;
		}
		
		StringBuffer sb = new StringBuffer(
				Util.padRight(
						prefix,
						"0", length));

		// The registration number ends right where the control digits begin. Example: length 10, a
		// 3-digit number and 2 control digits put the number at positions 5 to 7.
		int index = length - control.length() - regnr.length();
		sb.replace(index, index + regnr.length(), regnr);

		if (control == RegClubForm.OCRControlMethod.LengthCheck) {
			// The last digit of the total length goes in the second-to-last position. For length
			// 12 this is '2'. It is written before the check-digit sum, so the sum includes it.
			int nr = length % 10;
			sb.setCharAt(length - 2, Character.forDigit(nr, 10));
		}
		
		if (control == RegClubForm.OCRControlMethod.LengthCheck || control == RegClubForm.OCRControlMethod.Check) {
			boolean isDouble = true;
			int checkDigit = 0;

			int sum = 0;
			// Walking from the last position before the check digit toward the start, every other
			// digit is doubled and a two-digit product is reduced to the sum of its digits.
			// Example: for 1234, the 4 gives 8, the 3 stays 3, the 2 gives 4 and the 1 stays 1,
			// for a sum of 16. The check digit is then 10 - 6 = 4, or 0 when the sum ends in 0.
			for (int i = length - 2; i >= 0; i--) {
				int k = Character.digit(sb.charAt(i), 10);

				sum += sumToSingleDigit(k * (isDouble ? 2 : 1));

				isDouble = !isDouble;
			}

			if (sum % 10 > 0)
				checkDigit = 10 - (sum % 10);

			sb.setCharAt(length - 1, Character.forDigit(checkDigit, 10));
		}
		
		if (control == RegClubForm.OCRControlMethod.Mod11) {
			String baseString = sb.substring(0, length - 2);
			int padNr = 0;
			// getControlDigit ignores the last character, so "X" only holds that place. When the
			// result is 10, the pad digit in front of it is raised from 0 until the result is a
			// single digit. That pad takes the second-to-last position.
			int digit = getControlDigit(baseString + padNr + "X");

			while (digit == 10) {
				padNr++;
				digit = getControlDigit(baseString + padNr + "X");
			}

			char c = Character.forDigit(digit, 10);
			char pad =Character.forDigit(padNr, 10);

			sb.setCharAt(length - 2, pad);
			sb.setCharAt(length - 1, c);		
		}
		
		if (control == RegClubForm.OCRControlMethod.Fi137) {
			String baseString = sb.substring(0, length - 1);
			
			int sum = 0;
			for (int i = 0; i < baseString.length(); i ++) {
				int value = Character.getNumericValue( baseString.charAt(baseString.length()-i-1) );
				// Weight the positions 7, 3, 1 repeatedly, starting from
				// right with position 0
				if( i%3==0 ) //Every third position from the right, starting at 0
					sum+=value*7;
				else if( i%3==1 ) //Every third position starting from 1
					sum+=value*3;
				else if( i%3==2 ) //Every third position starting from 2
					sum+=value*1;
			}
			// Example: the base 1234554, read from the right, gives 4·7 + 5·3 + 5·1 + 4·7 + 3·3 +
			// 2·1 + 1·7 = 94, so the check digit is 10 - 4 = 6. A sum ending in 0 gives 0.
			int checkDigit = 10 - (sum%10);
			if( checkDigit==10 )
				checkDigit = 0;
			
			sb.setCharAt(length - 1, Character.forDigit(checkDigit, 10));			
		}
		
		return sb.toString();
	}

	private static int sumToSingleDigit(int k) {
		// Reduces a doubled digit of 0 to 18 to one digit. For example, 14 becomes 1 + 4 = 5.
		return (k / 10 + k % 10);
	}

	private static int getControlDigit(String kontonr) {
		// Modulus 11
		int sumForMod = 0;
		int controlNumber = 2;

		char[] knr = kontonr.toCharArray();
		// Weights 2 to 7 repeat from the right, starting at the second-to-last character. Example:
		// for "123X" the sum is 3·2 + 2·3 + 1·4 = 16, 16 % 11 = 5, and the result is 11 - 5 = 6. A
		// remainder of 0 gives 0, and a remainder of 1 gives 10, which the caller retries.
		for (int i = knr.length - 2; i >= 0; i--) {
			sumForMod += Character.getNumericValue(knr[i]) * controlNumber;
			controlNumber++;
			if (controlNumber > 7)
				controlNumber = 2;
		}
		int calculus = 11 - (sumForMod % 11);
		if (calculus == 11)
			return 0;
		else
			return calculus;
	}

	public static String parse(int prefixLength, int controlLength, String ocr) {
		try {
			// A string too short for the given lengths, or a null one, makes substring throw. The
			// input is then returned unchanged, null included.
			return ocr.substring(prefixLength, ocr.length() - controlLength);
		} catch (Exception e) {
			return ocr;
		}
	}
	
	public static String parseAndCheck(String ocr, String prefix, int length, RegClubForm.OCRControlMethod control) throws OCRException {
		if (control == RegClubForm.OCRControlMethod.Check)
			control = RegClubForm.OCRControlMethod.LengthCheck;
		
		String regnr = parse(prefix.length(), control.length(), ocr);
		String candidate = make(prefix, length, control, regnr);
		
		// Both failure cases carry the parsed number as the guess. They differ only in whether
		// everything except the final character matched the rebuilt string.
		if (StringUtils.equals(ocr, candidate))
			return regnr;
		else if (StringUtils.equals(ocr.substring(0, ocr.length() - 1), candidate.substring(0, candidate.length() - 1)))
			throw new OCRException("Not valid OCR number. Last check digit is wrong. But the registration number might be " + regnr, regnr);
		else
			throw new OCRException("Could not verify OCR number, but guessing that the registration number is " + regnr, regnr);
	}
	
	public static void main(String[] args) throws OCRException {
		String kid = "1234554";
		System.out.println(kid + " => " + make("", kid.length() + 1, RegClubForm.OCRControlMethod.Fi137, kid));
	}
}
