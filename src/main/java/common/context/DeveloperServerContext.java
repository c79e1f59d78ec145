/*
 * Server context for developer runs. It keeps the ServerContext behavior but uses developer mail
 * and SMS senders and a developer subscription manager. It also returns null for program parts and
 * reports itself as a developer context.
 */
package common.context;

import common.mail.DeveloperServerMailer;
import common.mail.Mailer;
import common.sms.DeveloperSMSSender;
import common.sms.SMSSender;

import modules.cup.iface.Cup;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.DevServerSubscriptionManager;

import renterio.main.ProgramPart;

public class DeveloperServerContext extends ServerContext {
	
	@Override
    public ProgramPart[] getProgramParts(Cup cup) {
	    return null;
    }

	@Override
    public Mailer getMailer() {
	    return new DeveloperServerMailer();
    }

	@Override
    public SMSSender getSMSSender() {
	    return new DeveloperSMSSender();
    }

	@Override
	public SubscriptionManager getSubscriptionManager() {
		DevServerSubscriptionManager ssm = new DevServerSubscriptionManager();
		return ssm;
	}

	@Override
    public boolean isDeveloperContext() {
	    return true;
    }
	
}
