/*
 * Works out how much of one discount can still apply to a money entry once discounts ranked ahead
 * of it have been used. getLimits starts every unit of the money at its single amount and
 * subtracts earlier discounts in a fixed ranking: counted discounts first, largest per-unit value
 * first, then lump-sum ones. limitedCount, amount and vatAmount each recompute those limits up to
 * the discount given to the constructor. They then apply the requested amount against what
 * remains, returning a count, a negative amount or an inverted VAT.
 */
package modules.regman.impl.economy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.economy.Discount;

import common.Util;

public class DiscountLimit implements Serializable{

	private static final long serialVersionUID = 618264702453147345L;
	private MoneyImpl money;
	private Receipt r;
	private Discount discount;

	public DiscountLimit( MoneyImpl money, Discount d, Receipt r ){
		this.money = money;
		this.discount = d;
		this.r = r;
	}

	public double amount( Discount d ){
		return amount(d.discountAmount());
	}

	public static double[] getLimits( MoneyImpl money, Set<Discount> discountSet, Discount stopAt ){
		// One slot per unit of the money, each holding the value still open to discounting on that
		// unit.
		double[] limits = new double[money.count()];
		for( int i = 0; i < money.count(); i++ ){
			limits[i] = money.singleAmount();
		}
		// Get a sorted list, where the highest discounts are first
		List<Discount> discounts = new ArrayList<>(discountSet);
		// Counted discounts come before lump-sum ones. Within the same kind, a higher per-unit
		// amount comes first, so large per-unit discounts take the units before smaller ones.
		Collections.sort(discounts, new Comparator<Discount>() {
			@Override
			public int compare(Discount o1, Discount o2) {
				// If o1 has zero and o2 doesn't have zero, o1 shall be sorted later
				if( o1.discountAmount().count() == 0 && o2.discountAmount().count() != 0 ){
					return 1;
				} else if( o1.discountAmount().count() != 0 && o2.discountAmount().count() == 0 ){
					return -1;
				} else {
					// else sort in descending order of discountAmount
					return (int) Math.signum( o2.discountAmount().singleAmount() - o1.discountAmount().singleAmount() );
				}
			}
		});
		for( Discount d: discounts ){
			// Stops before the given discount, so only discounts ranked ahead of it reduce the
			// limits; with a null stopAt all discounts are applied.
			if( Util.equals( d, stopAt ) ){
				break;
			} else if( d.discountAmount().count() > 0 ){
				Set<Integer> used = new HashSet<>();
				// A counted discount hits up to count distinct units, each time the unit with the
				// most left, and never lowers a unit below zero.
				for( int i = 0; i < d.discountAmount().count(); i++ ){
					int maxIndex = maxIndex( limits, used );
					if( maxIndex == -1 ){
						break;
					}
					else {
						limits[maxIndex] = Math.max( 0, limits[maxIndex] - d.discountAmount().singleAmount() );
						used.add( maxIndex );
					}
				}
			} else {
				// A lump-sum discount fills units in index order until used up. Example: 3 units
				// of 100 after a count-2 discount of 30 are [70,70,100]; a lump of 150 then leaves
				// [0,0,90].
				double amount = d.discountAmount().sum();
				for( int i = 0; i < limits.length; i++ ){
					double diff = Math.min( amount, limits[i] );
					amount -= diff;
					limits[i] -= diff;
				}
			}
		}
		return limits;
	}

	/**
	 * Returns the lowest index holding the largest positive value not yet used, or -1 when every
	 * slot is used or at zero.
	 */
	private static int maxIndex( double[] values, Set<Integer> used ){
		int maxIndex = -1;
		double maxValue = 0;
		for( int j = 0; j < values.length; j++ ){
			if( values[j] > maxValue && !used.contains( j ) ){
				maxIndex = j;
				maxValue = values[j];
			}
		}
		return maxIndex;
	}

	/**
	 * Counts how many units this counted discount can still reach, up to its count; a lump-sum
	 * discount always reports 1.
	 */
	public int limitedCount(){
		DiscountAmount amount = discount.discountAmount();
		if( amount.count() > 0 ){
			int count = 0;
			Set<Integer> used = new HashSet<>();
			double limits[] = getLimits( money, r.getDiscounts(money), discount );
			for( int i = 0; i < amount.count(); i++ ){
				int maxIndex = maxIndex( limits, used );
				if( maxIndex == -1 ){
					break;
				} else {
					used.add( maxIndex );
					count++;
				}
			}
			return count;
		} else {
			return 1;
		}
	}

	/**
	 * Limits are always computed up to the constructor's discount, even when the argument belongs
	 * to another discount. Example: 3 units of 100 with nothing ranked ahead and a count-2
	 * discount of 30 gives -60.
	 */
	public double amount( DiscountAmount amount ){
		double[] limits = getLimits( money, r.getDiscounts(money), discount );
		double totalAmount = 0;
		if( amount.count() > 0 ){
			Set<Integer> used = new HashSet<>();
			for( int i = 0; i < amount.count(); i++ ){
				int maxIndex = maxIndex( limits, used );
				if( maxIndex == -1 ){
					break;
				} else {
					totalAmount += Math.min( amount.singleAmount(), limits[maxIndex] );
					used.add( maxIndex );
				}
			}
		} else {
			double _amount = amount.sum();
			for( int i = 0; i < limits.length; i++ ){
				double diff = Math.min( _amount, limits[i] );
				_amount -= diff;
				limits[i] -= diff;
				totalAmount += diff;
			}
		}
		return -totalAmount;
	}

	public VAT vatAmount( Discount d ){
		return vatAmount( d.discountAmount() );
	}

	public VAT vatAmount( DiscountAmount amount ){
		// The VAT limit is the money's VAT reduced by what earlier discounts already took: the gap
		// between each unit's single amount and its remaining limit, summed over all units.
		double[] limits = getLimits( money, r.getDiscounts(money), discount );
		double sumDiscounted = 0;
		for( double limit: limits ){
			sumDiscounted += money.singleAmount() - limit;
		}
		VAT vatLimit =  money.getVatAmount();
		vatLimit.addLimitedAmount( money.getVatPercentage(), -sumDiscounted );
		VAT totalVat = new VAT();
		double _amount;
		// Distributes VAT exactly as amount() distributes money, at the money's VAT percentage,
		// before capping the total by the reduced limit and flipping its sign.
		if( amount.count() > 0 ){
			Set<Integer> used = new HashSet<>();
			for( int i = 0; i < amount.count(); i++ ){
				int maxIndex = maxIndex( limits, used );
				if( maxIndex == -1 ){
					break;
				} else {
					_amount = Math.min( amount.singleAmount(), limits[maxIndex] );
					totalVat.addAmount( money.getVatPercentage(), _amount );
					used.add( maxIndex );
				}
			}
		} else {
			_amount = amount.sum();
			for( int i = 0; i < limits.length; i++ ){
				double diff = Math.min( _amount, limits[i] );
				_amount -= diff;
				limits[i] -= diff;
				totalVat.addAmount( money.getVatPercentage(), diff );
			}
		}
		totalVat.limit( vatLimit );
		return totalVat.invert();
	}
}
