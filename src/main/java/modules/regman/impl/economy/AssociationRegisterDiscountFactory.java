/*
 * Computes an association discount for money posts whose registering club appears, by nation id
 * and name, in a JSON list kept in the factory's "entries" setting. create wraps the money's post
 * first as a team post, for the registration fee, and then as a lodging post, for the lodging fee.
 * Each of the two paths is switched on by its own boolean setting. Both paths resolve the club
 * through CommonAssociationRegister.find and then test hasEntry, which reads and parses the stored
 * list on every call. The amount setting is read as a share of the post's money when at most 1,
 * and as a fixed sum otherwise.
 */
package modules.regman.impl.economy;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import common.FieldObject;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.common.CommonAssociationRegister;
import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.CupForm;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class AssociationRegisterDiscountFactory extends FormDiscountFactory {

    private static final long serialVersionUID = -8622141005826107706L;

    /**
     * JSON-mapped pair stored in the "entries" setting; Gson fills the public fields nationId and
     * name when the list is read back.
     */
    public static class AssociationRegisterDiscountFactoryEntry extends FieldObject {
        public int nationId;
        public String name;

        public AssociationRegisterDiscountFactoryEntry() {

        }

        public AssociationRegisterDiscountFactoryEntry(int nationId, String name) {
            this.nationId = nationId;
            this.name = name;
        }

        @Override
        public String toString() {
            // Gives only the name, so two entries from different nations print the same.
            return name;
        }
    }

    public AssociationRegisterDiscountFactory(DataSet ds) {
        super(ds);
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<Discount>();

        CupForm f = (CupForm) getForm();

        // Wraps the post as a team sub-post; hasPost and isValidType decide whether the
        // registration-fee branch applies.
        TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());

        if (discountRegistrationFee()) {
            if (tspw.hasPost()) {
                if (tspw.isValidType()) {
                    RegistrationClub rc = tspw.getParent().getRegClub();
                    // A missing club or association returns at once, so the lodging branch below
                    // is also skipped for this money.
                    if (rc == null)
                        return discounts;
                    CommonAssociationRegister.CommonAssociationEntry a = CommonAssociationRegister
                            .find(rc);
                    if (a == null)
                        return discounts;
                    // Only listed associations get the discount; the nation id must match exactly
                    // and the name matches ignoring case.
                    if (!hasEntry(a.nationId, a.name)) {
                        return discounts;
                    }
                    // At most 1 means a share of the fee: amount 0.25 on a fee of 400 gives a
                    // discount of 100, while amount 150 gives a flat 150.
                    if (amount() <= 1) {
                        Discount discount = new StandardDiscountImpl(this, money, money.amount()
                                * amount());
                        discounts.add(discount);
                    } else {
                        Discount discount = new StandardDiscountImpl(this, money, amount());
                        discounts.add(discount);
                    }
                }
            }
        }
        if (!discountLodgingFee()) {
            return discounts;
        }

        // Wraps the same post as a lodging sub-post; its club sits two parents up, from lodging to
        // team to club.
        LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
        if (lspw.hasPost()) {
            if (lspw.isValidType()) {
                RegistrationClub rc = lspw.getParent().getParent().getRegClub();
                if (rc == null)
                    return discounts;
                CommonAssociationRegister.CommonAssociationEntry a = CommonAssociationRegister
                        .find(rc);
                if (a == null)
                    return discounts;
                if (hasEntry(a.nationId, a.name)) {
                    // Same split as above, except that the flat sum is per person: amount 40 with
                    // 5 persons gives 200.
                    if (amount() <= 1) {
                        Discount discount = new StandardDiscountImpl(this, money, money.amount()
                                * amount());
                        discounts.add(discount);
                    } else {
                        Discount discount = new StandardDiscountImpl(this, money, amount()
                                * lspw.getPersons());
                        discounts.add(discount);
                    }
                }
            }
        }

        return discounts;
    }

    public boolean hasEntry(int nationId, String name) {
        // The argument order differs from findEntry, which takes the name first.
        return findEntry(name, nationId) != null;
    }

    /**
     * Returns the first entry whose nation id is equal and whose name matches ignoring case, or
     * null when none does.
     */
    public AssociationRegisterDiscountFactoryEntry findEntry(String name, int nationId) {
        List<AssociationRegisterDiscountFactoryEntry> entries = getEntries();
        for (AssociationRegisterDiscountFactoryEntry e : entries) {
            if (e.nationId == nationId && e.name.equalsIgnoreCase(name))
                return e;
        }
        return null;
    }

    public List<AssociationRegisterDiscountFactoryEntry> getEntries() {
        // Parsed afresh on each call; a blank setting yields the immutable empty list, so callers
        // must not add to that result.
        String s = getSetting("entries").get();
        if (!StringUtils.isBlank(s)) {
            @SuppressWarnings({ "serial", "unchecked" })
            List<AssociationRegisterDiscountFactoryEntry> entries = new Gson().fromJson(s,
                    new TypeToken<List<AssociationRegisterDiscountFactoryEntry>>() {
                    }.getType());
            return entries;
        }
        return Collections.emptyList();
    }

    public void setEntries(List<AssociationRegisterDiscountFactoryEntry> entries) {
        // Overwrites the whole stored list; to add one entry, copy getEntries into a new list,
        // append to it, then set.
        String s = new Gson().toJson(entries);
        getSetting("entries").set(s);
    }

    public boolean discountLodgingFee() {
        // The lodging discount is on only when the "lodging" setting is true.
        return getSetting("lodging").isTrue();
    }

    public void setDiscountLodgingFee(boolean discount) {
        Setting s = getSetting("lodging");
        s.set(discount);
    }

    public boolean discountRegistrationFee() {
        // Defaults to true when the "registration" setting is missing.
        return getSetting("registration").isTrue(true);
    }

    public void setDiscountRegistrationFee(boolean discount) {
        Setting s = getSetting("registration");
        s.set(discount);
    }

    @Override
    public String getDescription() {
        // describe and getStaticDescription return the same translated label, which shows neither
        // the entries nor the amount.
        return describe();
    }

    public static String describe() {
        return common.T.T("Föreningsrabatt");
    }

    public static String getStaticDescription() {
        return common.T.T("Föreningsrabatt");
    }
}
