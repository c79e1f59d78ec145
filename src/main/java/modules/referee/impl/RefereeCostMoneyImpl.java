package modules.referee.impl;

import java.util.ArrayList;
import java.util.List;

import modules.referee.iface.RefereeCost;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.VAT;

/**
 * Presents one referee cost as Money with a single part, no payments and no invoices, so amount()
 * and singleAmount() both return the cost.
 */
public class RefereeCostMoneyImpl implements Money
{
  private static final long serialVersionUID = 23486111l;
  private RefereeCost cost;
  public RefereeCostMoneyImpl(RefereeCost cost)
  {
    this.cost = cost;
  }
  
  /** The amount for this money. */
  public double amount()
  {
    return cost.getCost();
  }
  
  /** The number of money parts present. */
  public int count()
  {
    // Always one part, so a receipt leaf's price (amount / count) equals the cost itself.
    return 1;
  }

  /** A list of payments for this money. */
  public List<Payment> getPayments()
  {
    return new ArrayList<Payment>();
  }

  /** Whether the entire amount of money is payed. */
  public boolean isPayed()
  {
    // Never counts as paid; getPayments() is always empty and payed() is always 0.
    return false;
  }

  /** The accumulated amount of the payments in this money. */
  public double payed()
  {
    return 0;
  }

  /** Single amount is the amount of a single VAT-ed price. */
  public double singleAmount()
  {
    return cost.getCost();
  }

  /** Gets the amount of VAT this money represent. */
  public VAT getVatAmount()
  {
    // A new VAT on every call; the cost carries no VAT of its own.
    return new VAT();
  }

  /** Gets the related invoices that specifies this
      money. */
  public List<Invoice> getInvoices()
  {
    return new ArrayList<>();
  }
  
  /** Gets the invoiced amount for this money. Zero if nothing is invoiced. */
  public double invoiced()
  {
    return 0;
  }

  /** Gets the total money remaining to be invoiced. */
  public Invoice.InvoiceRest getInvoiceRest()
  {
    return new Invoice.InvoiceRest(0.0);
  }
  
  /** Gets the amount of money remaining uninvoiced 
      after excluding the amount of money invoiced in
      the provided invoice. */
  public Invoice.InvoiceRest getInvoiceRest(Invoice invoice)
  {
    return new Invoice.InvoiceRest(0.0);
  }
}
