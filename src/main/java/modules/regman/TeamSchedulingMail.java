/*
 * Sends one team-scheduling mail per distinct contact email among a sub-cup's registered clubs,
 * optionally limited to a single address. `send` groups the non-removed club posts by contact
 * email and counts their non-removed teams. It then builds each mail through `createMail`,
 * attaches every mail to one shared campaign and mails the campaign once all mails are attached.
 * `createMail` fills the template's placeholders, including a link from `url` that carries the
 * email, the form id and a code derived from both.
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

public class TeamSchedulingMail
{
    /**
     * Sends to every eligible contact by passing a null address filter.
     */
    public static void send(Edition edition, SubCup subCup, ProgressListener pl)
    {
        send(edition, subCup, pl, null);
    }

    /**
     * A null onlyToEmail sends to all contacts; otherwise only posts whose contact email equals it
     * exactly are mailed.
     */
    public static void send(Edition edition, SubCup subCup, ProgressListener pl, String onlyToEmail)
    {
        RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) RegClubFormImpl.getForm(edition, subCup);
        PostCollection<RegClubPostWrapper> toPosts = form.getFormPosts().without("removed");

        // Keyed by contact email, so several clubs sharing one address get a single mail;
        // teamCounts sums their teams.
        HashListMap<String, RegClubPostWrapper> emails = new HashListMap<>();
        CountMap<String> teamCounts = new CountMap<>();
        for(RegClubPostWrapper rcpw : toPosts)
        {
            String email = rcpw.getContactEmail();
            if(!StringUtils.isBlank(email))
            {
                // The null check is required, because StringUtils.equals with a non-blank email
                // and a null filter is false.
                if(StringUtils.equals(email, onlyToEmail) || onlyToEmail == null)
                {
                    // Both maps are filled once per non-removed team, so a club post with three
                    // teams is added to its list three times. A post with no remaining teams adds
                    // nothing and gets no mail. Example: clubs with 2 and 1 teams under one email
                    // give teamCount 3.
                    for(TeamSubPostWrapper tspw : rcpw.getTeams().without("removed"))
                    {
                        teamCounts.add(email, 1);
                        emails.add(email, rcpw);
                    }
                }
            }
        }

        // One campaign collects all mails of this run, with the edition, sub-cup and current user
        // recorded as sender.
        Campaign campaign = CampaignImpl.construct(edition.getCup(), Campaign.CampaignMessageType.Mail);
        campaign.setSenderEdition(edition);
        campaign.setSenderSubCup(subCup);
        campaign.setSenderUser(Context.getContext().getUser());

        pl.begin(T.T("Skickar mail ..."), "", emails.size());
        for(Map.Entry<String, List<RegClubPostWrapper>> e : emails.entrySet())
        {
            String email = e.getKey();
            List<RegClubPostWrapper> posts = e.getValue();
            // teamCounts always has this key, because every key in emails was counted in the same
            // loop.
            Mail mail = createMail(email, form, teamCounts.get(email));

            for(RegClubPostWrapper rcpw : posts)
                mail.tag(rcpw.getPost());
            mail.setCampaign(campaign);
            pl.work(1);
        }
        pl.end(null);
        // Runs only after the loop, so the campaign already holds every mail when it is sent.
        Mailer.mailCampaign(campaign);
    }

    /**
     * Builds one mail in the cup's default language from the TeamScheduling system template. The
     * name object supplies the values the template fills in: standard receiver and cup fields, the
     * edition and sub-cup names, how many sub-cups the edition has, the address, the team count
     * and the personal scheduling link.
     */
    private static Mail createMail(String email, RegClubForm<RegClubPostWrapper> form, Integer teamCount)
    {
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();
        Language lang = cup.getDefaultLanguage();

        // The email doubles as the receiver's display name.
        Receiver receiver = Receiver.fromEmail(null, email, email, lang);
        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(email), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        name.add("subcupCount", edition.getSubCups().size());
        name.add("email", email);
        name.add("teamCount", teamCount);
        name.add("teamSchedulingUrl", url(cup.getDefaultLanguage(), edition, subCup, email, form));

        SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);
        Mail mail = manager.
                getMailBuilder(SystemMailManager.SystemMailPath.TeamScheduling)
                .name(name) // The content for the mail
                .tag(cup)
                .buildMail(MessageActor.make(cup, false), receiver);
        return mail;
    }

    /**
     * Builds a registration-host link to the team-scheduling edit page for one cup, edition and
     * sub-cup. The link carries the email, the form id and a code that makeEmailTeamsCode computes
     * from the same form id and email, so the code matches only that pair.
     */
    public static String url(Language lang, Edition edition, SubCup subCup, String email, Form form)
    {
        UrlGenerator urlGenerator = new UrlGenerator();
        Cup cup = edition.getCup();
        urlGenerator.getIdsGenerator().lang(lang);
        urlGenerator.getIdsGenerator().cup(cup.getId());
        urlGenerator.getIdsGenerator().editionName(edition.getId());
        urlGenerator.getIdsGenerator().subCup(subCup.getId());
        urlGenerator.setHostType(UrlGenerator.HostType.Registration);
        urlGenerator.setPath("/reg/edit/teamScheduling");
        urlGenerator.addParam("email", email);
        urlGenerator.addParam("formId", form.getId());
        urlGenerator.addParam("code", RestUtilsWithoutDeps.makeEmailTeamsCode(form.getId(), email));
        String url = urlGenerator.getUrl();
        return url;
    }

    public static void main (String[] args)
    {
        System.out.println(RestUtilsWithoutDeps.makeEmailTeamsCode(10866972, "contact.person@mail.example"));
    }

}
