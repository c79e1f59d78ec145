package modules.regman.impl.economy;

import java.io.Serializable;

/**
 * A discount total together with the number of units it is spread over. A count of 0 means the
 * amount applies as one lump sum.
 */
public class DiscountAmount implements Serializable{

	private static final long serialVersionUID = -8634623865702106376L;
	private double amount;
	private int count;

	public DiscountAmount( double amount, int discountCounts ){
		this.amount = amount;
		this.count = discountCounts;
	}

	public void addAmount( int index, double amount ){

	}

	public void setAmount( double amount ){

	}

	public int count(){
		return count;
	}

	/**
	 * Get the "real" individual amount.
	 * @return the total amount divided by the count (at least 1)
	 */
	public double singleAmount(){
		// Count 0 is treated as 1, so a lump sum returns the whole amount. For example, 300 with
		// count 3 gives 100 per unit; 300 with count 0 gives 300.
		return amount/Math.max(count, 1);
	}

	/**
	 * Get the "real" sum of all amounts.
	 * @return the total amount
	 */
	public double sum(){
		return amount;
	}
}
