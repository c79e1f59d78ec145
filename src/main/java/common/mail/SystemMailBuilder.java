/*
 * Builds Mail entities from a cup's system mail template: callers chain configuration calls on one
 * builder and then build a mail, a reply or a text preview. Each build renders the template from
 * the SystemMailManager with a Name. That Name is either the one supplied or a standard one made
 * from the cup, edition, sub-cup, receiver and logged-in user, plus optional data. Building a mail
 * then fills in the sender, receiver, language, tags and cup fields of a new MailImpl. Builder
 * state carries across calls, so a reused builder keeps its tags and name.
 */
package common.mail;

import common.context.Context;
import common.mail.util.Receiver;
import common.name.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.MailImpl;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;

public class SystemMailBuilder {
	
	private SystemMailManager manager;
	private SystemMailManager.SystemMailPath path;
	private Name name;
	private MessageTemplate.MessageSituation situation;
	/**
	 * Entities tagged on every mail built; tag and buildReply only append, so tags pile up across
	 * builds.
	 */
	private List<Entity> tags = new ArrayList<Entity>();
	
	private boolean incoming;
	/**
	 * True by default: non-incoming mail from a cup then uses the cup's sender address from
	 * Mailer.getSender instead of the actor's.
	 */
	private boolean overrideSender = true;
	
	private Map<String, Object> data;
	
	public SystemMailBuilder(SystemMailManager manager, SystemMailManager.SystemMailPath path) {
		this.manager = manager;
		this.path = path;
	}
	
	public SystemMailBuilder campaign(MessageTemplate.MessageSituation situation) {
		this.situation = situation;
		return this;
	}
	
	public SystemMailBuilder name(Name name) {
		this.name = name;
		return this;
	}
	
	public SystemMailBuilder tag(Entity tag) {
		tags.add(tag);
		return this;
	}
	
	public SystemMailBuilder incoming() {
		this.incoming = true;
		return this;
	}
	
	public SystemMailBuilder dontOverrideSender() {
		this.overrideSender = false;
		return this;
	}
	
	/**
	 * Copies the original message's tags and situation and sends from the original receiver to the
	 * message's reply receiver; setPreply links the reply back to the original.
	 */
	public Mail buildReply(Message message) {
		for(Message.MessageTag<Entity> tag : message.getTags()) {
			tags.add(tag.entity);
		}
		this.situation = message.getSituation();
		Receiver recv = message.getReplyReceiver();
		MessageActor sender = message.getReceiverActor();
		Mail mail = buildMail(sender,recv);
		mail.setPreply(message);
		return mail;
	}
	
	public SystemMailBuilder data(Map<String,Object> data) {
		this.data = data;
		return this;
	}
	
	/**
	 * Renders the same template as buildMail and returns it as wiki text: a Subject line, a
	 * newline, then the body.
	 */
	public String getMessage(Receiver receiver) {
		Cup cup = manager.getCup();
        Language lang = manager.geLanguage();
        
        SystemMailManager.RenderedSystemMail renderedMail = manager.getRenderedSystemMail(path);
        
		// The standard name is stored in the field, so later builds on this builder reuse the
		// first receiver's name rather than making a new one.
		if(name == null) {
			name = SystemMailManager.buildStandardName(cup, manager.getEdition(),manager.getSubCup(), receiver, Context.getContext().getUser(), lang);
		}
		
		if(data != null) {
			renderedMail.setName(name,data);
		} else {
			renderedMail.setName(name);
		}
		
		String subject = renderedMail.getWikiSubject();
		String body = renderedMail.getWikiBody();
		
		return "Subject: " + subject + "\n" + body;
	}
	
	public Mail buildMail(MessageActor sender, Receiver receiver) {
		Cup cup = manager.getCup();
        Language lang = manager.geLanguage();
        
        SystemMailManager.RenderedSystemMail renderedMail = manager.getRenderedSystemMail(path);
        
		if(name == null) {
			name = SystemMailManager.buildStandardName(cup, manager.getEdition(),manager.getSubCup(), receiver, Context.getContext().getUser(), lang);
		}
		
		if(data != null) {
			renderedMail.setName(name,data);
		} else {
			renderedMail.setName(name);
		}
		
		String subject = renderedMail.getWikiSubject();
		String body = renderedMail.getWikiBody();
		
		Mail mail = EntityFactory.construct(MailImpl.class);
		// Incoming mails are marked RECEIVED; otherwise the state stays as the new entity has it.
		if(incoming) {
			mail.setMessageState(Message.MessageState.RECEIVED);
		}
		boolean isBulk = path.isBulk();
		new MessageBody(body).set(mail);
		mail.setSubject(subject);
		for(Entity e : tags) {
			mail.tag(e);
		}
		// If no user give the logged in one.
		if(sender.entity != null && sender.entity instanceof User) {
			mail.setSenderUser((User) sender.entity);
		} else {
			mail.setSenderUser(Context.getContext().getUser());
		}
		// Incoming mail, or mail with sender override off or with no cup, keeps the actor's name
		// and email; otherwise the cup's sender for bulk or non-bulk mail is used.
		if(incoming) {
			mail.setSenderName(sender.name);
			mail.setSenderEmail(sender.email);
		} else if(!overrideSender || cup == null) {
			mail.setSenderName(sender.name);
			mail.setSenderEmail(sender.email);
		} else {
			InternetAddress senderAddress = Mailer.getSender(cup, isBulk);
			mail.setSenderName(senderAddress.getPersonal());
			mail.setSenderEmail(senderAddress.getAddress());
		}
		if(receiver.receiver != null && receiver.receiver.getEntity() != null) {
			mail.setReceiver(receiver.receiver.getEntity());
		}
		mail.setReceiverName(receiver.name);
		mail.setReceiverEmail(receiver.email);
		mail.setCC(receiver.extraEmails);
		
		// Set preferred language:
		// Cup default if there is a Cup, otherwise system default
		if(lang == null) {
			lang = LanguageImpl.getDefault();
		}
		if(mail.getSenderCup()!=null) {
			lang = mail.getSenderCup().getDefaultLanguage();
		}
		// Receiver setting always most important
		if(receiver.getLanguage() != null) {
			lang = receiver.getLanguage();
		}
		
		if(lang != null) {
			mail.setLanguage(lang);
		}
		if(situation != null) {
			mail.setSituation(situation);
		}
		// Stores the template path as text, so the mail records which system mail produced it.
		mail.setTextMailPath(path.toString());
		
		mail.setSenderCup(cup);
		mail.setSenderEdition(manager.getEdition());
		mail.setSenderSubCup(manager.getSubCup());
		
		return mail;
	}

}
