/*
 * Swaps the foreground colour of the control that raised the event: the on colour while the
 * pointer is inside, the off colour once it leaves; the widget must be a Control.
 */
package renterio.settings.category;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

public class HooverAdapter extends MouseTrackAdapter {
    private Color on;
    private Color off;
    
    public HooverAdapter(Color on, Color off) {
        this.on = on;
        this.off = off;
    }
    
    @Override
    public void mouseEnter(MouseEvent e) {
        ((Control)e.widget).setForeground(on);
    }
    
    @Override
    public void mouseExit(MouseEvent e) {
        ((Control)e.widget).setForeground(off);
    }
    
}
