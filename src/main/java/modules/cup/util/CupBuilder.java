/*
 * Assembles a new cup from values gathered by fluent setters. build() derives a unique alpha name,
 * has UserCupManager create the cup, turns on a fixed list of modules, stores the address with
 * coordinates, sets admin language and currency from the nation, adds three fixed admin users and
 * can create a website. build() reads only the builder fields, so the setters must be called
 * before it. The static createForm is independent of the builder and makes an approved
 * registration form for an edition and sub-cup.
 */
package modules.cup.util;

import common.T;
import common.Util;
import common.context.Context;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.web.website.impl.WebSiteImpl;

import renterio.providers.content.FormatManager;

public class CupBuilder
{
    /**
     * Marker value for withWebsite. When it is given, or when the code is empty, build() uses the
     * cup's alpha name as the website code.
     */
    public static final String AUTO = "AUTO";
    
    private String name;
    private Language defaultLanguage;
    private Organizer organizer;
    
    private String email;
    
    private String street;
    private String postal;
    private String city;
    private Nation nation;

    private boolean doWebsite;
    private String websiteCode;
    
    /**
     * Thrown by build() when the base alpha name and every numbered variant up to 20 are taken.
     * alphaName holds the next, untried variant, the one with suffix 21.
     */
    public static class CupAlphaNameExistsException extends Exception {
        private static final long serialVersionUID = -5209739265866039838L;
        public final String name;
        public final String alphaName;
        public CupAlphaNameExistsException(String name,String alphaName) {
            this.name = name;
            this.alphaName = alphaName;
        }
    }
    
    /**
     * The chained order matters. organizer() may fill defaultLanguage from the nation, but
     * language() runs after it, so defLanguage always replaces that value, even when it is null.
     */
    public CupBuilder(String name,Organizer organizer,Language defLanguage)
    {
        name(name).organizer(organizer).language(defLanguage);
    }
    
    public CupBuilder name(String name)
    {
        this.name = name;
        return this;
    }
    
    /**
     * Copies contact email, invoice city and nation from the organizer only into fields that are
     * still null, so values set earlier win. Street and postal code are left alone. The default
     * language is then read from that nation, so a non-null organizer needs a nation when no
     * language is set yet.
     */
    public CupBuilder organizer(Organizer organizer)
    {
        this.organizer = organizer;
        
        if ( organizer != null ) {

            if ( email == null ) email = organizer.getContactEmail();
            if ( city == null ) city = organizer.getInvoiceCity();
            if ( nation == null ) nation = organizer.getNation();
            if ( defaultLanguage == null ) defaultLanguage = nation.getDefaultLanguage();
            
        }
        
        return this;
    }
    
    public CupBuilder language(Language l)
    {
        defaultLanguage = l;
        return this;
    }
    
    public CupBuilder email(String email)
    {
        this.email = email;
        return this;
    }
    
    /**
     * Replaces all four address fields at once, including a city and nation taken from the
     * organizer, and null arguments overwrite too. build() reads the nation for admin language and
     * currency, so the nation must be non-null by then.
     */
    public CupBuilder address(String street,String postal,String city,Nation nation)
    {
        this.street = street;
        this.postal = postal;
        this.city = city;
        this.nation = nation;
        
        return this;
    }
    
    /**
     * A null code leaves the website off. Any other code turns it on, and AUTO or an empty code is
     * resolved to the alpha name in build().
     */
    public CupBuilder withWebsite(String code)
    {
        if ( code != null ) {
            doWebsite = true;
            websiteCode = code;
        }
        
        return this;
    }
    
    public Cup build() throws CupAlphaNameExistsException
    {
        // The base alpha name is Util.toAlphaName output with every character other than ASCII
        // letters, digits and underscore removed.
        String _alphaName = Util.toAlphaName(name).replaceAll("[^\\w0-9]", "");
        
        int i = 1;
        String alphaName = _alphaName;
        
        // Tries the base name first, then base+2 up to base+20; for example, if base and base2
        // exist, base3 is used. When base20 is also taken, i becomes 21 and the exception fires
        // before anything is created, because the cup is only made after this loop.
        while ( CupImpl.byAlphaName.getEntity(alphaName) != null ) {
            i++;
            alphaName = _alphaName + i;
            
            if ( i > 20 ) {
                throw new CupAlphaNameExistsException(name,alphaName);
            }
        }

        // The cup is created with a null last argument. It is then given the sender name, the
        // resolved alpha name and, when set, the email setting.
        Cup cup = UserCupManager.me().createCup(name,organizer,defaultLanguage,null);
        
        cup.setMailSenderName(name);
        cup.setAlphaName(alphaName);
        cup.setMailSenderAlphaName(alphaName);
        
        if ( email != null ) 
            cup.getSetting("email").set(email);
        
        cup.setResultPresentation(Cup.ResultPresentation.Standard);
        
        // Each module is first added and then put in use, pair by pair; this list is the whole
        // module set a newly built cup starts with.
        cup.addModule(Cup.Modules.arenaPages);
        cup.useModule(Cup.Modules.arenaPages);
        
        cup.addModule(Cup.Modules.images);
        cup.useModule(Cup.Modules.images);

        cup.addModule(Cup.Modules.international);
        cup.useModule(Cup.Modules.international);
        
        cup.addModule(Cup.Modules.associationRegister);
        cup.useModule(Cup.Modules.associationRegister);
        
        cup.addModule(Cup.Modules.checkin);
        cup.useModule(Cup.Modules.checkin);
        
        cup.addModule(Cup.Modules.lodging);
        cup.useModule(Cup.Modules.lodging);
        
        cup.addModule(Cup.Modules.mapOverview);
        cup.useModule(Cup.Modules.mapOverview);
        
        cup.addModule(Cup.Modules.referee);
        cup.useModule(Cup.Modules.referee);

        cup.addModule(Cup.Modules.registeredTeams);
        cup.useModule(Cup.Modules.registeredTeams);
        
        cup.addModule(Cup.Modules.regman);
        cup.useModule(Cup.Modules.regman);
        
        cup.addModule(Cup.Modules.searchPage);
        cup.useModule(Cup.Modules.searchPage);
        
        cup.addModule(Cup.Modules.teamPages);
        cup.useModule(Cup.Modules.teamPages);

        cup.addModule(Cup.Modules.statistics);
        cup.useModule(Cup.Modules.statistics);

        cup.addModule(Cup.Modules.all);
        cup.useModule(Cup.Modules.all);
        
        cup.addModule(Cup.Modules.jreg);
        cup.useModule(Cup.Modules.jreg);
        
        cup.addModule(Cup.Modules.inbox);
        cup.useModule(Cup.Modules.inbox);
        
        cup.addModule(Cup.Modules.webshop);
        cup.useModule(Cup.Modules.webshop);
        
        cup.addModule(Cup.Modules.players);
        cup.useModule(Cup.Modules.players);
        
        FormatManager.initCup(cup);
        
        // set address
        EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
        // The wrapper writes the address onto the cup. generateCoordinates runs only after all
        // four fields are set.
        eaw.setStreet(street);
        eaw.setPostal(postal);
        eaw.setCity(city);
        eaw.setNation(nation);
        eaw.generateCoordinates();
        
        // defaults
        cup.setAdminLanguage(nation.getDefaultLanguage());
        cup.setDefaultCurrency(nation.getDefaultCurrency());
        
        // add default cup admins
        User antonUser = UserImpl.getUser("admin1@cups.example");
        User maxUser = UserImpl.getUser("admin2@cups.example");
        User stefanUser = UserImpl.getUser("admin3@cups.example");
        
        FormatManager.initCup(cup);
        UserCupManager.me().addCupAdmin(cup,antonUser);
        UserCupManager.me().addCupAdmin(cup,maxUser);
        UserCupManager.me().addCupAdmin(cup,stefanUser);
        
        // The website code falls back to the alpha name chosen above. The site is created for the
        // user of the current Context, and the cup then links to its website.
        if ( doWebsite ) {
            if ( Util.isNullOrEmpty(websiteCode) || websiteCode.equals(AUTO) )
                websiteCode = cup.getAlphaName();
            
            WebSiteImpl.createWebSite(cup, null, websiteCode,Context.getContext().getUser());
            cup.setLinkTo(Cup.LinkTo.WebSite);
        }
        
        return cup;
    }
    
    /**
     * Builds a registration form for the given edition and sub-cup without using any builder
     * field. Parts and tasks are appended after init() in the order shown. The shirt colour part
     * is added only when the sub-cup's sport is not individual, and the form is set to APPROVED
     * before it is returned.
     */
    public static StandardFormImpl createForm(Edition edition,SubCup sc)
    {
        StandardFormImpl form = EntityFactory.construct(StandardFormImpl.class,edition,sc);
        form.setName(T.T("Anmälan"));
        
        form.init();
        
        List<Enum> list = form.getFormParts();
        list.add(StandardForm.FormParts.IntroPart);
        list.add(StandardForm.FormParts.ClubInfoPart);
        if ( !sc.getSport().isIndividual() )
            list.add(StandardForm.FormParts.ShirtColorPart);
        list.add(StandardForm.FormParts.CategoryPart);
        
        List<Enum> list2 = form.getFormTasks();
        list2.add(StandardForm.FormTasks.PlayerTask);
        list2.add(StandardForm.FormTasks.MessageTask);
        list2.add(StandardForm.FormTasks.EconomyTask);
        list2.add(StandardForm.FormTasks.ArrivalTask);
        list2.add(StandardForm.FormTasks.LodgingTask);
        list2.add(StandardForm.FormTasks.ShoppingTask);
        list2.add(StandardForm.FormTasks.TeamleaderTask);
        list2.add(StandardForm.FormTasks.TeamTask);
        list2.add(StandardForm.FormTasks.LodgingInfoTask);
        
        form.setStatus(Revision.Status.APPROVED);
        
        return form;
    }
}
