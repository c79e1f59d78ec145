/*
 * Turns SWT browser title changes into parsed GTitleEvent callbacks; the final override wraps each
 * raw event.
 */
package renterio.gmaps;

import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;

public abstract class GTitleListener implements TitleListener {
    public final void changed(TitleEvent event) {
    	this.changed(new GTitleEvent(event));
    }

    public abstract void changed(GTitleEvent event);
}
