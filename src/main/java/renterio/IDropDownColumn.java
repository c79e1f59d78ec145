package renterio;

import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Image;

/**
 * Column operations a drop-down capable column exposes: header text, image, width, menu and
 * control listeners, disposal.
 */
public interface IDropDownColumn {

    /**
     * add a menu listener
     *
     * @param menuListener the menu listener
     */
    void addMenuListener(MenuListener menuListener);

    /**
     * set column text
     *
     * @param name the text
     */
    void setText(String name);

    /**
     * set column width
     *
     * @param width the width
     */
    void setWidth(int width);

    /**
     * set the image
     *
     * @param image the image
     */
    void setImage(Image image);

    void dispose();

    int getWidth();

    void addControlListener(ControlListener listener);

}
