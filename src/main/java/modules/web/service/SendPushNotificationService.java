/*
 * Sends a test push notification through PushManager for the request's cup, limited to users who
 * hold the cupAdmin resource. The address and delivery method come from request parameters. The
 * payload carries a teams tab code and a link to the current environment's base domain.
 */
package modules.web.service;

import common.log.Logga;
import common.push.PushManager;

import java.util.Map;

import modules.common.impl.AppImpl;
import modules.cup.iface.Cup;
import modules.notify.impl.deliver.PushPayload;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SendPushNotificationService implements Service {

    private WebRequest wr;

    public SendPushNotificationService(WebRequest wr) {
        this.wr = wr;
    }

    // Sends a fixed test push message to the given address
    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {

            // A refusal here uses status 1, the same code as a thrown error.
            if (!wr.getCup().hasResource(wr.getUser(), Cup.Resources.cupAdmin)) {
                resp.setStatus(1, "You are not 'cupAdmin'");
                return;
            }

            AppImpl.byCup(wr.getCup());

            String address = params.get("address");
            // valueOf throws for a missing or unknown method name, and the catch reports that as
            // status 1.
            PushManager.Methods method = PushManager.Methods.valueOf(params.get("method"));

            PushPayload payload = new PushPayload("Test subject", "Test body for push message (extras: tabCode=teams, url=http://www." + Cup.Environment.getCurrent().baseDomain() + ")");

            // The extras sent match the text announced in the body, so a receiving app can be
            // checked against it.
            payload.put(PushPayload.PayloadFields.tabCode, "teams");
            payload.put(PushPayload.PayloadFields.url, "http://www." + Cup.Environment.getCurrent().baseDomain() + "");

            PushManager.me().push(method, address, payload, wr.getCup());

            resp.setStatus(0, "OK");

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
