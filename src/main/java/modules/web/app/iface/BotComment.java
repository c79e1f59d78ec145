/*
 * A bot event whose comment is a map from integer keys to text.
 */
package modules.web.app.iface;

import java.util.Map;

public interface BotComment extends BotEvent
{
    public Map<Integer, String> getComment();
}
