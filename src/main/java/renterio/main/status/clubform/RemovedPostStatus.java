/*
 * A fixed status for a registration that has been removed. It shows a cross icon and a constant
 * text, has no state and an empty tooltip, and its redirect does nothing.
 */
package renterio.main.status.clubform;

import common.T;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Shows that a registration has been removed.
 *
 */
public class RemovedPostStatus implements Status {

    @Override
    public String getImage() {
        return "images/silk/cross.png";
    }

    @Override
    public String getMessage() {
        return T.T("Anmälan är borttagen!");
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {
        
    }

}
