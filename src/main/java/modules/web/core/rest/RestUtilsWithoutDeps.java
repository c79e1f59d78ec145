/*
 * Turns a form id and email into the MD5 of the hex form of abs(constant × formId × email hash),
 * with long overflow wrapping.
 */
package modules.web.core.rest;

import common.Util;

public class RestUtilsWithoutDeps {

	public static long SECRET_SAUCE = 984265426541L;

	public static String makeEmailTeamsCode(int formId, String email) {
		return Util.md5(Long.toHexString(Math.abs(SECRET_SAUCE * formId * email.hashCode())));
	}
}
