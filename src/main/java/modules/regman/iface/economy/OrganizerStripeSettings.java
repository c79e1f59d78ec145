/*
 * Holds an organizer's Stripe account details. It keeps the mode, owner and managed account id,
 * the legal entity type, business name and tax id, and a business and a personal address, each
 * with its own nation. A person's first and last name and date of birth, split into year, month
 * and day, are kept too. Terms-of-service acceptance is recorded as a date and an IP, verification
 * upload as a date, and an external flag is kept alongside.
 */
package modules.regman.iface.economy;

import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.cup.iface.Organizer;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

public interface OrganizerStripeSettings extends Entity {
    public Organizer getOrganizer();

    public StripeMode getStripeMode();

    public StripeOwner getStripeOwner();

    /**
     * The owner setter carries an underscore prefix, setting it apart from the plainly named
     * setters.
     */
    public void _setStripeOwner(StripeOwner stripeOwner);

    public String getManagedAccountId();

    public void setManagedAccountId(String id);

    public String getFirstName();

    public String getLastName();

    /**
     * Birth date parts are read as boxed Integer but set as int, so a getter can return null for
     * an unset part while the setters cannot set one back to null.
     */
    public Integer getDobYear();

    public Integer getDobMonth();

    public Integer getDobDay();

    /**
     * The legal entity type is an enum nested in OrganizerStripeSettingsImpl, so this interface
     * depends on that class.
     */
    public OrganizerStripeSettingsImpl.StripeLegalEntityType getBusinessType();

    public String getBusinessName();

    public String getBusinessTaxId();

    public String getAddressStreet();

    public String getAddressPostal();

    public String getAddressCity();

    public Nation getAddressNation();

    public String getPersonalStreet();

    public String getPersonalCity();

    public String getPersonalPostal();

    public Nation getPersonalNation();

    public void setFirstName(String firstName);

    public void setLastName(String lastName);

    public void setDobYear(int dobYear);

    public void setDobDay(int dobDay);

    public void setDobMonth(int dobMonth);

    public void setBusinessType(OrganizerStripeSettingsImpl.StripeLegalEntityType businessType);

    public void setBusinessName(String businessName);

    public void setBusinessTaxId(String businessTaxId);

    public void setAddressStreet(String addressStreet);

    public void setAddressPostal(String addressPostal);

    public void setAddressCity(String addressCity);

    public void setAddressNation(Nation addressNation);

    public void setPersonalStreet(String personalStreet);

    public void setPersonalPostal(String personalPostal);

    public void setPersonalCity(String personalCity);

    public void setPersonalNation(Nation personalNation);

    /**
     * The no-argument form takes no date, unlike the overload at the end that sets a given date.
     */
    public void setUploadedVerificationDate();

    /**
     * Acceptance is stored as two values with separate setters: the date and the IP string.
     */
    public void setTosAcceptDate(Date tosDate);

    public void setTosAcceptIp(String tosIp);

    public boolean hasAcceptedTos();

    public boolean hasAcceptedTosReal();

    public Date getUploadVerificationDate();

    public boolean hasUploadedVerification();

    public boolean isExternal();

    public void setExternal(boolean external);

    public void setUploadedVerificationDate(Date uploadedVerificationDate);
}
