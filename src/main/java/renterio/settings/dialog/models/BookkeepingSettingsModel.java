/*
 * Edits the bookkeeping settings of a cup, which are split over two stored records: one for the
 * cup and one for the cup's organizer. A single template flattens both into one set of fields; the
 * constructor copies from whichever records exist and leaves defaults for the rest. manifest first
 * creates any missing record, then writes each changed field to the record it came from: card fee
 * and reskontra accounts, the VAT and payment account maps and the cup dimension go to the
 * organizer record, everything else to the cup record. Any exception while writing is logged
 * rather than thrown.
 */
package renterio.settings.dialog.models;

import common.log.Logga;

import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.regman.iface.economy.CupBookkeepingSettings;
import modules.regman.iface.economy.OrganizerBookkeepingSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.CupBookkeepingSettingsImpl;
import modules.regman.impl.economy.OrganizerBookkeepingSettingsImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class BookkeepingSettingsModel extends ObjectTemplateModel<BookkeepingSettingsModel.BookkeepingSettingsTemplate>{
    public static class BookkeepingSettingsTemplate extends ObjectTemplate {
        /**
         * Stored records behind the fields; null until manifest creates them when the cup or
         * organizer has none.
         */
        public CupBookkeepingSettings cupSettings;
        public OrganizerBookkeepingSettings organizerSettings;
        /**
         * Stays 1 when the organizer has no settings record.
         */
        public int cupDimensionNumber = 1;
        public String cupDimensionName;
        public BookkeepingAccount bookkeepingAccountCardFee;
        public BookkeepingAccount bookkeepingAccountReskontra;
        /**
         * Set to empty maps by the cup constructor when the organizer has no record, so the dialog
         * has maps to fill.
         */
        public Map<Integer, BookkeepingAccount> bookkeepingAccountsVAT;
        public Map<Payment.PaymentMethod, BookkeepingAccount> bookkeepingAccountsPayments;
        public String cupBookkeepingNumber;
        public String cupBookkeepingName;
        public BookkeepingAccount bookkeepingAccountRegistrationFee;
        public BookkeepingAccount bookkeepingAccountWithdrawalFee;
        public BookkeepingAccount bookkeepingAccountTeamCostFee;
        public BookkeepingAccount bookkeepingAccountLodgingDeposit;
        public String verificationSeriesInvoices;
        public String verificationSeriesPayments;
        public String verificationSeriesStripeTransfers;

        public BookkeepingSettingsTemplate() {
        }
        public BookkeepingSettingsTemplate(Cup cup) {
            cupSettings = CupBookkeepingSettingsImpl.byCup(cup);
            // Looked up by the cup's organizer, not by the cup itself.
            organizerSettings = OrganizerBookkeepingSettingsImpl.byOrganizer(cup.getOrganizer());
            
            if(cupSettings != null) {
                cupBookkeepingNumber = cupSettings.getBookkeepingNumber();
                cupBookkeepingName = cupSettings.getBookkeepingName();
                bookkeepingAccountRegistrationFee = cupSettings.getBookkeepingAccountRegistrationFee();
                bookkeepingAccountWithdrawalFee = cupSettings.getBookkeepingAccountWithdrawalFee();
                bookkeepingAccountTeamCostFee = cupSettings.getBookkeepingAccountTeamCostFee();
                bookkeepingAccountLodgingDeposit = cupSettings.getBookkeepingAccountLodgingDeposit();
                verificationSeriesInvoices = cupSettings.getVerificationSeriesInvoices();
                verificationSeriesPayments = cupSettings.getVerificationSeriesPayments();
                verificationSeriesStripeTransfers = cupSettings.getVerificationSeriesStripeTransfers();
            }
            if(organizerSettings != null) {
                cupDimensionNumber = organizerSettings.getCupDimensionNumber();
                cupDimensionName = organizerSettings.getCupDimensionName();
                bookkeepingAccountCardFee = organizerSettings.getBookkeepingAccountCardFee();
                bookkeepingAccountReskontra = organizerSettings.getBookkeepingAccountReskontra();
                bookkeepingAccountsVAT = organizerSettings.getBookkeepingAccountsVAT();
                bookkeepingAccountsPayments = organizerSettings.getBookkeepingAccountsPayments();
            }
            else {
                bookkeepingAccountsVAT = new HashMap<Integer, BookkeepingAccount>();
                bookkeepingAccountsPayments = new HashMap<Payment.PaymentMethod, BookkeepingAccount>();
            }
        }
        /**
         * Gives the single template an empty label.
         */
        public String toString() {
            return "";
        }
    }
    /**
     * Kept so manifest can reach the cup and its organizer when creating missing records.
     */
    private SuperModel supermodel;
    
    public BookkeepingSettingsModel(SuperModel superModel) {
        super(superModel, BookkeepingSettingsTemplate.class, new BookkeepingSettingsTemplate[0]);
        this.supermodel = superModel;
    }

    @Override
    public void manifest(BookkeepingSettingsTemplate template, BookkeepingSettingsTemplate original, ObjectProgressListener pl) {
        try {
            // Both records are created before any field is written so the setters below never meet
            // a null record; the new records stay on the template for later manifests.
            if(template.cupSettings == null)
                template.cupSettings = EntityFactory.construct(CupBookkeepingSettingsImpl.class, supermodel.getCup());
            if(template.organizerSettings == null)
                template.organizerSettings = EntityFactory.construct(OrganizerBookkeepingSettingsImpl.class, supermodel.getCup().getOrganizer());
            
            // Organizer-level fields, written to organizerSettings.
            if(isChanged(template, "cupDimensionNumber"))
                template.organizerSettings.setCupDimensionNumber(template.cupDimensionNumber);
            if(isChanged(template, "cupDimensionName"))
                template.organizerSettings.setCupDimensionName(template.cupDimensionName);
            if(isChanged(template, "bookkeepingAccountCardFee"))
                template.organizerSettings.setBookkeepingAccountCardFee(template.bookkeepingAccountCardFee);
            if(isChanged(template, "bookkeepingAccountReskontra"))
                template.organizerSettings.setBookkeepingAccountReskontra(template.bookkeepingAccountReskontra);
            if(isChanged(template, "bookkeepingAccountsPayments"))
                template.organizerSettings.setBookkeepingAccountsPayments(template.bookkeepingAccountsPayments);
            if(isChanged(template, "bookkeepingAccountsVAT"))
                template.organizerSettings.setBookkeepingAccountsVAT(template.bookkeepingAccountsVAT);
            
            // Cup-level fields, written to cupSettings.
            if(isChanged(template, "cupBookkeepingNumber"))
                template.cupSettings.setBookkeepingNumber(template.cupBookkeepingNumber);
            if(isChanged(template, "cupBookkeepingName"))
                template.cupSettings.setBookkeepingName(template.cupBookkeepingName);
            if(isChanged(template, "bookkeepingAccountRegistrationFee"))
                template.cupSettings.setBookkeepingAccountRegistrationFee(template.bookkeepingAccountRegistrationFee);
            if(isChanged(template, "bookkeepingAccountWithdrawalFee"))
                template.cupSettings.setBookkeepingAccountWithdrawalFee(template.bookkeepingAccountWithdrawalFee);
            if(isChanged(template, "bookkeepingAccountTeamCostFee"))
                template.cupSettings.setBookkeepingAccountTeamCostFee(template.bookkeepingAccountTeamCostFee);
            if(isChanged(template, "bookkeepingAccountLodgingDeposit"))
                template.cupSettings.setBookkeepingAccountLodgingDeposit(template.bookkeepingAccountLodgingDeposit);
            if(isChanged(template, "verificationSeriesInvoices"))
                template.cupSettings.setVerificationSeriesInvoices(template.verificationSeriesInvoices);
            if(isChanged(template, "verificationSeriesPayments"))
                template.cupSettings.setVerificationSeriesPayments(template.verificationSeriesPayments);
            if(isChanged(template, "verificationSeriesStripeTransfers"))
                template.cupSettings.setVerificationSeriesStripeTransfers(template.verificationSeriesStripeTransfers);
            
        } catch (Exception e) {
            // Any failure, including one while creating a record, is logged and swallowed: the
            // writes after the failing one are skipped and manifest still returns normally.
            Logga.Crash(e);
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // One template per cup, built from the supermodel's cup.
        add(new BookkeepingSettingsTemplate(supermodel.getCup()));
    }

    @Override
    public void register(SuperModel supermodel) {
    }

}
