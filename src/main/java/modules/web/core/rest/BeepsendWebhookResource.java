/*
 * Receives delivery-report webhooks and updates the stored message whose external reference
 * matches the report id. A report with no body, an unknown id or no dlr part is ignored. Error 0
 * marks the message DELIVERED and any other value marks it FAILED. The reported status text is
 * stored either way.
 */
package modules.web.core.rest;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import modules.common.iface.messages.Message;
import modules.common.impl.messages.MessageImpl;

@Path("beepsend")
public class BeepsendWebhookResource {

	public static class BeepsendDeliveryReport_DLR {
		public int error;
		public String status;
	}

	public static class BeepsendDeliveryReport {
		public String id;
		public BeepsendDeliveryReport_DLR dlr;
	}


	@POST @Path("dlr")
	@Consumes("application/json")
	public void postMailStatus(BeepsendDeliveryReport dlr) {
		if (dlr == null)
			return;
		Message mess = MessageImpl.byExternalReference(dlr.id);
		if (mess == null || dlr.dlr == null)
			return;
		if (dlr.dlr.error == 0) {
			mess.setMessageState(Message.MessageState.DELIVERED);
			mess.setStatus(dlr.dlr.status);
		} else {
			mess.setMessageState(Message.MessageState.FAILED);
			mess.setStatus(dlr.dlr.status);
		}
	}

}
