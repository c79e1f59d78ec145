/*
 * Sends the approval mail for a local referee post. createMail takes cup, edition, sub-cup,
 * language and receiver from the post wrapper, fills a CompositeName with standard and referee
 * values and binds it to the RefereeApproved text template. It then renders subject and body as
 * wiki text and builds the Mail, which send passes straight to Mailer.
 */
package modules.referee;

import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.tools.WebTool;

public class RefereeApprovedMail {
    public static void send(LocalRefereePostWrapper lrpw) {
        Mail mail = createMail(lrpw);
        Mailer.mail(mail);
    }

    private static Mail createMail(LocalRefereePostWrapper lrpw) {
        LocalRefereeForm form = lrpw.getForm();
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();
        Language lang = lrpw.getLanguage();
        Receiver receiver = lrpw.getContactReceiver();
        
        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(lrpw.getEmail()), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        name.add("subcupCount", edition.getSubCups().size());
        name.add("referee", lrpw.getName());
        // The extra info is a description of the form in the referee-approval context, resolved to
        // the receiver's language.
        String extraInfo = EntityDescriptionWrapper.describe(form, EntityDescriptionWrapper.EntityDescriptionContext.RefereeApprovalExtraInfo).get(lang);
        name.add("extraInfo", extraInfo);
        

        TextMailManager mailMan = new TextMailManager(cup, edition, subCup, lang);
        TextMailManager.TextMail textMail = null;
        textMail = mailMan.getTextMail(TextMailManager.TextMailPath.RefereeApproved);
        textMail.setName(name);
        
        String subject = textMail.getSubject();
        String body = textMail.getBody();
        
        subject = WebTool.renderWiki(subject, cup, edition, subCup, lang, false);

        // Every @ in the body is doubled before wiki rendering, so a@b reaches the renderer as
        // a@@b; the subject gets no such step.
        body = body.replace("@", "@@");
        body = WebTool.renderWiki(body, cup, edition, subCup, lang, false);

        // Tagged with both the post and the cup, and marked as the RefereeApproved system mail.
        Mail mail = new MailBuilder(cup, edition, subCup)
            .systemMail(TextMailManager.TextMailPath.RefereeApproved)
            .tag(lrpw.getPost())
            .tag(cup)
            .language(lang)
            .buildMail(MessageActor.make(cup, false), receiver, subject, body);

        return mail;
    }
}
