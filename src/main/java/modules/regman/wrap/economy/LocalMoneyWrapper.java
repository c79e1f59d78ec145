/*
 * A MoneyImpl bound to a given post that may wrap a stored MoneyImpl. Payment, invoice and order
 * reads go to the wrapped money, or return zero or empty lists when there is none. The amount,
 * count, VAT and limit setters only assign the inherited fields and never touch the wrapped money.
 * Because removal is refused, pricing code such as LodgingMoneyWrapper.update can set amounts on
 * it as if it were real money.
 */
package modules.regman.wrap.economy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.MoneyImpl;

/**
 * MoneyImpl implementation that wraps another moneyImpl and has a post. canBeRemoved() always
 * returns false. This allows manipulation of potential money entities even when they are not
 * committed to the database. Used with LocalLodgingPost
 *
 */
public class LocalMoneyWrapper extends MoneyImpl {
    private Post post;
    private MoneyImpl money;

    /**
     * Without wrapped money, the id is -1, the context is empty and the timestamp is the current
     * time.
     */
    public LocalMoneyWrapper(Post post) {
        super(-1, post.getId(), "", System.currentTimeMillis());
        this.post = post;
    }

    /**
     * The id and context come from the wrapped money, but the post id comes from the given post,
     * such as a local lodging post.
     */
    public LocalMoneyWrapper(Post post, MoneyImpl money) {
        super(money.getId(), post.getId(), money.getContext(), System.currentTimeMillis());
        this.money = money;
        this.post = post;
    }

    @Override
    public Post getPost() {
        return this.post;
    }

    @Override
    public List<Payment> getPayments() {
        if (this.money != null) {
            return this.money.getPayments();
        } else {
            return new ArrayList<Payment>();
        }
    }

    @Override
    public double payed() {
        if (this.money != null) {
            return this.money.payed();
        } else {
            return 0;
        }
    }

    @Override
    public double payed(Collection<Payment> payments) {
        if (this.money != null) {
            return this.money.payed(payments);
        } else {
            return 0;
        }
    }

    @Override
    public double invoiced() {
        if (this.money != null) {
            return this.money.invoiced();
        } else {
            return 0;
        }
    }

    @Override
    public double invoiced(Invoice invoice) {
        if (this.money != null) {
            return this.money.invoiced(invoice);
        } else {
            return 0;
        }
    }

    /**
     * Writes only this object's inherited fields, so the wrapped money's own amount and count stay
     * as they were.
     */
    @Override
    public void setAmount(double amount, int count, int vatPercentage, double noVatLimit) {
        this.amount = amount;
        this.count = count;
        this.vatPercentage = vatPercentage;
        this.noVatLimit = noVatLimit;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void setVatPercentage(int percentage) {
        this.vatPercentage = percentage;
    }

    @Override
    public void setNoVatLimit(double noVatLimit) {
        this.noVatLimit = noVatLimit;
    }

    @Override
    public List<Invoice> getInvoices() {
        if (this.money != null) {
            return this.money.getInvoices();
        } else {
            return new ArrayList();
        }
    }

    @Override
    public List<Order> getOrders() {
        if (this.money != null) {
            return this.money.getOrders();
        } else {
            return new ArrayList();
        }
    }

    @Override
    public boolean canBeRemoved() {
        return false;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("LocalMoney cannot be removed");
    }

    @Override
    public void setContext(String context) {
        // Context changes are ignored when no money is wrapped, so a fresh instance keeps its
        // empty context.
        if (this.money != null) {
            super.setContext(context);
        }
    }
}
