/*
 * A fixed status for a registration that has not been marked as read. It shows a constant icon and
 * a text telling the reader to mark it read with the button at the top right. It has no state, and
 * redirect does nothing.
 */
package renterio.main.status.clubform;

import common.T;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Represents the status of an post.
 *
 */
public class NewPostStatus implements Status {

    @Override
    public String getImage() {
        return "images/silk/new.png";
    }

    @Override
    public String getMessage() {
        return T.T("Anmälningen är inte genomläst ännu. \n"
                  +"(När du läst den kan du trycka på \"markera som läst\" uppe till höger)");
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {

    }

}
