/*
 * Mails club contacts whose teams have few players entered, with a link to the registration
 * players page. send counts each address's non-removed teams and, separately, lists the club post
 * once for each team at or under the player limit. Each address with at least one listed post gets
 * one mail from createMail. All mails join one campaign that Mailer sends after the loop. The link
 * from url carries a code derived from the form id and the address.
 */
package modules.regman;

import common.CountMap;
import common.HashListMap;
import common.ProgressListener;
import common.T;
import common.context.Context;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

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
import modules.regman.iface.Form;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.rest.RestUtilsWithoutDeps;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

public class EnterPlayersMail {
    /**
     * nrPlayersPerTeamLTE is an inclusive upper limit on a team's non-removed players.
     */
    public static void send(Edition edition, SubCup subCup, int nrPlayersPerTeamLTE,
            ProgressListener pl) {
        send(edition, subCup, nrPlayersPerTeamLTE, pl, null);
    }

    public static void send(Edition edition, SubCup subCup, int nrPlayersPerTeamLTE,
            ProgressListener pl, String onlyToEmail) {
        RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) RegClubFormImpl.getForm(edition, subCup);
        PostCollection<RegClubPostWrapper> toPosts = form.getFormPosts().without("removed");

        HashListMap<String, RegClubPostWrapper> emails = new HashListMap();
        CountMap<String> teamCounts = new CountMap();

        for (RegClubPostWrapper rcpw : toPosts) {
            String email = rcpw.getContactEmail();

            // Same filter as the other senders: blank addresses are skipped, and a non-null
            // onlyToEmail must match exactly, case included.
            if (!StringUtils.isBlank(email) && (StringUtils.equals(email, onlyToEmail) || onlyToEmail == null)) {

                for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                    // Counted before the player check, so teamCount is the address's total of
                    // non-removed teams, not only those under the limit.
                    teamCounts.add(email, 1);

                    int players = tspw.getPlayers().without("removed").size();

                    // Example with limit 5: teams of 3 and 8 players give teamCount 2 and one list
                    // entry, so a mail is sent. Teams of 6 and 8 give no entry and no mail. A
                    // limit of 0 selects only teams with no players.
                    if (players <= nrPlayersPerTeamLTE) {
                        // Added once per qualifying team, so a post with two such teams appears
                        // twice in the list.
                        emails.add(email, rcpw);
                    }
                }
            }
        }

        Campaign campaign = CampaignImpl.construct(edition.getCup(),
                Campaign.CampaignMessageType.Mail);
        campaign.setSenderEdition(edition);
        campaign.setSenderSubCup(subCup);
        campaign.setSenderUser(Context.getContext().getUser());

        pl.begin(T.T("Skickar mail ..."), "", emails.size());
        for (Map.Entry<String, List<RegClubPostWrapper>> e : emails.entrySet()) {
            String email = e.getKey();
            List<RegClubPostWrapper> posts = e.getValue();

            // Every address in emails was counted first, so its teamCount is at least 1.
            Mail mail = createMail(email, form, teamCounts.get(email));

            for (RegClubPostWrapper rcpw : posts) {
                // tag is called once per list entry, so the same post can be passed more than
                // once.
                mail.tag(rcpw.getPost());
            }

            mail.setCampaign(campaign);
            pl.work(1);
        }
        pl.end(null);

        Mailer.mailCampaign(campaign);
    }

    private static Mail createMail(String email, RegClubForm<RegClubPostWrapper> form, Integer teamCount) {
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();

        Language lang = cup.getDefaultLanguage();

        // The address serves as both receiver name and email; no contact name is used.
        Receiver receiver = Receiver.fromEmail(null, email, email, lang);

        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(email), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        // subcupCount is the number of sub-cups in the whole edition.
        name.add("subcupCount", edition.getSubCups().size());
        name.add("email", email);
        name.add("teamCount", teamCount);

        name.add("playersUrl", url(cup.getDefaultLanguage(), edition, subCup, email, form));

        SystemMailManager manager = new SystemMailManager(
                cup, edition, subCup, lang);
        Mail mail = manager.getMailBuilder(
                SystemMailManager.SystemMailPath.EnterPlayers)
                .name(name)
                .tag(cup)
                .buildMail(MessageActor.make(cup, false), receiver);

        return mail;
    }

    /**
     * Registration-host link to /reg/edit/players with the address, the form id and a
     * makeEmailTeamsCode value derived from both.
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
        System.out.println(RestUtilsWithoutDeps.makeEmailTeamsCode(10866972, "contact@club.example"));
    }
}
