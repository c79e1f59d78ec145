/*
 * Mails referees their match schedules. The batch send builds one mail per referee assigned to an
 * edition and sub-cup. It attaches each mail to a new campaign whose sender is the current context
 * user, and hands the campaign to Mailer after all mails exist. The single-referee send mails one
 * directly. createMail fills the RefereeSchedule template with names, match count and schedule
 * URL.
 */
package modules.referee;

import common.ProgressListener;
import common.T;
import common.context.Context;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.CampaignImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.tools.WebTool;

public class RefereeScheduleMail {
    public static void send(Edition edition, SubCup subCup, ProgressListener pl) {
        List<Referee> referees = RefereeImpl.getAssignedReferees(edition, subCup);
        Campaign campaign = CampaignImpl.construct(edition.getCup(), Campaign.CampaignMessageType.Mail);
        campaign.setSenderEdition(edition);
        campaign.setSenderSubCup(subCup);
        campaign.setSenderUser(Context.getContext().getUser());

        // The progress total equals the referee count and each pass reports one unit, so 3
        // referees give a total of 3 and three work(1) calls.
        pl.begin(T.T("Skickar mail till domare"),
        		"",
        		referees.size());
        for (Referee ref : referees) {
            Mail mail = createMail(ref);
            // Mails are not passed to Mailer one by one; delivery goes through mailCampaign after
            // the loop.
            mail.setCampaign(campaign);
            pl.work(1);
        }
        pl.end(null);
        // With no assigned referees the loop is skipped and the empty campaign is still handed
        // over.
        Mailer.mailCampaign(campaign);
    }

    public static void send(Referee referee) {
        Mail mail = createMail(referee);
        Mailer.mail(mail);
    }

    private static Mail createMail(Referee referee) {
        LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getLocal(referee);
        SubCup subCup = referee.getSubCup();
        Edition edition = referee.getEdition();
        Cup cup = edition.getCup();
        Language lang = lrpw.getLanguage();
        // The receiver carries the referee's post as its PostOrCup source, together with the
        // referee's own name and email.
        Receiver receiver = Receiver.fromEmail(new Message.PostOrCup(lrpw), referee.getNameString(), referee.getEmail(), lang);
        
        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(referee.getEmail()), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        name.add("subcupCount", edition.getSubCups().size());
        name.add("referee", lrpw.getName());
        // matchCount is the size of the referee's match list, so a referee with four matches gets
        // 4.
        name.add("matchCount", referee.getMatches().size());
        name.add("refereeScheduleURL", referee.getRefereeScheduleURL());

        TextMailManager mailMan = new TextMailManager(cup, edition, subCup, lang);
        TextMailManager.TextMail textMail = null;
        textMail = mailMan.getTextMail(TextMailManager.TextMailPath.RefereeSchedule);
        textMail.setName(name);
        
        String subject = textMail.getSubject();
        String body = textMail.getBody();
        
        subject = WebTool.renderWiki(subject, cup, edition, subCup, lang, false);

        // Every @ in the body is doubled before wiki rendering, as in the approval mail; the
        // subject is rendered unchanged.
        body = body.replace("@", "@@");
        body = WebTool.renderWiki(body, cup, edition, subCup, lang, false);

        Mail mail = new MailBuilder(cup, edition, subCup)
            .systemMail(TextMailManager.TextMailPath.RefereeSchedule)
            .tag(lrpw.getPost())
            .tag(cup)
            .language(lang)
            .buildMail(MessageActor.make(cup, false), receiver, subject, body);

        return mail;
    }
}
