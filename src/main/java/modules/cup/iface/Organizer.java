package modules.cup.iface;

import common.name.Name;

import java.util.Date;
import java.util.List;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.economy.OrganizerStripeSettings;

/**
 * Cup organizer with invoice address, contact details, currency, TOS acceptance and Stripe
 * settings, both live and test.
 */
public interface Organizer extends Entity
{
	public Name getName();

	public String getNameString();

	public void setName(String name);

	public List<Cup> getCups();

	/**
	 * Uses the same Environment type as Cup.
	 */
	public Cup.Environment getEnvironment();

	public void setEnvironment(Cup.Environment environment);

	/**
	 * @return ett gemensamt id, oberoende av nation
	 */
	public int getCommonId();

	/**
	 * Sparar ett gemensamt id, oberoende av nation
	 * @param commonId
	 */
	public void setCommonId(int commonId);

	/**
	 * The org number and its suffix are stored as separate fields.
	 */
	public String getOrgNumber();

	public void setOrgNumber(String orgNumber);

	public String getOrgNumberSuffix();

	public void setOrgNumberSuffix(String orgNumberSuffix);

	/**
	 * No setter is declared for the customer number.
	 */
	public String getCustomerNr();

	/**
	 * Returned as a long, while the TOS date is a Date.
	 */
	public long getCreated();

	/**
	 * @return adressinformationens land
	 */
	public Nation getNation();

	/**
	 * Per getNation, this is the country of the address information.
	 */
	public void setNation(Nation nation);

	public List<Tournament> getTournaments();

	/**
	 * @return datum då arrangören senast godkände TOS
	 */
	public Date getTosDate();

	/**
	 * @return om arrangören har godkänt senaste version av TOS
	 */
	public boolean hasAcceptedTos();

	/**
	 * Sparar att arrangören har godkänt senaste version av tjänstens användarvillkor.
	 * @param user
	 * @param signerName
	 * @param signerRole
	 */
	public void acceptTos(User user, String signerName, String signerRole);

	/**
	 * Hämtar arrangörens Stripe-inställningar för produktionsmiljön
	 */
	public OrganizerStripeSettings getLiveStripeSettings();

	/**
	 * Ser till att organisatören har ett Stripe-konto i test-miljö.
	 */
	public OrganizerStripeSettings ensureTestStripeAccount();

	public String getInternalNotes();

	public void setInternalNotes(String internalNotes);

	public String getInvoiceAtt();

	public void setInvoiceAtt(String invoiceAtt);

	/**
	 * The invoice address has two free lines plus separate street, postal and city fields.
	 */
	public String getInvoiceAddressLine1();

	public void setInvoiceAddressLine1(String invoiceAddressLine1);

	public String getInvoiceAddressLine2();

	public void setInvoiceAddressLine2(String invoiceAddressLine2);

	public String getInvoicePostal();

	public void setInvoicePostal(String invoicePostal);

	public String getInvoiceStreet();

	public void setInvoiceStreet(String invoiceStreet);

	public String getInvoiceCity();

	public void setInvoiceCity(String invoiceCity);

	public String getInvoiceEmail();

	public void setInvoiceEmail(String invoiceEmail);

	/**
	 * The type is declared in OrganizerImpl, so this interface depends on that class.
	 */
	public OrganizerImpl.InvoiceBy getInvoiceBy();

	public void setInvoiceBy(OrganizerImpl.InvoiceBy invoiceBy);

	public String getContactName();

	public void setContactName(String contactName);

	public String getContactPhone();

	public void setContactPhone(String contactPhone);

	public String getContactEmail();

	public void setContactEmail(String contactEmail);

	public Currency getCurrency();

	public void setCurrency(Currency currency);

	/**
	 * Skicka e-post till arrangören att dess användarvillkor har ändrats
	 */
	public void sendTosMail();
}
