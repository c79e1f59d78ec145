/*
 * Tracks, per integer value, a weight spread over the domains of a set of variables, plus a ground
 * weight for values that variables are fixed to. The inner constraint is imposed on a store and
 * queued on variable changes. Each change after level 0 pushes a WeightChange that shifts weight
 * from pruned values to the remaining ones. Removing a level pops and undoes those changes in
 * reverse order. For variables in the floating map, ground weight is held per threshold and only
 * moved into the ground total once that total crosses the threshold.
 */
package algorithm.jacop.constraints;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 
 * Increases/decreases weights based on the current/removed domain of each var
 *
 */
public class DomainWeightDistribution {
	
	/**
	 * Records one pruning step of one variable so it can be reverted exactly; dwr and dwc are kept
	 * so undo applies their negatives.
	 */
	private class WeightChange {
		private int level;
		private Domain current;
		private Domain removed;
		private double dwr,dwc, weight;
		private Variable v;
		
		public WeightChange(int level, Variable v, double weight) {
			
			this.weight = weight;
			this.v = v;
			
			current = Domain.of(v.domain);
			// removed holds the values pruned at this level, captured now so undo later touches
			// the same set.
			removed = Domain.of(v.domain.recentDomainPruning(level));
			this.level = level;
			
			int cs = current.getSize();
			int rs = removed.getSize();
			
			// Example: weight 6, two remaining values and one removed, each previously holding 2.
			// dwr = -2 on all three, and dwc = +3 on the remaining two. The remaining values end
			// at 3 and the removed one at 0, so the total stays 6.
			dwr = -weight/(cs+rs);
			dwc = weight/cs;
			
			ValueEnumeration ve;
			int value;
			for (ve = current.valueEnumeration(); ve.hasMoreElements();) {
				value = ve.nextElement();
				updateWeight(value, dwc);
				updateWeight(value,dwr);
			}
			for (ve = removed.valueEnumeration(); ve.hasMoreElements();) 
				updateWeight(ve.nextElement(),dwr);			
			
			// Once the variable is fixed, its full weight counts toward that value's ground total.
			if (current.singleton()) {
				updateGround(v,current.min(),weight,false);
			}
		}
		
		/**
		 * Undo must run in reverse order of construction, which removeLevel ensures by popping the
		 * shared stack.
		 */
		public void undo() {
			ValueEnumeration ve;
			int value;
			for (ve = current.valueEnumeration(); ve.hasMoreElements();) {
				value = ve.nextElement();
				updateWeight(value, -dwc);
				updateWeight(value, -dwr);
			}
			for (ve = removed.valueEnumeration(); ve.hasMoreElements();) {
				updateWeight(ve.nextElement(),-dwr);
			}
			if (current.singleton()) {
				updateGround(v,current.min(),-weight,false);
			}
		}
		
		public int getLevel() {return level;}
		
	}
	
	/**
	 * Consistency never prunes anything. The constraint only reacts to variable events through
	 * queueVariable and to backtracking through removeLevel.
	 */
	private class ConstraintImpl extends Constraint {
		private List<Variable> variables;
		private Store store;
		private Map<Variable,Double> weights = new HashMap<Variable,Double>();
		
		public ConstraintImpl(List<Variable> variables, List<Integer> weights) {
			this.variables = variables;
			for (int i=0; i<variables.size(); i++) {
				Variable v = variables.get(i);
				this.weights.put(v,weights.get(i).doubleValue());
				// Queuing at level 0 seeds each value of v's initial domain with an equal share of
				// v's weight, without a stack entry.
				queueVariable(0, v);
			}
		}
		
		/**
		 * Ignores stored weights and sums 1/size over every variable whose current domain holds
		 * value.
		 */
		public float slowWeight(int value) {
			float w = 0;
			for (Variable v : variables) {
				if (v.domain.contains(value)) w+=(1.0f/v.domain.getSize());
			}
			return w;
		}
		
		
		@Override
		public ArrayList<Variable> arguments() {
			return new ArrayList<Variable>(variables);
		}

		@Override
		public void consistency(Store store) {}

		@Override
		public int getConsistencyPruningEvent(Variable var) {
			return 2;
		}

		@Override
		public String id() {
			return "wc";
		}

		@Override
		public void impose(Store store) {
			this.store = store;
			for (Variable v : variables) 
				v.putModelConstraint(this, getConsistencyPruningEvent(v));
			store.countConstraint();
			// Registering as a listener lets removeLevel undo weight changes when the search
			// leaves a level.
			store.registerRemoveLevelListener(this);
		}

		@Override
		public void increaseWeight() {}
		
		@Override
		public void queueVariable(int level, Variable v) {
			// Events for variables outside the list are ignored.
			if (!variables.contains(v)) return;
			if (level == 0) {
				ValueEnumeration ve = v.domain.valueEnumeration();
				double weight = weights.get(v)/v.domain.getSize();
				while (ve.hasMoreElements()) {
					updateWeight(ve.nextElement(),weight);
				}
				if (v.domain.singleton()) {
					updateGround(v,v.domain.min(),weights.get(v),true);
				}
			}
			else {
				// Changes after level 0 go through WeightChange so they can be undone.
				changes.push(new WeightChange(level,v,weights.get(v)));
			}
		}

		@Override
		public void removeConstraint() {
			for (Variable v : variables) v.removeConstraint(this);
			store.deRegisterRemoveLevelListener(this);
		}

		@Override
		public void removeLevel(int level) {
			// Changes are pushed in level order, so all entries for the removed level sit on top
			// of the stack.
			while (!changes.isEmpty() && changes.peek().getLevel()==level) 
				changes.pop().undo();
		}

		@Override
		public boolean satisfied() {
			return false;
		}

		@Override
		public String toString() {
			return "wc";
		}

		@Override
		public short type() {
			return 0;
		}
		
	}
	
	/**
	 * Maps each value to its current spread weight.
	 */
	private Map<Integer,Double> weights = new HashMap<Integer,Double>();
	/**
	 * Maps each value to the summed weight of variables fixed to it, floored at 0 when updated.
	 */
	private Map<Integer,Double> ground = new HashMap<Integer,Double>();
	/**
	 * Per value, maps a threshold level to the ground amount held back until ground reaches that
	 * threshold.
	 */
	private Map<Integer, Map<Integer,Double>> floatingGround = new HashMap<Integer,Map<Integer,Double>>();
	private Stack<WeightChange> changes = new Stack<WeightChange>();
	/**
	 * Variables whose ground weight floats, each with its threshold level.
	 */
	private Map<Variable,Integer> floatingGroundVariables = new HashMap<Variable,Integer>();
	private ConstraintImpl constraint;
	
	public DomainWeightDistribution(List<Variable> variables, List<Integer> weights, Map<Variable,Integer> floatingGround) {
		this.floatingGroundVariables = floatingGround;
		constraint = new ConstraintImpl(variables,weights);
	}
	
	public Constraint getConstraint() {return constraint;}
	
	private float sum() {
		float sum = 0;
		for (double f : weights.values()) sum+=f;
		return sum;
	}
	
	/**
	 * For a floating variable, the amount is only stored under its threshold and ground stays
	 * unchanged (old equals new). Otherwise ground is changed directly. Either way,
	 * updateFloatingGround then checks for crossed thresholds.
	 */
	private void updateGround(Variable v, int value, double amount, boolean justAdded) {
		double oldWeight = 0;
		double newWeight = 0;
		if (floatingGroundVariables.containsKey(v)) {
			int floatingLevel = floatingGroundVariables.get(v);
			if (!floatingGround.containsKey(value)) {
				Map<Integer,Double> map = new HashMap<Integer,Double>();
				map.put(floatingLevel, amount);
				floatingGround.put(value, map);
			}
			else {
				Map<Integer,Double> map = floatingGround.get(value);
				if (!map.containsKey(floatingLevel)) map.put(floatingLevel,amount);
				else {
					double updatedWeight = map.get(floatingLevel)+amount;
					map.put(floatingLevel, Math.max(0, updatedWeight));
				}
			}
			if (!ground.containsKey(value)) {
				newWeight = oldWeight = 0;
			}
			else {
				newWeight = ground.get(value);
				oldWeight = newWeight;
			}
		}
		else {
			if (!ground.containsKey(value)) {
				ground.put(value,amount);
				newWeight = amount;
			}
			else {
				oldWeight = ground.get(value);
				newWeight = ground.get(value)+amount;
				ground.put(value,Math.max(0, newWeight));
			}
		}

		updateFloatingGround(value,newWeight,oldWeight, justAdded);
	}
	
	/**
	 * When ground rises from oldWeight to newWeight past a threshold, or sits on it right after
	 * seeding, that threshold's amount is added. When ground falls below a threshold it had
	 * reached, the amount is taken out. Each change recurses, since the new total may cross
	 * further thresholds. Example: thresholds {5: 2} and ground rising from 3 to 6, so 5 lies in
	 * (3,6] and ground becomes 8.
	 */
	private void updateFloatingGround(int value, double newWeight, double oldWeight, boolean justAdded) {
		if (floatingGround.containsKey(value)) {
			Map<Integer,Double> map = floatingGround.get(value);
			for (int level : map.keySet()) {
				double floatingAmount = map.get(level);
				if ((level <= newWeight) && ((level > oldWeight) || ((level == oldWeight) && justAdded))) {
					if (!ground.containsKey(value)) {
						ground.put(value, floatingAmount);
						updateFloatingGround(value,floatingAmount,0,false);
					}
					else {
						oldWeight = ground.get(value);
						newWeight = ground.get(value)+floatingAmount;
						ground.put(value,Math.max(0, newWeight));
						updateFloatingGround(value,newWeight,oldWeight, false);
						break;
					}
				}
				else if ((level > newWeight-floatingAmount || (level == 0 && newWeight-floatingAmount == 0)) && level < oldWeight) {
					oldWeight = level;
					newWeight = ground.get(value)-floatingAmount;
					ground.put(value,Math.max(0, newWeight));
					updateFloatingGround(value,newWeight,oldWeight, false);
					break;
				}
			}
		}
	}
	
	private HashMap<Integer,Double> sums = new HashMap<Integer,Double>();
	/**
	 * sums receives the same increments as weights and is only exposed as text by size().
	 */
	private void updateWeight(int value, double amount) {
		if (!sums.containsKey(value)) sums.put(value,amount);
		else sums.put(value,sums.get(value)+amount);
		if (!weights.containsKey(value)) {
			weights.put(value, amount);
		}
		else {
			double newWeight = weights.get(value)+amount;
			weights.put(value, newWeight);
		}
	}
	
	public float weight(int v) {
		if (weights.containsKey(v)) return weights.get(v).floatValue();
		else return 0;
	}
	
	public float ground(int v) {
		if (ground.containsKey(v)) return (float)((double)ground.get(v));
		else return 0;
	}
	
	@Override
	public String toString() {
		String s = "";
		for (int i=0; i<Collections.max(weights.keySet()); i++) 
			s+=i+":"+ground.get(i)+"-"+weights.get(i)+", ";
		return s;
	}
	
	/**
	 * Collects all values tied for the largest ground. While no value above 0 has been seen,
	 * values with ground 0 are collected too.
	 */
	public Set<Integer> maxGroundValues() {
		float max = 0;
		Set<Integer> set = new HashSet<Integer>();
		for (int value : ground.keySet()) {
			float g = (float)((double)ground.get(value));
			if (g>max) {max=g; set.clear(); set.add(value);}
			else if (g==max) set.add(value);
		}
		return set;
	}
	
	/**
	 * Hands out a shallow copy of the ground map, so callers cannot change the live map.
	 */
	public Map<Integer,Double> getWeights() {return (Map<Integer,Double>)((HashMap<Integer,Double>)ground).clone();}
	
	public String size() {return sums.toString();}
}
