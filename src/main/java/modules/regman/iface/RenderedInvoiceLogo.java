/*
 * A logo for rendered invoices that belongs to one cup and is reached through a URL string.
 */
package modules.regman.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;

public interface RenderedInvoiceLogo extends Entity {

    Cup getCup();

    String getUrl();

}
