/*
 * Contract for one status row: its message, icon, tooltip and click action.
 */
package renterio.main.status;

import renterio.Redirector;

public interface Status {

	public String getMessage();
	public String getImage();
	public String getToolTip();
	public void redirect(Redirector r);
}
