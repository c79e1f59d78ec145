/*
 * Fluent builder that collects a cup context and options, then turns a sender actor, a receiver
 * and a subject/body into a MailImpl entity. Options include text or system mail path, campaign
 * with situation, language, tags, incoming flag and sender override. buildMail picks the sender
 * address, copies receiver, CC and tags, decides language and bulk state, and stamps the cup,
 * edition and sub-cup. buildReply fills tags, language and situation from an existing message and
 * sends back to its reply receiver. Builder state is not cleared after building, so reusing a
 * builder keeps its earlier tags and options.
 */
package common.mail;

import common.context.Context;
import common.mail.util.Receiver;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.MailImpl;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public class MailBuilder {
    private Cup cup;
    private Edition edition;
    private SubCup subCup;

    
    private TextMailManager.TextMailPath textMailPath;
    private Campaign campaign;
    private MessageTemplate.MessageSituation situation;
    private MessageTemplate template;
    private Language language;
    /**
     * Tags only accumulate; both tag() and buildReply append to this list.
     */
    private List<Entity> tags = new ArrayList<Entity>();
    private boolean incoming;
    
    /**
     * By default non-incoming mails for a cup use the cup's sender address instead of the actor's.
     */
    private boolean overrideSender = true;

    private SystemMailManager.SystemMailPath systemMailPath;
    
    public MailBuilder(Cup cup, Edition edition, SubCup subCup){
        this.cup = cup;
        this.edition = edition;
        this.subCup = subCup;
    }
    
    /**
     * If both a text mail path and a system mail path are set, buildMail writes the system path
     * last, so the system path wins.
     */
    public MailBuilder systemMail(TextMailManager.TextMailPath textMailPath){
        this.textMailPath = textMailPath;
        return this;
    }
    
    public MailBuilder systemMail(SystemMailManager.SystemMailPath systemMailPath){
        this.systemMailPath = systemMailPath;
        return this;
    }
    
    public MailBuilder campaign(Campaign campaign, MessageTemplate.MessageSituation situation){
        this.campaign = campaign;
        this.situation = situation;
        return this;
    }
    
    public MailBuilder tag(Entity tag){
        tags.add(tag);
        return this;
    }
    
    public MailBuilder language(Language language){
        this.language = language;
        return this;
    }
    
    public MailBuilder incoming(){
        this.incoming = true;
        return this;
    }
    
    /**
     * Keeps the sender passed to buildMail instead of replacing it with the cup's sender address.
     */
    public MailBuilder dontOverrideSender(){
        this.overrideSender = false;
        return this;
    }
    
    /**
     * Builds a reply mail to a message.
     * Calls the buildMail choosing the ReplyReceiver
     */
    public Mail buildReply(Message message, String subject, String body){
        // The original message's tags are added on top of any already present, and its language
        // and situation overwrite the builder's.
        for(Message.MessageTag<Entity> tag : message.getTags()){
            tags.add(tag.entity);
        }
        language = message.getLanguage();
        situation = message.getSituation();
        // The reply goes to the original's reply receiver, and the original's receiver acts as the
        // sender.
        Receiver recv = message.getReplyReceiver();
        MessageActor sender = message.getReceiverActor();
        Mail mail = buildMail(sender, recv, subject, body);
        // Links the reply to the message it answers.
        mail.setPreply(message);
        return mail;
    }
    
    public Mail buildMail(MessageActor sender, Receiver receiver, String subject, String body){
        Mail mail = EntityFactory.construct(MailImpl.class);
        
        // Incoming mails start in RECEIVED state rather than the entity's default state.
        if(incoming){
            mail.setMessageState(Message.MessageState.RECEIVED);
        }
        
        // A mail counts as bulk exactly when a campaign was set, and this also selects the bulk
        // sender address from Mailer.getSender.
        boolean isBulk = campaign != null;

        new MessageBody(body).set(mail);
        mail.setSubject(subject);
        for(Entity e : tags){
            mail.tag(e);
        }
        
        // If the sender actor is not a User, the sender user falls back to the Context user.
        if(sender.entity != null && sender.entity instanceof User){
            mail.setSenderUser((User) sender.entity);
        }else{
            mail.setSenderUser(Context.getContext().getUser());
        }

        //Om meddelandet är inkommande ska vi inte använda cupens avsändaradress.
        if(incoming){
            // Incoming mails keep the external sender's own name and address.
            mail.setSenderName(sender.name);
            mail.setSenderEmail(sender.email);
        }else if(overrideSender && cup != null){
            // The cup's sender address replaces the actor's name and email when overriding is on.
            InternetAddress senderAddress = Mailer.getSender(cup, isBulk);
            mail.setSenderName(senderAddress.getPersonal());
            mail.setSenderEmail(senderAddress.getAddress());
        }else{
            //Vanlig sändning
            mail.setSenderName(sender.name);
            mail.setSenderEmail(sender.email);
        }
        
        // The receiver entity is only linked when present; name, email and CC addresses are always
        // copied.
        if(receiver.receiver != null && receiver.receiver.getEntity() != null){
            mail.setReceiver(receiver.receiver.getEntity());
        }
        mail.setReceiverName(receiver.name);
        mail.setReceiverEmail(receiver.email);
        mail.setCC(receiver.extraEmails);
        
        // Language precedence is receiver language, then builder language, then cup default, then
        // global default. For example, a builder set to Swedish with a receiver in English gives
        // English.
        Language lang = language;
        if(lang == null && cup != null) lang = cup.getDefaultLanguage();
        if(lang == null) lang = LanguageImpl.getDefault();
        if(receiver.getLanguage() != null) lang = receiver.getLanguage();
        if(lang != null) mail.setLanguage(lang);
        
        // A campaign marks the mail as bulk, which later adds the blacklist footer when it is
        // sent.
        if(campaign != null){
            mail.setCampaign(campaign);
            mail.setBulk(true);
        }
        if(situation != null){
            mail.setSituation(situation);
        }
        if(textMailPath != null){
            mail.setTextMailPath(textMailPath.toString());
        }
        
        //System mail
        if(systemMailPath != null){
            // Overwrites any text mail path set just above.
            mail.setTextMailPath(systemMailPath.toString());
        }
        
        // Cup, edition and sub-cup are always written, even when null; the poller reads the sender
        // cup and edition from these for context and demo handling.
        mail.setSenderCup(cup);
        mail.setSenderEdition(edition);
        mail.setSenderSubCup(subCup);
        if(template != null){
            mail.setTemplate(template);
        }
        return mail;
    }
}
