package modules.regman.iface;

import common.name.Name;

import java.util.Collection;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;

/**
 * Bookable lodging option of an edition. Comparable gives alternatives a natural order, and
 * getUniqueId is the key for finding one in a list.
 */
public interface LodgingAlternative extends Entity, Comparable<LodgingAlternative> {

    Name getName();

    void setName(String name);

    String getNameString();

    String getDescribedName(Language language);

    String getCompleteNameString(Language language);

    String getDescribedName();

    String getCompleteNameString();

    void setDetails(String details);

    String getDetails();

    Edition getEdition();

    LodgingType getLodgingType();

    void setLodgingType(LodgingType lodgingType);

    /**
     * Deprecated in favour of the categories list below, because a single Category can hold only
     * one category.
     */
    @Deprecated
    Category getCategory();

    @Deprecated
    void setCategory(Category category);

    /**
     * Multi-category form of getCategory/setCategory, read and changed through add, remove and
     * hasCategory.
     */
    List<Category> getCategories();

    void addCategory(Category category);

    void removeCategory(Category category);

    boolean hasCategory(Category category);

    /**
     * Price is exposed both as a plain double and as a Price object, with a setter for each form.
     */
    double getPrice();

    Price getPriceObject();

    void setPrice(double price);

    void setPrice(Price price);

    double getNoVatLimit();

    void setNoVatLimit(double noVatLimit);

    /**
     * VAT is a whole-number percentage, so 25 means 25 %.
     */
    int getVatPercentage();

    void setVatPercentage(int vatPercentage);

    double getDeposit();

    void setDeposit(double deposit);

    double getDownPayment();

    void setDownPayment(double downPayment);

    boolean hasFixedPrice();

    void setHasFixedPrice(boolean hasFixedPrice);

    EditionDay getStartDay();

    EditionDay getEndDay();

    void setEndDay(EditionDay endDay);

    void setStartDay(EditionDay startDay);

    /**
     * Checks if the dates of this and the supplied lodging alternative overlap.
     */
    boolean datesOverlap(LodgingAlternative lodgingAlternative);

    boolean isFull();

    void setFull(boolean full);

    boolean mustApply();

    void setMustApply(boolean mustApply);

    boolean isForReferees();

    void setIsForReferees(boolean isForReferees);

    int getMaxResidents();

    void setMaxResidents(int maxResidents);

    int getPersons();

    void setPersons(int persons);

    int getRoomSize();

    void setRoomSize(int roomSize);

    boolean mayChooseLodging();

    void setMayChooseLodging(boolean mayChooseLodging);

    List<Lodging> getChoosableLodgings();

    void addChoosableLodging(Lodging choosableLodging);

    void removeChoosableLodging(Lodging choosableLodging);

    int getResidents();

    int getBookings();

    /**
     * No-argument form of the capacity check. available(int) asks about a given number of persons
     * instead.
     */
    boolean available();

    /**
     * Checks if the instance is available for another <code>number</code> persons.
     *
     * @param number the number of persons it should be available for.
     * @return <code>true</code> if the instance is available for at least <code>number</code> persons, <code>false</code> otherwise.
     */
    boolean available(int number);

    /**
     * Returns a unique object that can be used to compare lodging alternatives. This is useful when, e.g.,
     * searching for a specific lodging alternative in a list of lodging alternatives.
     *
     * @return an object that uniquely identifies this lodging alternative.
     */
    Object getUniqueId();

    List<LodgingAlternativeExtra> getExtras();

    Collection<TeamType> getTeamTypes();

    void addTeamType(TeamType teamType);

    void removeTeamType(TeamType teamType);

    void setRank(int rank);

    int getRank();

    void setMinBookings(int minBookings);

    int getMinBookings();

    /**
     * Booking limits are plain ints. getDistinctTeamsBooked counts teams, not bookings, so it is
     * the figure to compare with maxTeams.
     */
    void setMaxBookingsPerTeam(int maxBookingsPerTeam);

    int getMaxBookingsPerTeam();

    void setMaxTeams(int maxTeams);

    int getMaxTeams();

    int getDistinctTeamsBooked();

    BookkeepingAccount getBookkeepingAccount();

    void setBookkeepingAccount(BookkeepingAccount bookkeepingAccount);

    Lodging getForLodging();

    void setForLodging(Lodging lodging);

    /**
     * Get number of free persons still available for bookings.
     */
    int getAvailablePersons();

    /**
     * Player and leader flags are independent booleans, so both can be set at once.
     */
    boolean isPlayerAlternative();
    void setIsPlayerAlternative(boolean playerAlternative);
    boolean isLeaderAlternative();
    void setIsLeaderAlternative(boolean leaderAlternative);

    /**
     * Getter and setter names differ: shouldCollectLodgingPersons pairs with
     * setCollectLodgingPersons.
     */
    boolean shouldCollectLodgingPersons();

    void setCollectLodgingPersons(boolean collectPersons);

}
