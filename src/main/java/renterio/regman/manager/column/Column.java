/*
 * Base class for table columns. A subclass supplies a title, a format string and the object shown
 * for a row. By default a column adds no sort part and no total, and the filter-taking overloads
 * call the plain ones and ignore their filters. The two nested classes keep running sums with a
 * prefix and a suffix for totals.
 */
package renterio.regman.manager.column;

import common.FieldObject;
import common.sort.ScalePart;

import java.util.List;

import renterio.filter.MultiFilter;

public abstract class Column<T> {
		
		/**
		 * plus returns a new instance and leaves this one unchanged, so the caller must keep the
		 * returned value.
		 */
		public static class SimpleIntegerColumnAggregate extends FieldObject {
			
			int sum;
			String suffix;
			String prefix;

			public SimpleIntegerColumnAggregate(String prefix, String suffix) {
				this.suffix = suffix;
				this.prefix = prefix;
			}
			
			public SimpleIntegerColumnAggregate plus(int value) {
				SimpleIntegerColumnAggregate a = new SimpleIntegerColumnAggregate(prefix, suffix);
				a.sum = sum+value;
				return a;
			}
			
			@Override
			public String toString() {
				// For example, prefix "", sum 5 and suffix " st" give "5 st".
				return prefix + sum + suffix;
			}
			
			/**
			 * A null aggregate starts from 0; null, then 3, then 4 give a sum of 7.
			 */
			public static SimpleIntegerColumnAggregate aggregate(SimpleIntegerColumnAggregate aggregate, int value, String prefix, String suffix) {
				if (aggregate == null)
					aggregate = new SimpleIntegerColumnAggregate(prefix, suffix);
				return aggregate.plus(value);
			}
		}

		public static class SimpleDoubleColumnAggregate extends FieldObject {
			
			double sum;
			String suffix;
			String prefix;

			public SimpleDoubleColumnAggregate(String prefix, String suffix) {
				this.suffix = suffix;
				this.prefix = prefix;
			}
			
			public SimpleDoubleColumnAggregate plus(double value) {
				SimpleDoubleColumnAggregate a = new SimpleDoubleColumnAggregate(prefix, suffix);
				a.sum = sum+value;
				return a;
			}
			
			@Override
			public String toString() {
				// Two decimals in the default locale, so 12.5 shows as "12.50", or with a comma
				// under a locale that uses one.
				return prefix + String.format("%.2f", sum) + suffix;
			}
			
			public static SimpleDoubleColumnAggregate aggregate(SimpleDoubleColumnAggregate aggregate, double value, String prefix, String suffix) {
				if (aggregate == null)
					aggregate = new SimpleDoubleColumnAggregate(prefix, suffix);
				return aggregate.plus(value);
			}
		}

		public abstract String getTitle();
		public abstract String getFormat();
		public abstract Object getObject(Object object);
		
		public ScalePart<T> getScalePart() {
			return null;
		}
		public ScalePart<T> getScalePart(boolean invertFilters, List<MultiFilter<?>> filters) {
			return getScalePart();
		}
		public Object getObject(Object object, boolean invertFilters, List<MultiFilter<?>> filters) {
			return getObject(object);
		}
		/**
		 * The default gives null, so a column that does not override this has no total.
		 */
		public T aggregate(Object object, T aggregate, boolean invertFilters, List<MultiFilter<?>> filters) {
			return null;
		}
	}
