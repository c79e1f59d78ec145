package modules.web.tools;

import common.Util;

/**
 * Checks of values typed in by users.
 */
public class ValidationTool {

	public static boolean validateEmail(String email) {
		return Util.isEmail(email);
	}
}
