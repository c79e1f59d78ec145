/*
 * Declares a part that supplies a settings model of any type through getModel.
 */
package modules.cup.iface;

import renterio.settings.object.IModel;

public interface CommonPulsePart
{
    public IModel<?> getModel();
}
