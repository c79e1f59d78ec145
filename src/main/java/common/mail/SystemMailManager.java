/*
 * Turns a stored system mail into finished text. A SystemMailPath names the mail, and
 * getRenderedSystemMail fetches its subject and content in the manager's language. The caller then
 * passes a Name to setName on the returned RenderedSystemMail before reading the body or the wiki
 * form. Placeholder values are escaped with velocityText before they go into the body and restored
 * with fromVelocityText after Velocity has evaluated it, so only the stored template can hold
 * directives. Every RenderedSystemMail the manager creates shares the manager's cup, edition,
 * sub-cup and language.
 */
package common.mail;

import common.mail.util.Receiver;
import common.name.Format;
import common.name.Name;
import common.name.composite.CompositeName;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.SystemMail;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.SystemMailImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.BaptizerTool;
import modules.web.tools.WebTool;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class SystemMailManager {

    private Language language;
    /**
     * Taken from the cup when one is given, else null, in which case RenderedSystemMail skips the
     * Format step.
     */
    private Format formats;

    private Cup cup;
    private Edition edition;
    private SubCup subCup;

    /**
     * profileUrl is always added, built from the language plus the id of each non-null cup,
     * edition and sub-cup. The cup, edition, sub-cup, receiver and user names are added only for
     * arguments that are not null, so with only a language given the name holds just profileUrl.
     */
    public static CompositeName buildStandardName(Cup cup, Edition ed, SubCup sc, Receiver receiver, User user, Language lang) {
        CompositeName name = new CompositeName();

        UrlGenerator urlGenerator = new UrlGenerator();

        urlGenerator.getIdsGenerator().lang(lang);

        if (cup != null) {
        	urlGenerator.getIdsGenerator().cup(cup.getId());
        }
        if (ed != null) {
        	urlGenerator.getIdsGenerator().editionName(ed.getId());
        }
        if (sc != null) {
        	urlGenerator.getIdsGenerator().subCup(sc.getId());
        }
        urlGenerator.setPath(new ProfilePath());

        name.add("profileUrl", urlGenerator.getUrl());
        if (cup != null) {
            name.add("cup", cup.getName());
        }
        if (ed != null) {
            name.add("edition", ed.getName());
        }
        if (sc != null) {
            name.add("subCup", sc.getName());
        }
        if (receiver != null) {
            name.add("receiver", receiver.getName());
        }
        if (user != null) {
            name.add("user", user.getName());
        }

        return name;
    }

    /**
     * The name with '$', '#' and backslash in its values swapped for characters that Velocity
     * takes as plain text, so that a value put into a body is shown as written and never run as
     * a directive; fromVelocityText puts them back in the rendered body.
     */
    static Name velocityText(final Name name) {
        return new Name() {
            @Override
            public String get(String key) {
                String value = name.get(key);
                // A null value stays null; otherwise, for example, 'a$b#c' comes back with U+E000
                // and U+E001 in place of '$' and '#'.
                return value == null ? null : value.replace('$', '\uE000').replace('#', '\uE001').replace('\\', '\uE002');
            }

            @Override
            public Iterator<String> iterator() {
                // Keys pass through unchanged, so only values are escaped.
                return name.iterator();
            }
        };
    }

    /**
     * Reverses velocityText on a whole text, so any U+E000, U+E001 or U+E002 in the rendered body
     * becomes '$', '#' or backslash, wherever it came from.
     */
    static String fromVelocityText(String text) {
        return text.replace('\uE000', '$').replace('\uE001', '#').replace('\uE002', '\\');
    }

    /**
     * Inner, not static: it reads the enclosing manager's cup, edition, sub-cup and language.
     * subject and body start as the stored text and are overwritten in place by setName.
     */
    public class RenderedSystemMail {
        private String subject;
        private String body;
        private Format format;

        RenderedSystemMail(Format format, String subject, String body) {
            this.format = format;
            this.subject = subject;
            this.body = body;
        }

        public void setName(Name name) {
            setName(name, Collections.<String, Object> emptyMap());
        }

        /**
         * The subject gets the raw name and never passes through Velocity. The body gets the
         * escaped name and is then evaluated as a Velocity template. Each call overwrites subject
         * and body, so a second call works on already rendered text. Any failure is rethrown
         * wrapped in a RuntimeException.
         */
        public void setName(Name name, Map<String, Object> additionalVelocityData) {
            Name text = velocityText(name);
            // When the cup supplied formats, the Format is applied to the stored text before the
            // name is.
            if (format != null) {
                subject = name.format(format.format(subject));
                body = text.format(format.format(body));
            } else {
                subject = name.format(subject);
                body = text.format(body);
            }
            try {
                VelocityEngine ve = new VelocityEngine();
                ve.init();
                VelocityContext velContext = new VelocityContext();
                velContext.put("name", name);
                // Extra entries go in after 'name', so a key 'name' here replaces the Name, while
                // a key 'john' is replaced by the baptizer tool put in next.
                for (String key : additionalVelocityData.keySet()) {
                	velContext.put(key, additionalVelocityData.get(key));
                }
                velContext.put("john", new BaptizerTool(null, cup, language));
                StringWriter sw = new StringWriter();
                ve.evaluate(velContext, sw, "", body);

                // Done after evaluation so escaped values come back as written: a value '$x' stays
                // the text '$x' in the body.
                body = fromVelocityText(sw.toString());

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String getBody() {
            return body;
        }

        public String getWikiBody() {
        	// Each '@' is doubled before wiki rendering, e.g. 'a@b' becomes 'a@@b'; getWikiSubject
        	// passes the subject without this step.
        	final String body = this.body.replace("@", "@@");
            return WebTool.renderWiki(body, cup, edition, subCup, language, false);
        }

        public String getSubject() {
            return subject;
        }

        public String getWikiSubject() {
            return WebTool.renderWiki(subject, cup, edition, subCup, language, false);
        }
    }

  /**
   * Each constant pairs the name of a stored mail, looked up through SystemMailImpl.byName, with a
   * transactional flag.
   */
  public enum SystemMailPath {
        Blacklist("general.Blacklist", true),
        ChangeEmail("general.ChangeEmail", true),
        PasswordRecoveryMail("general.PasswordRecovery", true),
        AdminWelcome("general.AdminWelcome", true),
        TosMail("general.TosMail", true),
        CancelledInvoice("invoice.CancelledInvoice", true),
        Invoice("invoice.Invoice", true),
        InvoiceAdjusted("invoice.InvoiceAdjusted", true),
        InvoiceReminder("invoice.InvoiceReminder", true),
        InvoicePreminder("invoice.InvoicePreminder", true),
        InvoicesSummary("invoice.InvoicesSummary", true),
        OverageDecision("player.OverageDecision", true),
        RefereeSchedule("referee.RefereeSchedule", false),
        EnterPlayers("registration.EnterPlayers", false),
        InvoicePaymentRegistered("registration.InvoicePaymentRegistered", true),
        PaymentRegistered("registration.PaymentRegistered", true),
        RefereeApproved("registration.RefereeApproved", true),
        RefereePostRegistration("registration.RefereePostWrapper", true),
        RegistrationEmailChanged("registration.RegistrationEmailChanged", true),
        StandardPostRegistration("registration.StandardPostWrapper", true),
        LeaguePostRegistration("registration.LeaguePostWrapper", true),
        TeamsApproved("registration.TeamsApproved", true),
        TeamsOnStandby("registration.TeamsOnStandby", true),
        TeamCheckin("registration.Checkin", true),
        SMSVerifySubscription("sms.Verify", true),
        TeamleaderAssigned("teamleader.Assigned", true),
        TeamScheduling("registration.TeamScheduling", false),
        ExternalEconomy("registration.ExternalEconomy", false),
        ReceivedMessage("general.ReceivedMessage", true),
        NewEditionStandardMail("general.NewEditionStandardMail", true),
        NewCupStandardMail("general.NewCupStandardMail", true),
        ;

        private String path;
      private boolean transactional;

        SystemMailPath(String path, boolean transactional) {
            this.path = path;
          this.transactional = transactional;
        }

        public String getPath() {
            return path;
        }

    /**
     * The negation of the flag: only RefereeSchedule, EnterPlayers, TeamScheduling and
     * ExternalEconomy are bulk.
     */
    public boolean isBulk() {
      return !transactional;
    }

    }

    public SystemMailManager(Language language) {
        this(null, language);
    }

    /**
     * Edition and sub-cup stay null unless the four-argument constructor is used.
     */
    public SystemMailManager(Cup cup, Language language) {
        if (cup != null) {
            formats = cup.getFormats();
        }
        this.language = language;
        this.cup = cup;
    }

    public SystemMailManager(Cup cup, Edition edition, SubCup subCup, Language language) {
        this (cup, language);
        this.edition = edition;
        this.subCup = subCup;
    }

    public SystemMailManager(WebRequest wr) {
        this(wr.getCup(), wr.getEdition(), wr.getSubCup(), wr.getLanguage());
    }

    public RenderedSystemMail getRenderedSystemMail(SystemMailPath path) {
        return getRenderedSystemMail(path, language.getCode());
    }

    /**
     * Looks the language up again by its code and returns a mail still holding the unrendered
     * subject and content, together with the manager's formats.
     */
    private RenderedSystemMail getRenderedSystemMail(SystemMailPath path, String langCode) {

        SystemMail mail = SystemMailImpl.byName(path.getPath());
        Language lang = (Language) LanguageImpl.getByCode.getEntity(langCode);

        return new RenderedSystemMail(formats, mail.getSubject(lang), mail.getContent(lang));
    }

    /**
     * Standalone check that evaluates a fixed template with a #set directive in an empty context
     * and prints the result; the manager does not call it.
     */
    public static void main(String[] args) throws ResourceNotFoundException, ParseErrorException, Exception {

        VelocityEngine ve = new VelocityEngine();

        ve.init();

        VelocityContext context = new VelocityContext();

        StringWriter sw = new StringWriter();
        ve.evaluate(context, sw, "", "We are 1+1 #set($ett = 1+1) $ett");
        System.out.println(sw.toString());
    }

    /**
     * Hands this manager, and with it its cup, edition, sub-cup and language, to a new builder for
     * the given mail.
     */
    public SystemMailBuilder getMailBuilder(SystemMailPath path) {
    	return new SystemMailBuilder(this, path);
    }

	public Cup getCup() {
		return cup;
	}

	public Language geLanguage() {
		return language;
	}

	public Edition getEdition() {
		return edition;
	}

	public SubCup getSubCup() {
		return subCup;
	}

}
