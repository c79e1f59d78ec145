/*
 * Chooses how many bookings to make of each lodging alternative so their capacity covers a number
 * of persons at the lowest total price, and then with the fewest bookings at that price.
 * computeProposal models the choice as constraint variables in one store and searches twice, first
 * minimising price and then minimising the booking count with the price fixed. The result is
 * packed into a Proposal.
 */
package algorithm.lodging;

import algorithm.jacop.constraints.Sum;
import algorithm.jacop.constraints.XeqC;
import algorithm.jacop.constraints.XmulCeqZ;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.search.DepthFirstSearch;
import algorithm.jacop.search.IndomainMin;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SmallestDomain;

import common.CountMap;

import java.util.ArrayList;
import java.util.List;

public class LodgingConstraintSolver {

    /**
     * One bookable option, with at most available bookings, each housing countPerBooking persons
     * and costing pricePerBooking.
     */
    public static class Alternative {
        String name;
        String id;
        int available;
        int countPerBooking;
        int pricePerBooking;

        public Alternative(String name, String id, int available, int countPerBooking, int pricePerBooking) {
            this.name = name;
            this.id = id;
            this.available = available;
            this.countPerBooking = countPerBooking;
            this.pricePerBooking = pricePerBooking;
        }
    }

    /**
     * totalCount holds the summed capacity, which can exceed the requested persons; counts maps
     * each alternative id to its number of bookings.
     */
    public static class Proposal {
        public final int totalPrice;
        public final int totalCount;
        public final CountMap<String> counts;
        public Proposal(int totalPrice, int totalCount, CountMap<String> counts) {
            this.totalPrice = totalPrice;
            this.totalCount = totalCount;
            this.counts = counts;
        }

        @Override
        public String toString() {
            return "Total Price: " + totalPrice + "\nTotal Count: " + totalCount + "\n" + counts;
        }
    }

    /**
     * Returns null when no assignment reaches persons, for example when the sum of available times
     * countPerBooking is below persons.
     */
    public static Proposal computeProposal(int persons, List<Alternative> alternatives) {
        Store store = new Store();
        List<Variable> counts = new ArrayList<>();
        for (Alternative a : alternatives) {
            Variable count = new Variable(store, 0, a.available);
            counts.add(count);
        }
        Variable price = new Variable(store, 0, Integer.MAX_VALUE/10);
        // The lower bound persons on the capacity sum is the covering requirement; every other
        // variable starts at 0.
        Variable total = new Variable(store, persons, Integer.MAX_VALUE/10);
        Variable totalCount = new Variable(store, 0, Integer.MAX_VALUE/10);
        List<Variable> prices = new ArrayList<>();
        List<Variable> totals = new ArrayList<>();
        // For alternative i, aprice = count*pricePerBooking and atotal = count*countPerBooking;
        // these are summed below into price and total.
        for (int i = 0; i < alternatives.size(); i++) {
            Variable aprice = new Variable(store, 0, Integer.MAX_VALUE/10);
            store.impose(new XmulCeqZ(counts.get(i), alternatives.get(i).pricePerBooking, aprice));
            prices.add(aprice);
            Variable atotal = new Variable(store, 0, Integer.MAX_VALUE/10);
            store.impose(new XmulCeqZ(counts.get(i), alternatives.get(i).countPerBooking, atotal));
            totals.add(atotal);
        }
        store.impose(new Sum(prices, price));
        store.impose(new Sum(totals, total));
        store.impose(new Sum(counts, totalCount));

        // Find the cheapest price first, then the fewest bookings at that price
        SimpleSelect ss = new SimpleSelect(counts.toArray(new Variable[0]),
                new SmallestDomain(), new IndomainMin());
        DepthFirstSearch dfs = new DepthFirstSearch();
        // The first search runs at level 1 so its domain changes can be dropped with
        // removeLevel(1), and price is then fixed at level 0 to the best cost found.
        store.setLevel(1);
        dfs.labeling(store, ss, price);
        if (dfs.getSolutionListener().solutionsNo() > 0) {
            store.removeLevel(1);
            store.setLevel(0);
            store.impose(new XeqC(price, dfs.getCostValue()));
        } else {
            return null;
        }
        // This search keeps that price and minimises the number of bookings; assignSolution writes
        // the best labeling back, so each count's min() is its chosen value.
        dfs.labeling(store, ss, totalCount);
        dfs.assignSolution();
        CountMap<String> countmap = new CountMap<>();
        for (int i = 0; i < alternatives.size(); i++) {
            countmap.put(alternatives.get(i).id, counts.get(i).min());
        }
        return new Proposal(price.min(), total.min(), countmap);
    }

    public static void main(String[] args) {
        List<Alternative> alternatives = new ArrayList<>();
        Alternative a = new Alternative("test2", "test2", 10, 6000, 6);
        alternatives.add(a);
        a = new Alternative("test3", "test3", 10, 3000, 3);
        alternatives.add(a);

        // With persons 1, one test3 booking (capacity 3000, price 3) already covers the need, so
        // the proposal is price 3 with one test3 booking.
        Proposal p = computeProposal(1, alternatives);
        System.err.println(p);
    }

}
