/*
 * Sends a caller-written mail to one referee register entry: subject and body come from the caller
 * rather than a template, are rendered as wiki text for the entry's edition, and are wrapped into
 * a Mail to the entry's email.
 */
package modules.referee;

import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import modules.common.RefereeRegister;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.web.tools.WebTool;

public class RefereeRegisterMail {
    public static void send(RefereeRegister.RefereeRegisterEntry entry, String subject, String body) {
        Mail mail = createMail(entry, subject, body);
        Mailer.mail(mail);
    }
    
    private static Mail createMail(RefereeRegister.RefereeRegisterEntry entry, String subject, String body) {
        // Create a base mail object
        Edition edition = entry.getEdition();
        // Uses the edition's first sub-cup as context, so the edition must have at least one
        // sub-cup.
        SubCup subCup = edition.getSubCups().get(0);
        Cup cup = edition.getCup();
        Language lang = entry.getNation().getDefaultLanguage();
        
        String fullname = entry.firstName + " " + entry.lastName;
        // The receiver name is first and last name joined by one space, and null is passed where
        // the schedule mail passes a PostOrCup source.
        Receiver receiver = Receiver.fromEmail(null, fullname, entry.email, lang);
        
        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(entry.email), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        name.add("subcupCount", edition.getSubCups().size());
        
        subject = WebTool.renderWiki(subject, cup, edition, subCup, lang, false);

        // As in the template-based mails, every @ in the body is doubled before rendering, while
        // the subject is rendered unchanged.
        body = body.replace("@", "@@");
        body = WebTool.renderWiki(body, cup, edition, subCup, lang, false);

        // Unlike the approval and schedule mails, this one has no systemMail marker or post tag
        // and passes true to MessageActor.make.
        Mail mail = new MailBuilder(cup, edition, subCup)
            .tag(cup)
            .language(lang)
            .buildMail(MessageActor.make(cup, true), receiver, subject, body);

        return mail;
    }
}
