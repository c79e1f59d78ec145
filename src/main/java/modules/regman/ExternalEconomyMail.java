/*
 * Mails club contacts a link to the external economy page of the registration form. It either
 * sends to every contact of a sub-cup in one campaign or sends directly for a single club post.
 * The bulk send groups the non-removed club posts by contact address and builds one mail per
 * address with createMail(email, form). The single-post send uses createMail(rcpw), whose link
 * also carries the post id. Every link comes from urlGenerator, which the url overloads wrap, and
 * both createMail variants use the cup's default language.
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
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.rest.RestUtilsWithoutDeps;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

public class ExternalEconomyMail {
    public static void send(Edition edition, SubCup subCup,
            ProgressListener pl) {
        send(edition, subCup, pl, null);
    }

    public static void send(Edition edition, SubCup subCup,
            ProgressListener pl, String onlyToEmail) {
        RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) RegClubFormImpl.getForm(edition, subCup);
        PostCollection<RegClubPostWrapper> toPosts = form.getFormPosts().without("removed");

        HashListMap<String, RegClubPostWrapper> emails = new HashListMap();
        CountMap<String> teamCounts = new CountMap();

        for (RegClubPostWrapper rcpw : toPosts) {
            String email = rcpw.getContactEmail();

            // Blank addresses are skipped, and a non-null onlyToEmail must match exactly, case
            // included.
            if (!StringUtils.isBlank(email) && (StringUtils.equals(email, onlyToEmail) || onlyToEmail == null)) {

                for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                    // add count per team
                    teamCounts.add(email, 1);

                    // Added once per non-removed team, so a post with three teams appears three
                    // times and is tagged three times. A post with no teams produces no mail.
                    emails.add(email, rcpw);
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
        for (Map.Entry<String, List<RegClubPostWrapper>> e : emails.entrySet()) {
            String email = e.getKey();
            List<RegClubPostWrapper> posts = e.getValue();

            // This link has no pw parameter, so it names only the address and the form.
            Mail mail = createMail(email, form);

            for (RegClubPostWrapper rcpw : posts) {
                mail.tag(rcpw.getPost());
            }

            mail.setCampaign(campaign);
            pl.work(1);
        }
        pl.end(null);

        // Called once, after every mail is attached; if no address qualified, the campaign passed
        // is empty.
        Mailer.mailCampaign(campaign);
    }

    private static Mail createMail(String email, RegClubForm<?> form) {
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();

        Language lang = cup.getDefaultLanguage();

        // The address serves as both receiver name and email.
        Receiver receiver = Receiver.fromEmail(null, email, email, lang);

        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(email), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        name.add("subcupCount", edition.getSubCups().size());
        name.add("email", email);

        name.add("externalEconomyUrl", url(cup.getDefaultLanguage(), edition, subCup, email, form));

        SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);

        Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.ExternalEconomy)
                .name(name)
                .tag(cup)
                .buildMail(MessageActor.make(cup, false), receiver);

        return mail;
    }

    /**
     * Mail for one club post. The receiver is the post's contact address. The link, via url(rcpw),
     * carries the post id and uses the post's own language, while the mail itself uses the cup's
     * default language.
     */
    private static Mail createMail(RegClubPostWrapper rcpw) {
        RegClubForm<?> form = rcpw.getForm();
        String email = rcpw.getContactEmail();
        SubCup subCup = form.getSubCup();
        Edition edition = form.getEdition();
        Cup cup = edition.getCup();

        Language lang = cup.getDefaultLanguage();

        Receiver receiver = Receiver.fromEmail(null, email, email, lang);

        CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, UserImpl.getUser(email), lang);
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());
        name.add("subcupCount", edition.getSubCups().size());
        name.add("email", email);

        name.add("externalEconomyUrl", url(rcpw));

        SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);

        Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.ExternalEconomy)
                .name(name)
                .tag(cup)
                .buildMail(MessageActor.make(cup, false), receiver);

        return mail;
    }

    /**
     * Returns the configured generator rather than a string, so a caller can add parameters before
     * getUrl. The pw parameter holding the post id is added only when rcpw is not null.
     */
    public static UrlGenerator urlGenerator(Language lang, Edition edition, SubCup subCup, String email, Form form, RegClubPostWrapper rcpw) {
        UrlGenerator urlGenerator = new UrlGenerator();
        Cup cup = edition.getCup();

        urlGenerator.getIdsGenerator().lang(lang);
        urlGenerator.getIdsGenerator().cup(cup.getId());
        urlGenerator.getIdsGenerator().editionName(edition.getId());
        urlGenerator.getIdsGenerator().subCup(subCup.getId());

        urlGenerator.setHostType(UrlGenerator.HostType.Registration);
        urlGenerator.setPath("/reg/edit/externalEconomy");

        urlGenerator.addParam("email", email);
        urlGenerator.addParam("formId", form.getId());
        urlGenerator.addParam("code", RestUtilsWithoutDeps.makeEmailTeamsCode(form.getId(), email));
        if (rcpw != null) {
            urlGenerator.addParam("pw", rcpw.getPost().getId());
        }

        return urlGenerator;
    }

    public static String url(Language lang, Edition edition, SubCup subCup, String email, Form form, RegClubPostWrapper rcpw) {
        String url = urlGenerator(lang, edition, subCup, email, form, rcpw).getUrl();

        return url;
    }

    /**
     * Address-level link without the pw parameter.
     */
    public static String url(Language lang, Edition edition, SubCup subCup, String email, Form form) {
        return url(lang, edition, subCup, email, form, null);
    }

    // testing
    public static void main(String[] ar) {
        // Prints the code for a fixed form id and address.
        System.out.println(RestUtilsWithoutDeps.makeEmailTeamsCode(10866972, "contact@club.example"));
    }

    /**
     * Takes the language, edition, sub-cup and address from the post and its form, and adds the
     * post id.
     */
    public static String url(RegClubPostWrapper rcpw) {
        CupForm<?> form = rcpw.getForm();

        return url(rcpw.getLanguage(), form.getEdition(), form.getSubCup(), rcpw.getContactEmail(), form, rcpw);
    }

    /**
     * Sends one mail for this post at once through Mailer.mail, outside any campaign. Unlike the
     * bulk send, it does not check the contact email for blank here.
     */
    public static void send(RegClubPostWrapper rcpw) {
        rcpw.getForm();
        Mail mail = createMail(rcpw);
        mail.tag(rcpw.getPost());
        Mailer.me();
        Mailer.mail(mail);
    }
}
