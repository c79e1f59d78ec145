/*
 * Sends check-in code SMS messages to the leaders of approved teams in a sub-cup's club
 * registration form. send first collects one Template per qualifying leader. Each Template then
 * becomes an SMS through createSMS, is tagged and attached to one SMS campaign, and the campaign
 * goes to SMSSender after the loop. createSMS picks the body text by the club's language code and
 * fills it from the cup formats and the team name. url builds a registration link for a contact
 * address.
 */
package modules.regman;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.TextMailManager;
import common.sms.SMSBuilder;
import common.sms.SMSSender;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.SMS;
import modules.common.impl.messages.CampaignImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.rest.RestUtilsWithoutDeps;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

public class CheckinSMS {
    public static void send(Edition edition, SubCup subCup,
            ProgressListener pl) {
        send(edition, subCup, pl, null);
    }

    /**
     * One pending SMS: the team it concerns plus the leader's phone and name. All are collected
     * before any SMS is built, so the progress total is known up front.
     */
    public static class Template {
        public TeamSubPostWrapper tspw;
        public String phone;
        public String name;

        public Template(TeamSubPostWrapper tspw, String phone, String name) {
            this.tspw = tspw;
            this.phone = phone;
            this.name = name;
        }
    }

    /**
     * Each qualifying leader gets one SMS. A team with two such leaders gets two, and a team with
     * none gets no message. With onlyToEmail null every post is used; otherwise only posts whose
     * contact email equals it exactly, case included.
     */
    public static void send(Edition edition, SubCup subCup,
            ProgressListener pl, String onlyToEmail) {
        RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) RegClubFormImpl.getForm(edition, subCup);
        PostCollection<RegClubPostWrapper> toPosts = form.getFormPosts().without("removed");

        List<Template> templates = new ArrayList<Template>();

        for (RegClubPostWrapper rcpw : toPosts) {
            // Unlike the mail senders, this does not skip blank contact emails; with no filter
            // such posts still qualify.
            if (onlyToEmail != null && !StringUtils.equals(rcpw.getContactEmail(), onlyToEmail)) {
                continue;
            }
            for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                // only approved teams that have not checked in yet
                if (!tspw.isManifested()) {
                    continue;
                }
                if (tspw.hasCheckedIn()) {
                    continue;
                }

                for (TeamTeamleaderSubPostWrapper tlspw : tspw.getTeamleaders().without("removed")) {
                    String phone = tlspw.getPhone();
                    // Leaders with a null or empty phone are dropped before the role check.
                    if (!Util.isNullOrEmpty(phone)) {
                        // Only the Leader role gets an SMS; other roles on the same team get none.
                        if (tlspw.getRoleValue().getEnum() == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader) {
                            templates.add(new Template(tspw, phone,
                                    tlspw.getNameString()));
                        }
                    }
                }
            }
        }

        // One SMS campaign for the whole run, with the edition, sub-cup and current user as
        // sender.
        Campaign campaign = CampaignImpl.construct(edition.getCup(),
                Campaign.CampaignMessageType.SMS);
        campaign.setSenderEdition(edition);
        campaign.setSenderSubCup(subCup);
        campaign.setSenderUser(Context.getContext().getUser());

        // One progress unit per template, i.e. per SMS.
        pl.begin(T.T("Skickar sms ..."), "", templates.size());

        for (Template t : templates) {
            SMS sms = createSMS(t.name, t.phone, form, t.tspw);
            sms.setCampaign(campaign);
            // Tags the ancestor of the team's post, not the team post itself.
            sms.tag(t.tspw.getPost().getAncestor());
            pl.work(1);
        }

        pl.end(null);

        // Called once, after every SMS has been attached.
        SMSSender.mailCampaign(campaign);
    }

    private static SMS createSMS(String name, String number, RegClubForm<RegClubPostWrapper> form, TeamSubPostWrapper tspw) {
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();

        // The language comes from the team's parent post, so clubs within one sub-cup can receive
        // different texts.
        Language lang = tspw.getParent().getLanguage();

        String body = "";
        // Codes compare ignoring case. sv and nb each have their own wording, and any other code,
        // for example en or de, gets the English text.
        if (lang.getCode().equalsIgnoreCase("sv")) {
            // CHECKIN SMS
            body = "Här kommer en kod du kan använda vid incheckningen av "
                    + "<*'team_simple' format='source(team)'*> (<'team.category.shortName'>):\n"
                    + "<'accessCode'>\nVisa upp koden vid incheckningen";
        } else if (lang.getCode().equalsIgnoreCase("nb")) {
            // CHECKIN SMS
            body = "Hei! For å forenkle innsjekkingen av "
                    + "<*'team_simple' format='source(team)'*> (<'team.category.shortName'>) "
                    + "ser vi gjerne at dere oppgir kode:\n"
                    + "<'accessCode'>\n ved skranken";
        } else {
            // CHECKIN SMS
            body = "Show this code at the checkin:\n<'accessCode'>\n"
                    + "in order to checkin "
                    + "<*'team_simple' format='source(team)'*> (<'team.category.shortName'>)";
        }

        // Order matters: the cup's formats expand the body first, then the team name fills the
        // team placeholders.
        body = cup.getFormats().format(body);
        body = tspw.getName().format(body);

        // The sender actor comes from the cup, and the receiver is built from the leader's name
        // and phone.
        SMS mail = new SMSBuilder(cup, edition, subCup)
                .systemMail(TextMailManager.TextMailPath.CheckinSMS)
                .buildSMS(MessageActor.make(cup, false),
                        MessageActor.fromPhone(name, number),
                        body);

        return mail;
    }

    /**
     * Builds a registration-host link to /reg/edit/players carrying the address, the form id and a
     * code that makeEmailTeamsCode derives from both. It matches EnterPlayersMail.url step for
     * step.
     */
    public static String url(Language lang, Edition edition, SubCup subCup, String email, Form form) {
        UrlGenerator urlGenerator = new UrlGenerator();
        Cup cup = edition.getCup();

        urlGenerator.getIdsGenerator().lang(lang);
        urlGenerator.getIdsGenerator().cup(cup.getId());
        urlGenerator.getIdsGenerator().editionName(edition.getId());
        urlGenerator.getIdsGenerator().subCup(subCup.getId());

        urlGenerator.setHostType(UrlGenerator.HostType.Registration);
        urlGenerator.setPath("/reg/edit/players");

        urlGenerator.addParam("email", email);
        urlGenerator.addParam("formId", form.getId());
        urlGenerator.addParam("code", RestUtilsWithoutDeps.makeEmailTeamsCode(form.getId(), email));

        String url = urlGenerator.getUrl();

        return url;
    }

    // testing
    public static void main(String[] ar) {
        // Prints the code for a fixed form id and address.
        System.out.println(RestUtilsWithoutDeps.makeEmailTeamsCode(10866972, "contact@club.example"));
    }
}
