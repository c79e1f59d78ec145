/*
 * An app event whose payload is a single comment text.
 */
package modules.web.app.iface;

public interface MatchComment extends AppBaseEvent
{
    String getComment();

}
