/*
 * Builds a tree view of a Receipt by grouping its money leaves by the tags attached to them.
 * groupBy takes a list of classes. At each level it buckets moneys by their tag objects of the
 * first class and puts moneys with no such tag in a bucket keyed by the class itself. It then
 * groups each bucket recursively by the remaining classes. Each child owns its own Receipt, which
 * copies the discounts that the parent receipt holds for every money added. The helper queries
 * clone the node and regroup or filter the clone to pick out registration, other or down-payment
 * costs.
 */
package modules.regman.impl.economy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.iface.Form;
import modules.regman.iface.economy.Money;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.wrap.club.TeamCostSubPostWrapper;

import org.apache.commons.lang.ObjectUtils;

public class FormattedReceipt implements Serializable, Comparable<FormattedReceipt> {

	private static final long serialVersionUID = -4873646057675636930L;
	private Receipt reciept;
	private FormattedReceipt parent;
	private List<FormattedReceipt> children;
	private Class<? extends Object> clazz;
	private Object object;

	public FormattedReceipt(Receipt reciept) {
		children = new ArrayList<FormattedReceipt>();
		this.reciept = reciept;
	}

	/**
	 * The overridden add records the money and pulls its discounts from the parent receipt, so
	 * discounts carry down into every group.
	 */
	private FormattedReceipt(Object object, final Receipt receipt) {
		children = new ArrayList<FormattedReceipt>();
		this.reciept = new Receipt(receipt) {
			@Override
			public void add(Money money) {
				moneys.add(money);
				if (money instanceof MoneyImpl) {
					moneyDiscounts.put((MoneyImpl) money, receipt
							.getDiscounts((MoneyImpl) money));
				}
			}
		};
		this.object = object;
	}

	public void groupBy(Class<? extends Object>... classes) {
		if (classes.length == 0) {
			return;
		}
		
		clazz = classes[0];

		LinkedHashMap<Object, FormattedReceipt> map = new LinkedHashMap<Object, FormattedReceipt>();
		// Leaves with no tags at all are dropped and appear in no group.
		for (Money m : reciept.getMoneyLeaves()) {
			boolean found = false;
			Set<Object> tags = reciept.getTags(m);

			if (tags.isEmpty())
				continue;

			// A money carrying several tags of the pivot class is added to each of their groups,
			// so its amount can appear in more than one child.
			for (Object o : tags) {
				if (clazz.isInstance(o)) {
					if (!map.containsKey(o))
						map.put(o, new FormattedReceipt(o, getReceipt()));
					found = true;
					map.get(o).reciept.add(m);

					map.get(o).reciept.tag(m, tags.toArray());
				}
			}

			// Moneys that have tags but none of the pivot class are gathered under the class
			// object as key.
			if (!found) {
				if (!map.containsKey(clazz))
					map.put(clazz, new FormattedReceipt(clazz, getReceipt()));
				map.get(clazz).reciept.add(m);
				map.get(clazz).reciept.tag(m, tags.toArray());
			}
		}

		// If every money fell into the class bucket, this level adds no split. The pivot class is
		// cleared and grouping moves on to the next class on this same node.
		if (map.values().size() == 1 && map.containsKey(clazz)) {
			clazz = null;
			groupBy(Arrays.copyOfRange(classes, 1, classes.length));
		} else {
			for (FormattedReceipt fr : map.values()) {
				fr.groupBy(Arrays.copyOfRange(classes, 1, classes.length));
				fr.setParent(this);
				children.add(fr);
			}
			// Children are ordered by compareTo, using the pivot objects' natural order where they
			// are Comparable.
			Collections.sort(children);
		}
	}

	/**
	 * Builds a flat receipt of the MoneyImpl leaves that have tags but none of the given class.
	 * Untagged moneys and other Money types are left out. The result has no children or pivot.
	 */
	public FormattedReceipt remove(Class<? extends Object> clazz) {
		Receipt newReceipt = new Receipt(reciept);
		for (Money m : reciept.getMoneyLeaves()) {
			if (m instanceof MoneyImpl) {
				boolean found = false;
				Set<Object> tags = reciept.getTags(m);

				if (tags.isEmpty())
					continue;

				for (Object o : tags) {
					if (clazz.isInstance(o))
						found = true;
				}
				if (!found) {
					newReceipt.add(m);
					newReceipt.tag(m, tags.toArray());
				}
			}
		}		
		return new FormattedReceipt(newReceipt);				
	}

	
	private void setParent(FormattedReceipt parent) {
		this.parent = parent;
	}

	public boolean isLeaf() {
		return children.size() == 0;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public Class<? extends Object> getPivotClass() {
		return clazz;
	}

	public Object getPivotObject() {
		return object;
	}

	public Receipt getReceipt() {
		return reciept;
	}
	
	/**
	 * Regroups this node in place by cl, then returns the child whose pivot equals object, or null
	 * if there is none.
	 */
	public FormattedReceipt getFiltered(Class<?> cl, Object object) {
		groupBy(cl);
		return getChildren(object);
	}

	
	public List<FormattedReceipt> getChildren() {
		return new ArrayList<FormattedReceipt>(children);
	}

	/**
	 * Skips children with a null pivot. getChild instead uses null-safe equality, so
	 * getChild(null) can match a child whose pivot is null.
	 */
	public FormattedReceipt getChildren(Object pivot) {
		for (FormattedReceipt child : children)
			if (child.getPivotObject() != null && child.getPivotObject().equals(pivot))
				return child;
		return null;
	}

	public FormattedReceipt getChild(Object pivot) {
		for (FormattedReceipt child : children)
			if (ObjectUtils.equals(child.getPivotObject(), pivot))
				return child;
		return null;
	}

	public FormattedReceipt getParent() {
		return parent;
	}

	public int getChildCount() {
		return children.size();
	}
	
	public FormattedReceipt getChildByClass(Class<?> pivotClass) {
		for (FormattedReceipt child : children)
			if (pivotClass.isInstance(child.getPivotObject()))
				return child;
		return null;
	}
	
	@Override
	public FormattedReceipt clone() {
		return new FormattedReceipt(getReceipt());
	}

	public FormattedReceipt findReceiptForMoney(Money money) {
		// Searches depth-first and returns only a leaf. A node that holds the money but has
		// children is never returned itself.
		if (reciept.getMoneys().contains(money) && isLeaf()) {
			return this;
		} else {
			for (FormattedReceipt fr : getChildren()) {
				FormattedReceipt found = fr.findReceiptForMoney(money);
				if (found != null) return found;
			}
			return null;
		}
	}

	public void setPivotObject(Object pivot) {
		object = pivot;
	}

	@Override
	public int compareTo(FormattedReceipt o) {
		// A null pivot sorts after all others. A pivot equal to this node's grouping class sorts
		// after ordinary pivots. Comparable pivots use their natural order, and a
		// ClassCastException from mismatched types counts as equal.
		if (object == null)
			if (o.object == null) 
				return 0;
			else 
				return 1;
		if (object == clazz)
			if (o.object == null) 
				return -1;
			else if (o.object == clazz)
				return 0;
			else 
				return 1;
		if (o.object == null || o.object == clazz)
			return -1;
		
		if (object instanceof Comparable<?>) {
			try {
				@SuppressWarnings("unchecked")
				Comparable<Object> comp = (Comparable<Object>) (Comparable<?>) object;
				return comp.compareTo(o.object);
			} catch (ClassCastException e) {
				return 0;
			}
		}
		return 0;				
	}
	
	public FormattedReceipt getRegistrationCosts() {
		FormattedReceipt fr = clone();
		// Grouping by Form places each money under its form tag. The child whose pivot is a
		// TeamSubFormImpl holds the team registration charges, or the result is null when there is
		// none.
		fr.groupBy(Form.class);
		return fr.getChildByClass(TeamSubFormImpl.class);
	}

	public FormattedReceipt getOtherCosts() {
		FormattedReceipt fr = clone();
		// Other costs are every tagged MoneyImpl leaf that is not tagged with a TeamSubFormImpl.
		FormattedReceipt otherFees = fr.remove(TeamSubFormImpl.class);
		return otherFees;
	}

	public FormattedReceipt getDownPaymentCosts() {
		FormattedReceipt fr = clone();
		fr.groupBy(TeamCostSubPostWrapper.ExternalSource.class);
		return fr.getChild(TeamCostSubPostWrapper.ExternalSource.DownPayment);
	} 

	public boolean hasUnpaidOtherCosts() {
		Receipt r = getOtherCosts().getReceipt();
		return !r.isPayed();
	} 

	public boolean hasUninvoicedOtherCosts() {
		Receipt r = getOtherCosts().getReceipt();
		// Other costs are reported as uninvoiced when makeRowMapping yields at least one row for
		// their MoneyImpl leaves.
		Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(r, r.getMoneyImplLeaves());
		return rows.size() > 0;
	}

	/**
	 * Scans every money in the receipt, not only leaves, and returns true on the first tag of the
	 * given class.
	 */
	public boolean hasTag(Class<TeamCostSubPostWrapper.ExternalSource> clazz) {
		for (Money m : reciept.getMoneys()) {
			for (Object tag : reciept.getTags(m)) {
				if (clazz.isInstance(tag)) return true;
			}
		}
		return false;
	}
		
}
