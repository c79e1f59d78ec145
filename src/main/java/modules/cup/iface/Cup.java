/*
 * Declares the cup entity with its contact and naming data, languages, currencies, admins and
 * resource rights, available and used modules, external account settings, privacy policy, time
 * zone and deployment environment. It also holds the nested enums that these accessors use.
 * Environment maps each deployment to its domains and can switch the running Context to another
 * deployment. Permission folds view and edit rights into three levels and offers helpers to
 * combine them. ResultPresentation links each presentation to its mobile variant, and Formats
 * turns format keys into placeholder text.
 */
package modules.cup.iface;

import static common.T.T;

import common.Tuple;
import common.Util;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.name.Format;
import common.name.Name;

import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.cup.wrap.CupCurrency;

public interface Cup extends Entity
{
    public Name getName();
    public void setName(String name);
    public String getEmail();
    public void setEmail(String name);
    public String getPhone();
    public void setPhone(String phone);
    public String getAlphaName();
    public void setAlphaName(String name);
    public String getSMSName();
    public void setSMSName(String name);
    public ResultPresentation getResultPresentation();
    public void setResultPresentation(ResultPresentation resultPresentation);
    public Language getDefaultLanguage();
    public Language getEnglishOrDefaultLanguage();
    public void setDefaultLanguage(Language language);
    public void updateDefaultLanguage(Language language);
    public Language getAdminLanguage();
    public void setAdminLanguage(Language language);
    public List<Language> getLanguages();
    public void addLanguage(Language language);
    public void removeLanguage(Language language);
    public PackageSizes getPackageSize();
    public void setPackageSize(PackageSizes size);
    public boolean isDemo();
    public void setIsDemo(boolean value);
    public boolean isHidden();
    public void setIsHidden(boolean value);
    public Format getFormats();
    public void setFormat(String format, String value);
    public List<SubCup> getSubCups();
    public List<Edition> getEditions();
    /**
     * One overload takes an edition status tag and the other takes none; the tagged form matches
     * getTournaments, which also filters by tag.
     */
    public Edition getLatestPublishedEdition(Edition.EditionStatusTags tag);
    public Edition getLatestPublishedEdition();
    public Edition getLatestEdition();
    public List<Tuple<Edition, SubCup>> getTournaments(Edition.EditionStatusTags tag);
    public int getCupmunity();
    public void setCupmunity(int id);
    public String getFacebookLikeUrl();
    public void setFacebookLikeUrl(String url);
    public String getTwitterUsername();
    public void setTwitterUsername(String username);
    public String getInstagramUserId();
    public void setInstagramUserId(String userId);
    public List<String> getInstagramTags();
    public void setInstagramTags(List<String> tags);
    public boolean has(Cup.Modules module);
    public boolean has(String moduleKey);
    public boolean uses(Cup.Modules module);
    public boolean uses(String moduleKey);
    public void addModule(Cup.Modules module);
    public void removeModule(Cup.Modules module);
    public void useModule(Cup.Modules module);
    public void dontUseModule(Cup.Modules module);
    public Collection<Cup.Modules> getUsedModules();
    public List<CupAdmin> getAdmins();
    public List<CupAdmin> getAdmins(boolean includeReaders);
    public CupAdmin getAdminInfo(User user);
    public CupAdmin getPrimaryAdmin();
    public boolean hasResource(User user, Resources resource);
    public boolean hasResource(User user, String name);
    public Currency getDefaultCurrency();
    public void setDefaultCurrency(Currency currency);
    public List<CupCurrency> getCurrencies();
    public CupCurrency addCurrency(Currency currency);
    public void removeCurrency(Currency currency);
    /**
     * How the cup's public pages are linked; each value stores a descriptive text that getDesc
     * returns unchanged.
     */
    public static enum LinkTo
    {
        Default("Borde inte vara vald"),
        Site("Site - Egen hemsida med inbäddade resultat/anmälan"),
        WebSite("WebSite - Turneringsportal-hemsida, både sites-se.example och egen domän"),
        External("External - Specialare för cuper med egna hemsidor men subdomäner");

        private String desc;

        private LinkTo(String desc)
        {
            this.desc = desc;
        }

        public String getDesc()
        {
            return this.desc;
        }
    }

    public LinkTo getLinkTo();
    public void setLinkTo(LinkTo linkTo);

    public static enum CupType {Cup, League};

    public CupType getCupType();
    public void setCupType(CupType cupType);
    public String getNameString();
    public String getMailSenderName();
    public void setMailSenderName(String mailSenderName);
    public String getMailSenderAlphaName();
    public void setMailSenderAlphaName(String mailSenderAlphaName);
    public String getGoogleAnalyticsCode();
    public void setGoogleAnalyticsCode(String googleAnalyticsCode);
    /**
     * One value per deployment. Each holds four domains: a base domain, a website domain and two
     * mail domains, of which mailDomain picks one.
     */
    public static enum Environment
    {
        se("base-se.example", "sites-se.example", "mg.sites-se.example", "m.sites-se.example"),
        us("base-us.example", "sites-us.example", "mg.base-us.example", "m.base-us.example"),
        demo("base-demo.example", "sites-demo.example", "mg.sites-demo.example", "m.sites-demo-us.example");

        private String baseDomain;
        private String websiteDomain;
        private String mailDomain;
        private String xmailDomain;

        private Environment(String baseDomain, String websiteDomain, String mailDomain, String xmailDomain)
        {
            this.baseDomain = baseDomain;
            this.websiteDomain = websiteDomain;
            this.mailDomain = mailDomain;
            this.xmailDomain = xmailDomain;
        }

        public String baseDomain()
        {
            return baseDomain;
        }

        public String websiteDomain()
        {
            return websiteDomain;
        }

        /**
         * true returns the third constructor argument and false the fourth; for se,
         * mailDomain(false) returns the value stored as xmailDomain.
         */
        public String mailDomain(boolean bulk)
        {
            return bulk ? mailDomain : xmailDomain;
        }

        /**
         * Builds a host name by putting a fixed label in front of the base domain, so it changes
         * with the environment.
         */
        public String doff()
        {
            return "doff." + baseDomain;
        }

        /**
         * Returns at once when the target already equals the current environment, compared with
         * Util.equals. Otherwise only a ClientContext or a DeveloperClientContext is asked to
         * reconnect; any other context type stays where it is, and no error is raised.
         */
        public static void connectToEnvironment(Environment env)
        {
            Context context = Context.getContext();
            Environment curenv = context.getCurrentEnvironment();
            if (Util.equals(env, curenv))
            {
                return;
            }
            if (context instanceof ClientContext)
            {
                ((ClientContext) context).reconnect(env);
            }
            if (context instanceof DeveloperClientContext)
            {
                ((DeveloperClientContext) context).reconnect(env);
            }
        }

        /**
         * Reads the environment from the current Context, not from any Cup instance, so it can
         * differ from a cup's getEnvironment.
         */
        public static Environment getCurrent()
        {
            return Context.getContext().getCurrentEnvironment();
        }
    }

    public Environment getEnvironment();
    public void setEnvironment(Environment environment);
    public int getCommonId();
    public void setCommonId(int commonId);

    /**
     * Format keys. toString wraps each key in a placeholder marker, so TeamShort prints
     * <*'team_short'*> and not the enum name.
     */
    public enum Formats
    {
        DateSimple("date_simple"),
        MatchActorSimple("matchActor_simple"),
        RoundSimple("round_simple"),
        ArenaSimple("arena_simple"),
        BaseTeamSimple("baseTeam_simple"),
        PseudoTeamSimple("pseudoTeam_simple"),
        PseudoTeamShort("pseudoTeam_short"),
        TeamSimple("team_simple"),
        TeamShort("team_short"),
        TeamCategory("team_cat"),
        TeamCategoryShort("team_shortcat"),
        TspwSimple("tspw_simple"),
        TspwCategory("tspw_cat"),
        TspwShortCategory("tspw_shortcat"),
        DivisionSimple("division_simple"),
        DivisionShort("division_short"),
        ConferenceSimple("conference_simple"),
        ConferenceShort("conference_short"),
        PlayoffSimple("playoff_simple"),
        PlayoffShort("playoff_short"),
        CategoryName("category_name"),
        CategoryShort("category_short");

        private Formats(String format)
        {
            this.format = format;
        }

        /**
         * Declared after the constructor, which Java allows; because it has no initializer, the
         * value set in the constructor is kept.
         */
        private String format;

        public String toString()
        {
            return "<*'" + format + "'*>";
        }
    }

    public static enum MatchnumberSchemes {standard, norwaycup};

    public void setCustomMatchnumberScheme(MatchnumberSchemes scheme);
    public MatchnumberSchemes getCustomMatchnumberScheme();
    public static enum BotCommentSchemes {happy, neutral};

    public void setBotCommentScheme(BotCommentSchemes scheme);
    public BotCommentSchemes getBotCommentScheme();
    public TimeZone getTimeZone();
    public long getCreated();
    /**
     * Names of per-cup settings, which the code here uses as enum constants only.
     */
    public static enum CupSettings {
        email, inboxNoticeActivated, inboxNoticeEmail, checkinPerClub,
        SolidTangoApiKey, SolidTangoSubDomain
    }

    public String getFacebookPixelID();
    public void setFacebookPixelID(String facebookPixelId);
    public String getUrl();
    public Nation getNation();
    public Organizer getOrganizer();
    public void setOrganizer(Organizer organizer);
    public String getPrivacyPolicyUrl(Language language);
    public String getCupManagerPrivacyPolicyUrl(Language language);
    public boolean hasPrivacyPolicy();
    public static enum PrivacyPolicyStrategy {None, CupManager, Custom};

    public PrivacyPolicyStrategy getPrivacyPolicyStrategy();
    public void setPrivacyPolicyStrategy(PrivacyPolicyStrategy strategy);

    /**
     * Optional features a cup can have, each with a display name. Some names pass through T(...)
     * and the rest are plain literals that do not.
     */
    public static enum Modules
    {
        referee(T("Domare")),
        regman(T("Anmälningar")),
        simple(T("Liten version")),
        lodging(T("Boende")),
        live(T("Liveresultat")),
        livePhones(T("Resultattelefoner")),
        sms(T("SMS-prenumerationer")),
        webshop(T("Webbshop")),
        international(T("Internationella lag")),
        arenaPages(T("Resultat - Arenasidor")),
        teamApplet(T("Resultat - Lag-applet")),
        teamMessaging(T("Resultat - Skicka meddelanden till lag")),
        teamPages(T("Resultat - Lagsidor")),
        registeredTeams(T("Resultat - Anmälda lag")),
        searchPage(T("Resultat - Söksida")),
        mapOverview(T("Resultat - Karta")),
        statistics(T("Resultat - Statistik")),
        playerStatistics(T("Resultat - Spelarstatistik")),
        playerList(T("Resultat - Spelarlista")),
        images(T("Bildgallerier")),

        checkin(T("Incheckning")),
        lodgingSchedule(T("Schemalägg efter boende")),
        bambuser(T("Koppla till bambuser")),
        manualSMS(T("SMS - Manuella utskick")),
        chooseLodging(T("Låt lagen välja boendeplats")),
        transit(T("Visa kollektivtrafik")),
        associationRegister("Föreningsregister"),
        refereeRegister("Domarregister"),
        vat("Moms"),
        noVatLimit("Momsfribelopp"),
        invoices("Fakturor"),
        downPayment("Handpenning"),
        bookingGroups("Boendebokningar"),
        jreg(T("Använd det nya anmälningsformuläret")),
        jregp(T("Expanderat anmälningsformulär (för åhus)")),
        socialapp(T("Social app")),

        all(T("Alla har denna")),
        nothingness(T("Inget - klicka inte i denna")),

        inbox(T("Inbox")),
        transport("Transit"),
        advertisers("Annonsörer i app"),
        sportway("Sportway-samarbete"),
        agecheck("Ålderskontroll"),
        superinvite("Superinvite-samarbete"),
        referral("Referral-system"),
        onlinePayments("Onlinebetalning"),
        bookkeeping("Bokföring"),
        app("Turneringsapp"),
        newLotWizard("Ny lottningswizard"),
        refereeReviews("Domar-vägledare"),
        refereeChanges("Domar-byten i adminapp"),
        bankfileImport("Importera betalfiler (OCR)"),
        players("Spelare"),
        teamScheduling("Lag schemalägger själv"),
        refereeCheckin("Domarincheckning"),
        teamAccount("Lagkonto"),
        lodgingPersons("Namnlistor"),;

        /**
         * Holds the result of values() once, so callers can share this array instead of getting a
         * fresh clone on every values() call.
         */
        public static Modules[] ALL = Modules.values();

        private String displayName;
        private Modules(String displayName)
        {
            this.displayName = displayName;
        }

        public String getDisplayName()
        {
            return this.displayName;
        }
    }

    /**
     * Areas of the cup that hasResource checks a user's access against.
     */
    public static enum Resources {results, lodging, regman, economy, referee, planning, webAdmin, webEditor, images, checkin, userAdmin, cupAdmin};

    /**
     * Three access levels ordered none, read, write; each carries whether it allows viewing and
     * whether it allows editing.
     */
    public static enum Permission
    {
        write(true, true),
        read(true, false),
        none(false, false);

        public boolean mayView;
        public boolean mayEdit;

        private Permission(boolean mayView, boolean mayEdit)
        {
            this.mayView = mayView;
            this.mayEdit = mayEdit;
        }

        public boolean mayView()
        {
            return mayView;
        }

        public boolean mayEdit()
        {
            return mayEdit;
        }

        /**
         * Returns the stronger of the two: write if either is write, else read if either is read,
         * else none. max(read, none) is read, and a null argument counts like none.
         */
        public static Permission max(Permission p1, Permission p2)
        {
            if (p1 == write || p2 == write)
                return write;
            if (p1 == read || p2 == read)
                return read;
            return none;
        }

        /**
         * Returns the weaker of the two: none if either is none, else read if either is read, else
         * write. min(write, read) is read; a null argument counts like write, so min(null, write)
         * is write.
         */
        public static Permission min(Permission p1, Permission p2)
        {
            if (p1 == none || p2 == none)
                return none;
            if (p1 == read || p2 == read)
                return read;
            return write;
        }

        /**
         * Raises none to read and returns read or write unchanged, so the result always allows
         * viewing unless p is null.
         */
        public static Permission readable(Permission p)
        {
            if (p == none) p = read;
            return p;
        }

        /**
         * Every input, null included, comes back as write.
         */
        public static Permission writable(Permission p)
        {
            if (p != write) p = write;
            return p;
        }

        /**
         * Edit rights imply view rights, so mayEdit true gives write even when mayView is false.
         * Only both false gives none, and mayView alone gives read.
         */
        public static Permission create(boolean mayView, boolean mayEdit)
        {
            if (mayView)
            {
                if (mayEdit) return write;
                else return read;
            }
            else
            {
                if (mayEdit) return write;
                else return none;
            }
        }
    }

    public static enum PackageSizes {small, medium, large, undefined};

    /**
     * Each presentation names its mobile variant: Standard and League point to mobile, Gothia and
     * Gothia2016 point to mobilegothia, and the two mobile values point to null.
     */
    public static enum ResultPresentation
    {
        mobile(null),
        Standard(mobile),
        League(mobile),
        mobilegothia(null),
        Gothia(mobilegothia),
        Gothia2016(mobilegothia);

        private ResultPresentation mobilePresentation;

        ResultPresentation(ResultPresentation mobile)
        {
            mobilePresentation = mobile;
        }

        /**
         * Returns null for mobile and mobilegothia, so calling it on a mobile presentation gives
         * no further variant.
         */
        public ResultPresentation asMobile()
        {
            return mobilePresentation;
        }
    }
}
