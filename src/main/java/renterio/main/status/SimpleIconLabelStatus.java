/*
 * A fixed status holding an icon path and message supplied by its caller, with no tooltip and no
 * click action.
 */
package renterio.main.status;

import renterio.Redirector;

public class SimpleIconLabelStatus implements Status {

	private String image;
	private String label;
	
	public SimpleIconLabelStatus(String image, String label) {
		this.image = image;
		this.label = label;
	}
	
	public String getImage() {
		return image;
	}

	public String getMessage() {
		return label;
	}
	
	public String getToolTip() {
		return "";
	}

	public void redirect(Redirector r) {
		
	}

}
