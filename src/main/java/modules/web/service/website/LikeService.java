/*
 * Increases or reads the like counter of an entity within the request's cup and edition, and
 * returns the count plus two localised texts as JSON. The contextId must convert to a non-zero
 * int, and the request must have a cup. If the readOnly key is present, whatever its value, the
 * counter is only fetched, and a missing counter counts as 0. Otherwise the entity is loaded, and
 * its counter is obtained and increased by one.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;
import common.name.NameImpl;

import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.LikeCounter;
import modules.web.website.impl.LikeCounterImpl;

public class LikeService implements Service {

    private WebRequest wr;

    public LikeService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        resp.format = ServiceResponse.OutputFormat.JSON;

        try {

            String _contextId = params.get("contextId");

            int contextId = Util.toInt(_contextId);

            // A contextId of 0 is refused before any entity or counter is looked up.
            if (contextId == 0) {
                resp.setStatus(1, "Invalid context id 0");
                return;
            }

            if (wr.getCup() == null) {
                resp.setStatus(1, "No cup id specified");
                return;
            }

            boolean readOnly = params.containsKey("readOnly");

            int likes = 0;

            if (!readOnly) {
                Entity context = EntityFactory.get(contextId);

                if (context == null) {
                    resp.setStatus(1, "Invalid context id " + contextId);
                    return;
                }

                // getCounter takes the loaded entity, while the read-only branch's fetchCounter
                // needs only the id.
                LikeCounter like = LikeCounterImpl.getCounter(context, wr.getCup(), wr.getEdition());
                like.increaseCount();
                likes = like.getCount();
            } else {
                LikeCounter counter = LikeCounterImpl.fetchCounter(contextId, wr.getCup(), wr.getEdition());
                if (counter != null) {
                    likes = counter.getCount();
                }
            }

            resp.setStatus(0, "OK");
            resp.jsonRoot.put("likes", likes);
            Map<String, String> texts = new HashMap<>();
            resp.jsonRoot.put("texts", texts);
            // The "you" text receives likes and others = likes - 1, so 5 likes gives others 4.
            // With 0 likes in read-only mode, others is -1.
            texts.put("you", new NameImpl("likes", "" + likes, "others", "" + (likes - 1)).formatText("Web.LikeCounter.YouText").get(wr.getLanguage()));
            // The plain text receives only the like count.
            texts.put("text", new NameImpl("likes", "" + likes).formatText("Web.LikeCounter.Text").get(wr.getLanguage()));
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }

    }

}
