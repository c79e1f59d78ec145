package org.eclipse.swt.internal.win32;

/**
 * Stand-in for the Windows-only SWT internals, which the GTK build of SWT does not have. Only the
 * members that the client's launchers call are here, and they do nothing on this machine: the
 * call that turns off the browser's navigation click sound has no meaning outside Windows.
 */
public class OS {

	public static final int FEATURE_DISABLE_NAVIGATION_SOUNDS = 21;
	public static final int SET_FEATURE_ON_PROCESS = 2;

	/**
	 * Does nothing and reports success (0).
	 */
	public static int CoInternetSetFeatureEnabled(int feature, int flags, boolean enable) {
		return 0;
	}
}
