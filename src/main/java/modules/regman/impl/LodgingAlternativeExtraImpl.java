/*
 * Represents an optional extra bought with a lodging alternative, loaded from
 * regman.lodgingAlternativeExtras with a name, price, VAT settings, a limitation and a bookkeeping
 * account. Static finders list the extras of one alternative or of a whole edition, both sorted by
 * name, and create builds a new extra tied to an alternative. Most setters compare with the
 * current value and only assign the field and call set when it differs. The cup and edition are
 * not stored but are reached through the owning lodging alternative.
 */
package modules.regman.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.ReceiptProduct;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.lodgingAlternativeExtras")
public class LodgingAlternativeExtraImpl extends EntityImpl implements LodgingAlternativeExtra, ReceiptProduct {

	private static final long serialVersionUID = 2687711339865676631L;

	/**
	 * The SQL selects every extra in an edition, and the Filter annotation carries the
	 * lodgingAlternativeId condition. getByLodgingAlternative passes the alternative and then its
	 * edition.
	 */
	@Filter({"lodgingAlternativeId=%d"})
	private static final Query query_getByLodgingAlternative = new Query(LodgingAlternativeExtraImpl.class, 99,
			"SELECT entityView_lodgingAlternativeExtras.* FROM regman.entityView_lodgingAlternativeExtras, regman.lodgingAlternatives AS alts WHERE entityView_lodgingAlternativeExtras.lodgingAlternativeId = alts.id AND alts.editionId = %d ORDER BY name");

	public static List<LodgingAlternativeExtra> getByLodgingAlternative(LodgingAlternative alt) {
		return query_getByLodgingAlternative.getEntities(LodgingAlternativeExtra.class, alt, alt.getEdition());
	}

	/**
	 * Joins extras to their alternatives to keep only those in the given edition, ordered by extra
	 * name.
	 */
	private static final Query query_getByEdition = new Query(LodgingAlternativeExtraImpl.class, 2,
			"SELECT extras.* FROM regman.entityView_lodgingAlternativeExtras AS extras, regman.lodgingAlternatives AS alts " +
			"WHERE extras.lodgingAlternativeId = alts.id AND alts.editionId = %d " +
			"ORDER BY extras.name");

	private int lodgingAlternativeId;
	private double price;
	private double noVatLimit;
	private int vatPercentage;
	private String name;
	private LodgingAlternativeExtraLimitation limitation;
	private BookkeepingAccount bookkeepingAccount;

	public static List<LodgingAlternativeExtra> getByEdition(Edition edition) {
		return query_getByEdition.getEntities(LodgingAlternativeExtra.class, edition);
	}

	public static LodgingAlternativeExtraImpl create(LodgingAlternative alt) {
		return EntityFactory.construct(LodgingAlternativeExtraImpl.class, alt);
	}

	/**
	 * getEnum is given Unlimited as the default limitation, and the bookkeeping account is rebuilt
	 * from its stored string by BookkeepingAccount.read.
	 */
	public LodgingAlternativeExtraImpl(DataSet rs) {
		super(rs);
		price = rs.getDouble("price");
		name = rs.getString("name");
		lodgingAlternativeId = rs.getInt("lodgingAlternativeId");
		limitation = rs.getEnum("limitation", LodgingAlternativeExtraLimitation.Unlimited);
		vatPercentage = rs.getInt("vatPercentage");
		noVatLimit = rs.getDouble("noVatLimit");
		bookkeepingAccount = BookkeepingAccount.read(rs.getString("bookkeepingAccount"));
	}

	@Override
	public double getPrice() {
		return price;
	}

	@Override
	public Price getPriceObject() {
		// Builds a fresh Price on each call from the three stored values, so changing the returned
		// object does not change this extra; setPrice(Price) does that.
		return new Price(getPrice(), getNoVatLimit(), getVatPercentage());
	}

	/**
	 * StringUtils.equals treats two nulls as equal, so setting null over null writes nothing.
	 */
	@Override
	public void setName(String text) {
		if (!StringUtils.equals(name, text)) {
			name = text;
			set("regman.lodgingAlternativeExtras", "name", text);
		}
	}

	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		// Wraps the plain name in a one-part CompositeName under the key "name".
		n.add("name", name);
		return n;
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setPrice(double price) {
		// Exact double comparison: setting 10.0 over 10.0 is skipped, while 10.000001 over 10.0
		// writes.
		if (this.price != price) {
			this.price = price;
			set("regman.lodgingAlternativeExtras", "price", price);
		}
	}

	/**
	 * Applies amount, VAT percentage and no-VAT limit in that order, each through its own setter,
	 * so only the changed parts are written.
	 */
	@Override
	public void setPrice(Price p) {
		setPrice(p.amount);
		setVatPercentage(p.vatPercentage);
		setNoVatLimit(p.noVatLimit);
	}

	@Override
	public int getVatPercentage() {
		return vatPercentage;
	}

	@Override
	public void setVatPercentage(int percentage) {
		if (vatPercentage != percentage) {
			vatPercentage = percentage;
			set("regman.lodgingAlternativeExtras", "vatPercentage", vatPercentage);
		}
	}

	@Override
	public double getNoVatLimit() {
		return noVatLimit;
	}

	@Override
	public void setNoVatLimit(double noVatLimit) {
		if (this.noVatLimit != noVatLimit) {
			this.noVatLimit = noVatLimit;
			set("regman.lodgingAlternativeExtras", "noVatLimit", noVatLimit);
		}
	}

	@Override
	public LodgingAlternative getLodgingAlternative() {
		return EntityFactory.get(lodgingAlternativeId, LodgingAlternativeImpl.class);
	}

	@Override
	public LodgingAlternativeExtraLimitation getLimitation() {
		return limitation;
	}

	@Override
	public void setLimitation(LodgingAlternativeExtraLimitation limitation) {
		// The limitation must not be null when it differs from the current one, because its name()
		// is what gets stored.
		if (this.limitation != limitation) {
			this.limitation = limitation;
			set("regman.lodgingAlternativeExtras", "limitation", limitation.name());
		}
	}

	@Override
	public BookkeepingAccount getBookkeepingAccount() {
		return bookkeepingAccount;
	}

	@Override
	public void setBookkeepingAccount(BookkeepingAccount account) {
		// Unlike the other setters, this goes through easySetJson without comparing first; the
		// constructor reads the stored string back with BookkeepingAccount.read.
		easySetJson("bookkeepingAccount", account);
	}

	/**
	 * Walks from the extra to the lodging alternative, then its edition, then the cup, loading the
	 * alternative by id each time.
	 */
	@Override
	public Cup getCup() {
		return getEdition().getCup();
	}

	@Override
	public Edition getEdition() {
		return getLodgingAlternative().getEdition();
	}
}
