/*
 * Sends one team check-in mail to each distinct club contact address in a sub-cup's registration
 * form. send groups the non-removed teams of the non-removed club posts by contact email. It then
 * builds one mail per address with createMail and attaches every mail to a single campaign, which
 * Mailer receives after the loop. createMail passes SimpleTeam wrappers to the mail builder as the
 * teams data.
 */
package modules.regman;

import common.HashListMap;
import common.ProgressListener;
import common.T;
import common.context.Context;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.CampaignImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;

public class CheckinMail {
    public static void send(Edition edition, SubCup subCup,
            ProgressListener pl) {
        send(edition, subCup, pl, null);
    }

    public static void send(Edition edition, SubCup subCup,
            ProgressListener pl, String onlyToEmail) {
        // Unchecked cast: the form for this edition and sub-cup is taken to be a club registration
        // form.
        RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) RegClubFormImpl.getForm(edition, subCup);
        PostCollection<RegClubPostWrapper> toPosts = form.getFormPosts().without("removed");

        HashListMap<String, TeamSubPostWrapper> emails = new HashListMap();
        HashMap<String, String> names = new HashMap();

        for (RegClubPostWrapper rcpw : toPosts) {
            String email = rcpw.getContactEmail();

            // Blank addresses are skipped. With onlyToEmail null every other post qualifies;
            // otherwise the address must equal it exactly, case included.
            if (!StringUtils.isBlank(email) && (StringUtils.equals(email, onlyToEmail) || onlyToEmail == null)) {

                // A post enters neither map unless it has at least one non-removed team, so a club
                // whose teams are all removed gets no mail. Posts sharing an address pool their
                // teams, and the last such post's contact name is kept.
                for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                    emails.add(email, tspw);
                    names.put(email, rcpw.getContactName());
                }
            }
        }

        Campaign campaign = CampaignImpl.construct(edition.getCup(),
                Campaign.CampaignMessageType.Mail);
        campaign.setSenderEdition(edition);
        campaign.setSenderSubCup(subCup);
        campaign.setSenderUser(Context.getContext().getUser());

        // One progress unit per distinct address, i.e. per mail.
        pl.begin(T.T("Skickar mail ..."), "", emails.size());
        for (Map.Entry<String, List<TeamSubPostWrapper>> e : emails.entrySet()) {
            String email = e.getKey();
            List<TeamSubPostWrapper> posts = e.getValue();

            Mail mail = createMail(email, names.get(email), form, posts);

            for (TeamSubPostWrapper tspw : posts) {
                // tag is called once per team with its parent's post, so a parent with three teams
                // is passed three times.
                mail.tag(tspw.getParent().getPost());
            }

            mail.setCampaign(campaign);
            pl.work(1);
        }
        pl.end(null);

        // Called once, after every mail is attached; if no address qualified, the campaign passed
        // is empty.
        Mailer.mailCampaign(campaign);
    }

    private static Mail createMail(String email, String contactName, RegClubForm<RegClubPostWrapper> form, List<TeamSubPostWrapper> tspws) {
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();

        // Every receiver gets the cup's default language, whatever the club's own language.
        Language lang = cup.getDefaultLanguage();

        Receiver receiver = Receiver.fromEmail(null, contactName, email, lang);

        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(email), lang);
        name.add("url", cup.getUrl());

        Map<String, Object> data = new HashMap();

        data.put("showStandbyPlaces", form.shouldShowStandbyRank().isTrue());

        List<SimpleTeam> simpleTeams = new ArrayList();
        for (TeamSubPostWrapper tspw : tspws) {
            simpleTeams.add(new SimpleTeam(tspw, cup));
        }
        data.put("teams", simpleTeams);

        SystemMailManager manager = new SystemMailManager(
                cup, edition, subCup, lang);
        Mail mail = manager.getMailBuilder(
                SystemMailManager.SystemMailPath.TeamCheckin)
                .name(name)
                .tag(cup)
                .data(data)
                .buildMail(MessageActor.make(cup, false), receiver);

        return mail;
    }

    /**
     * Wraps one team for the mail's teams data; each getter reads the wrapped post anew on every
     * call.
     */
    public static class SimpleTeam {
        private TeamSubPostWrapper tspw;
        private Cup cup;

        public SimpleTeam(TeamSubPostWrapper tspw, Cup cup) {
            this.tspw = tspw;
            this.cup = cup;
        }

        public String getName() {
            // The cup's formats expand the pattern first, and the team name then formats the
            // result.
            return tspw.getName().format(cup.getFormats().format("<'club.name'> <*'tspw_cat'*>"));
        }

        public boolean isApproved() {
            // Approved here means the team post is manifested.
            return tspw.isManifested();
        }

        public boolean isStandby() {
            return tspw.isStandby();
        }

        public int getStandbyPlace() {
            return tspw.getStandbyPlace().get();
        }
    }
}
