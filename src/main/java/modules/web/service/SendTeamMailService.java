/*
 * Relays a free-text message to the contact of the team's registration club. service reads the
 * team id, the sender's name and email and the body. It builds a mail with a fixed subject that
 * keeps the given sender, then mails it. Statuses are 2 for a non-numeric id, 1 for any exception
 * and 0 on success.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.util.Receiver;

import java.util.Map;

import modules.common.iface.messages.Mail;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.impl.TeamImpl;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SendTeamMailService implements Service {
	
	private WebRequest wr;
	
	public SendTeamMailService(WebRequest wr) {
		this.wr = wr;
	}
	
	
	public void service(ServiceResponse resp, Map<String,String> params) {
		
		String toTeamIdStr = params.get("toTeamId");
		String fromName = params.get("fromName");
		String fromEmail = params.get("fromEmail");
		String body = params.get("body");
		
		// The sender is logged as supplied, before the team id is validated.
		Logga.Debug("SendTeamMailService", "From: " + fromName + " <" + fromEmail + "> " );
		
		if(!Util.isNumeric(toTeamIdStr)) {
			resp.setStatus(2, "Bad toTeamId: '" + toTeamIdStr + "'");
			return;
		}
		int toTeamId = new Integer(toTeamIdStr);
	
		
		try {
			// The lookup is inside the try, so an unknown team or a failed cast ends as status 1.
			TeamImpl team = (TeamImpl)TeamImpl.SQL.getEntity(toTeamId);
			Receiver receiver = team.getRegClub().getPostWrapped().getContactReceiver();
			// Cup, edition and sub-cup come from the request, not from the team.
			// dontOverrideSender keeps the sender exactly as given in the parameters.
			Mail mail = new MailBuilder(wr.getCup(), wr.getEdition(), wr.getSubCup())
				.dontOverrideSender()
				.buildMail(MessageActor.fromEmail(fromName, fromEmail), receiver, "Mail från resultatsidan", body);
			Mailer.mail(mail);
			resp.setStatus(0, "OK");
		} catch(Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
