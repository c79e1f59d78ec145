/*
 * Wraps an arbitrary object and maps it, by instanceof checks, to the Cup it belongs to and to its
 * Name, so callers can format names of many entity types the same way. The static format helpers
 * expand a format string with a cup's Formats and then fill it from the entity's Name. getCup
 * walks each type's parent chain, such as a match through its round, division and edition, and
 * returns null for types it does not list. getName returns a placeholder Name for null or unlisted
 * objects.
 */
package common.name;

import common.EntityWrapper;
import common.Util;
import common.mail.util.Receiver;

import java.util.List;

import modules.common.iface.Color;
import modules.common.iface.Currency;
import modules.common.iface.Device;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.common.iface.Nation;
import modules.common.iface.Sponsor;
import modules.common.iface.User;
import modules.common.iface.Version;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.SimpleMailImpl;
import modules.cup.iface.ActorEvent;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.BestRankConference;
import modules.cup.iface.Category;
import modules.cup.iface.CommonPulse;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Organizer;
import modules.cup.iface.Playoff;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Round;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.TimeAlternative;
import modules.cup.iface.Tournament;
import modules.cup.iface.TournamentPenalty;
import modules.cup.impl.ClubUtils;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.results.iface.Goal;
import modules.cup.template.GameTemplate;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingType;
import modules.lodging.iface.Meal;
import modules.log.iface.LogItem;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeChange;
import modules.referee.iface.RefereeCost;
import modules.referee.iface.RefereeReview;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.iface.TeamType;
import modules.regman.iface.TransportAlternative;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.iface.Size;
import modules.schedule.impl.Surface;
import modules.web.website.iface.PageContent;

import renterio.cup.playoff.tree.TreeNode;

public class Nameable {
    
    /**
     * Kept as Object rather than Entity, so any object the type checks recognize can be wrapped.
     */
    protected Object e;

    public Nameable(Object e) {
        this.e = e;
    }
    
    /**
     * Unwraps once at construction; the stored reference is whatever getEntity returned at that
     * moment.
     */
    public Nameable(EntityWrapper<? extends Entity> ew) {
        this(ew.getEntity());
    }
    
    /**
     * Only a Conference can be renamed; any other object, including null, raises
     * ClassCastException.
     */
    public void setName(String name) {
        if (e instanceof Conference) {
            ((Conference)e).setName(name);
            return;
        }
        throw new ClassCastException("Not nameable!");
    }
    
    /**
     * Formats each entity of the list in order with the same format string, through the
     * single-entity overload.
     */
    public static List<String> format(List<Entity> entity, final String format) {
        return Util.convertList(entity, new Util.Converter<Entity, String>() {
            @Override
            public String convert(Entity e) {
                return Nameable.format(e, format);
            }
        });
    }
    
    /**
     * Uses the entity's own cup, so an entity whose getCup is null fails here with a
     * NullPointerException; a Nation, for example, has no cup branch.
     */
    public static String format(Entity entity, String format) {
        Nameable nameable = new Nameable(entity);
        Name name = nameable.getName();
        return name.format(nameable.getCup().getFormats().format(format));
    }
    
    /**
     * Lets the caller supply the cup, which covers entity types that getCup cannot resolve.
     */
    public static String format(Entity entity, Cup cup, String format) {
        Nameable nameable = new Nameable(entity);
        Name name = nameable.getName();
        return name.format(cup.getFormats().format(format));
    }

    /**
     * Skips Nameable entirely when the Name is already at hand.
     */
    public static String format(Name name, Cup cup, String format) {
        return name.format(cup.getFormats().format(format));
    }
    
    /**
     * Checks run top to bottom and the first matching type wins, which decides the result for
     * objects that implement several of these interfaces.
     */
    public Cup getCup() {
        if (e == null) return null;
        if (e instanceof Category) {
            return ((Category) e).getCup();
        }
        if (e instanceof Conference) {
            return ((Conference) e).getEdition().getCup();
        }
        if (e instanceof BaseTeam) {
            return ((BaseTeam) e).getEdition().getCup();
        }
        if (e instanceof Stage) {
            return ((Stage) e).getCup();
        }
        // Match, Round and Goal reach the cup through round, division and edition; a null link
        // anywhere in that chain throws a NullPointerException.
        if (e instanceof Match) {
            return ((Match) e).getRound().getDivision().getEdition().getCup();
        }
        if (e instanceof Round) {
            return ((Round) e).getDivision().getEdition().getCup();
        }
        if (e instanceof Playoff) {
            return ((Playoff) e).getEdition().getCup();
        }
        if (e instanceof Location) {
            return ((Location) e).getCup();
        }
        if (e instanceof SubCup) {
            return ((SubCup) e).getCup();
        }
        if (e instanceof Edition) {
            return ((Edition) e).getCup();
        }
        if (e instanceof LodgingAlternative) {
            return ((LodgingAlternative) e).getEdition().getCup();
        }
        if (e instanceof LodgingAlternativeExtra) {
            return ((LodgingAlternativeExtra) e).getLodgingAlternative().getEdition().getCup();
        }
        if (e instanceof Cup) {
            return (Cup) e;
        }
        // Climbs from the club's wrapped post to its form, then the edition, then the cup.
        if (e instanceof RegistrationClub) {
            return ((RegistrationClub) e).getPostWrapped().getForm().getEdition().getCup();
        }
        // Assumes the ancestor's form is a CupForm; any other form type causes a
        // ClassCastException.
        if (e instanceof Post) {
            return ((CupForm) ((Post) e).getAncestor().getForm()).getEdition().getCup();
        }
        if (e instanceof Goal) {
            return ((Goal) e).getMatch().getRound().getDivision().getEdition().getCup();
        }
        if (e instanceof Sponsor) {
            return ((Sponsor) e).getCup();
        }
        // Climbs two levels of parent forms before it reaches the edition.
        if (e instanceof ShopProduct) {
            return ((ShopProduct) e).getForm().getParentForm().getParentForm().getEdition().getCup();
        }
        if (e instanceof PageContent) {
            return ((PageContent)e).getPage().getWebSite().getCup();
        }
        if (e instanceof TeamType) {
            return ((TeamType)e).getEdition().getCup();
        }
        if (e instanceof GameTemplate) {
            return ((GameTemplate)e).getCup();
        }
        // The only branch that checks the type of a link in the chain; an ancestor that is not a
        // CupForm yields null rather than an exception.
        if (e instanceof Form) {
            Form ancestor = ((Form)e).getAncestorForm();
            if (ancestor instanceof CupForm) {
                return ((CupForm)ancestor).getEdition().getCup();
            }
            return null;
        }
        if (e instanceof RefereeReview) {
            return ((RefereeReview)e).getEdition().getCup();
        }
        // Types with no branch above, such as Organizer, Nation or Referee, resolve to no cup.
        return null;
    }
    
    /**
     * As in getCup, the first matching instanceof wins, and each branch returns the Name object
     * that the type's own getName gives.
     */
    public Name getName() {
        // A null object gets a fresh NameImpl whose only key, name, holds the placeholder text.
        if (e == null) return new NameImpl("name", "-=Empty=-");
        if (e instanceof Conference) {
            return ((Conference) e).getName();
        }
        if (e instanceof BaseTeam) {
            return ((BaseTeam) e).getName();
        }
        if (e instanceof Stage) {
            return ((Stage) e).getName();
        }
        if (e instanceof Organizer) {
            return ((Organizer) e).getName();
        }
        if (e instanceof Category) {
            return ((Category) e).getName();
        }
        if (e instanceof TimeAlternative) {
            return ((TimeAlternative) e).getName();
        }
        if (e instanceof Match) {
            return ((Match) e).getName();
        }
        if (e instanceof Round) {
            return ((Round) e).getName();
        }
        if (e instanceof Playoff) {
            return ((Playoff) e).getName();
        }
        if (e instanceof Arena) {
            return ((Arena) e).getName();
        }
        if (e instanceof RegistrationClub) {
            return ((RegistrationClub) e).getName();
        }
        if (e instanceof NameClub) {
            return ((NameClub) e).getName();
        }
        if (e instanceof Receiver) {
            return ((Receiver) e).getName();
        }
        // Nested types are matched exactly like the top-level interfaces, by instanceof on the
        // wrapped object.
        if (e instanceof ClubUtils.GlobalNameClub) {
            return ((ClubUtils.GlobalNameClub) e).getName();
        }
        if (e instanceof LocationContactPerson) {
            return ((LocationContactPerson) e).getName();
        }
        if (e instanceof Referee) {
            return ((Referee) e).getName();
        }
        if (e instanceof Location) {
            return ((Location) e).getName();
        }
        if (e instanceof SubCup) {
            return ((SubCup) e).getName();
        }
        if (e instanceof Edition) {
            return ((Edition) e).getName();
        }
        if (e instanceof Size) {
            return ((Size) e).getName();
        }
        if (e instanceof Sport) {
            return ((Sport) e).getName();
        }
        if (e instanceof Form) {
            return ((Form) e).getName();
        }
        if (e instanceof Nation) {
            return ((Nation) e).getName();
        }
        if (e instanceof Post) {
            return ((Post) e).getName();
        }
        if (e instanceof LodgingType) {
            return ((LodgingType) e).getName();
        }
        if (e instanceof LodgingAlternative) {
            return ((LodgingAlternative) e).getName();
        }
        if (e instanceof Version) {
            return ((Version) e).getName();
        }
        // Cup is tested after Edition, SubCup and the other types above, so an object that is also
        // one of those takes their branch instead.
        if (e instanceof Cup) {
            return ((Cup) e).getName();
        }
        if (e instanceof Message) {
            return ((Message) e).getName();
        }
        if (e instanceof LodgingEntity) {
            return ((LodgingEntity) e).getName();
        }
        if (e instanceof Language) {
            return ((Language) e).getName();
        }
        if (e instanceof Goal) {
            return ((Goal) e).getName();
        }
        if (e instanceof ActorEvent) {
            return ((ActorEvent) e).getName();
        }
        if (e instanceof Meal) {
            return ((Meal) e).getName();
        }
        if (e instanceof Sponsor) {
            return ((Sponsor) e).getName();
        }
        if (e instanceof Color) {
            return ((Color) e).getName();
        }
        if (e instanceof Surface) {
            return ((Surface) e).getName();
        }
        if (e instanceof TreeNode.NewMatch) {
            return ((TreeNode.NewMatch) e).getName();
        }
        if (e instanceof License) {
            return ((License) e).getName();
        }
        if (e instanceof ShopProduct) {
            return ((ShopProduct) e).getName();
        }
        if (e instanceof ShopProductVariant) {
            return ((ShopProductVariant) e).getName();
        }
        if (e instanceof PageContent) {
            return ((PageContent) e).getName();
        }
        if (e instanceof User) {
            return ((User) e).getName();
        }
        if (e instanceof LogItem) {
            return ((LogItem) e).getName();
        }
        if (e instanceof EditionDay) {
            return ((EditionDay) e).getName();
        }
        if (e instanceof RefereeCost) {
            return ((RefereeCost) e).getName();
        }
        if (e instanceof Device) {
            return ((Device) e).getName();
        }
        if (e instanceof SimpleMailImpl.SimpleMailActor) {
            return ((SimpleMailImpl.SimpleMailActor) e).getName();
        }
        if (e instanceof Currency) {
            return ((Currency) e).getName();
        }
        if (e instanceof TournamentPenalty) {
            return ((TournamentPenalty) e).getName();
        }
        if (e instanceof TeamType) {
            return ((TeamType) e).getName();
        }
        if (e instanceof BestRankConference) {
            return ((BestRankConference) e).getName();
        }
        // PlayerImpl and TeamleaderImpl are matched by concrete class rather than by interface, so
        // other implementations of the same roles fall through.
        if (e instanceof PlayerImpl) {
            return ((PlayerImpl) e).getName();
        }
        if (e instanceof TeamleaderImpl) {
            return ((TeamleaderImpl) e).getName();
        }
        if (e instanceof TransportAlternative) {
            return ((TransportAlternative) e).getName();
        }
        if (e instanceof RefereeReview) {
            return ((RefereeReview) e).getName();
        }
        if (e instanceof RefereeChange) {
            return ((RefereeChange) e).getName();
        }
        if (e instanceof Payment) {
            return ((Payment) e).getName();
        }
        if (e instanceof StripeTransfer) {
            return ((StripeTransfer) e).getName();
        }
        if (e instanceof CommonPulse) {
            return ((CommonPulse) e).getName();
        }
        if (e instanceof Tournament) {
            return ((Tournament) e).getName();
        }
        if (e instanceof GameTemplate) {
            return ((GameTemplate) e).getName();
        }
        if (e instanceof ScheduleBlock) {
            return ((ScheduleBlock) e).getName();
        }
        // Unlisted types get the same placeholder as null, so an unrecognized object does not
        // cause an error here.
        return new NameImpl("name", "-=Empty=-");
    }
    
}
