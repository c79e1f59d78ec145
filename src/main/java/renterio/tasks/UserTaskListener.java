/*
 * GUI callbacks that build a progress listener and refresh the display from parameters.
 */
package renterio.tasks;

import common.ProgressListener;

import java.io.Serializable;

public interface UserTaskListener<Parameters extends Serializable> {

	ProgressListener prepareGUI(Parameters parameters);
	void updateGUI(Parameters parameters);

}
