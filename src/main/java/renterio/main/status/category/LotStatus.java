/*
 * A fixed category status with the information icon, a translated message and a translated
 * tooltip; its redirect does nothing.
 */
package renterio.main.status.category;

import common.T;

import renterio.Redirector;
import renterio.main.status.Status;

public class LotStatus implements Status {

	public String getImage() {
		return "images/silk/information.png";
	}

	public String getMessage() {
		return T.T("Lottningen är inte påbörjad än.");
	}
	
	public String getToolTip() {
		return T.T("Gå till lottning");
	}

	public void redirect(Redirector r) {
		
	}
	
}
