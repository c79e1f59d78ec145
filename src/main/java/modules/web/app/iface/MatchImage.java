/*
 * An app event carrying an image URL with its comment text.
 */
package modules.web.app.iface;

public interface MatchImage extends AppBaseEvent
{
    String getUrl();
    String getComment();
}
