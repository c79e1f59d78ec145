/*
 * Lists the five kinds of target an app link can point to.
 */
package renterio.settings.dialog.holders.app;

public enum LinkToChoice {
    offer, location, news, page, url;
}
