/*
 * Carries the context of a scheduling failure: the constraint and variable involved, an optional
 * day and size, and the constraints with high failure rates. The getters fall back to the
 * constraint's own day and size when none was given, and they map solver variables back to
 * matches. handleFailure turns this state into a fixed sequence of messages on a progress
 * listener.
 */
package algorithm.schedule;

import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.constraints.CupManagerConstraint;
import algorithm.jacop.constraints.CupManagerSchedulingConstraint;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.TimeVariable;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;

import java.util.Comparator;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.schedule.iface.Size;

public class FailedSchedulingException extends Exception {

    private static final long serialVersionUID = -6126174705931419772L;
    private Constraint constraint;
    private Variable variable;
    private EditionDay day;
    private Size size;

    public FailedSchedulingException(String message, Constraint constraint, Variable variable, EditionDay day, Size size) {
        super(message);
        this.constraint = constraint;
        this.variable = variable;
        this.day = day;
        this.size = size;
    }
    
    /**
     * Copies the given entries into the instance's own list. That list is created by its field
     * initializer, which runs before this body even though it is declared further down.
     */
    public FailedSchedulingException(String message, Constraint constraint, Variable variable, EditionDay day, Size size, java.util.List<CupManagerConstraint> constraints) {
        super(message);
        this.constraint = constraint;
        this.variable = variable;
        this.day = day;
        this.size = size;
        this.constraints.addAll(constraints);
    }
    
    public Match getMatch() {
        return toMatch(variable);
    }
    
    /**
     * Only location and time variables whose owner is a MatchVariables lead to a match; a null
     * variable or any other kind yields null.
     */
    private Match toMatch(Variable v) {
    	if (v == null) {
    		return null;
    	}
    	if (v instanceof LocationVariable) {
    		LocationVariable lv = (LocationVariable)v;
    		if (lv.variables instanceof MatchVariables) {
    			MatchVariables mv = (MatchVariables)lv.variables;
    			return mv.match;
    		}
    	}
    	if (v instanceof TimeVariable) {
    		TimeVariable tv = (TimeVariable)v;
    		if (tv.variables instanceof MatchVariables) {
    			MatchVariables mv = (MatchVariables)tv.variables;
    			return mv.match;
    		}
    	}
    	return null;
    }

    public Constraint getConstraint() {
    	return constraint;
    }
    
    public Variable getVariable() {
    	return variable;
    }
    
    /**
     * A day passed to the constructor wins; otherwise a scheduling constraint supplies its own,
     * else null is returned.
     */
    public EditionDay getDay() {
    	if (day == null) {
    		if (constraint != null && constraint instanceof CupManagerSchedulingConstraint) {
    			return ((CupManagerSchedulingConstraint)constraint).getEditionDay();
    		}
    	}
        return day;
    }
    
    public Size getSize() {
    	if (size == null) {
    		if (constraint != null && constraint instanceof CupManagerSchedulingConstraint) {
    			return ((CupManagerSchedulingConstraint)constraint).getSize();
    		}
    	}
        return size;
    }
    
    /**
     * Converts each argument of the failing constraint through toMatch; without a constraint the
     * result is a new empty list.
     */
    public java.util.List<Match> getMatches() {
    	if (constraint == null) {
    		return new java.util.ArrayList<Match>();
    	}
    	return Util.filterList(constraint.arguments(), new Util.Converter<Variable, Match>() {
			@Override
			public Match convert(Variable s) {
				return toMatch(s);
			}
    	});
    }
    
    private java.util.List<CupManagerConstraint> constraints = new java.util.ArrayList<CupManagerConstraint>();
    
    /**
     * Returns the stored list itself, so the sort in handleFailure also reorders what this
     * returns.
     */
    public java.util.List<CupManagerConstraint> getHighFailureRateConstraints() {
    	return constraints;
    }

    /**
     * Reports the details of this failure to the given listener.
     * @param pl
     */
    public void handleFailure(ProgressListener pl) {
    	// When a size is known, a message pair is sent that also names the day if one is known,
    	// followed by one that names only the size.
    	if (getSize() != null) {
    		if (getDay() != null) {
	    		pl.message("FAILED", ProgressListener.ProgressPriority.Message, getMessage(), Tuple.create(getSize(), getDay()));
	    		pl.message(T.T("Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga."), ProgressListener.ProgressPriority.Error, T.T("Dag som felet hittades: X", getDay().getName().format("<'weekday'> <'day'>/<'month'>")), null);
    		}
    		pl.message("FAILED", ProgressListener.ProgressPriority.Message, getMessage(), getSize());
    		pl.message(T.T("Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga."), ProgressListener.ProgressPriority.Error, T.T("Planstorlek: X", getSize().getName().get("name")), null);
    	}
    	if (getMatch() != null) {
    		pl.message(T.T("Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga."), ProgressListener.ProgressPriority.Error, T.T("Match: X", getMatch().getName().format(Context.getContext().getCup().getFormats().format("<*'matchActor_short' format='source(home)'*> - <*'matchActor_short' format='source(away)'*> <'category.shortName'> <*'division_short' format='source(division)'*>"))), null);
    	}
    	// A CupManagerConstraint reports its own failure details for the variable; any other
    	// constraint, including null, falls back to the exception message.
    	if (constraint instanceof CupManagerConstraint) {
    		((CupManagerConstraint) constraint).handleFailure(variable, pl);
    	} else {
    		pl.message(T.T("Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga."), ProgressListener.ProgressPriority.Error, getMessage(), null);
    	}
    	if (getConstraint() != null) {
    		java.util.List<Match> matches = getMatches();
    		// The involved matches are listed only when there are fewer than 20, so a large
    		// constraint does not flood the listener.
    		if (matches.size() < 20) {
    			for (Match m :matches) {
    				pl.message(T.T("Inblandade matcher"), ProgressListener.ProgressPriority.Error, m.getName().format(Context.getContext().getCup().getFormats().format("<*'matchActor_short' format='source(home)'*> - <*'matchActor_short' format='source(away)'*> <'category.shortName'> <*'division_short' format='source(division)'*>")), null);
    			}
    		}
    	}
    	if (!constraints.isEmpty()) {
    		// Sorts by failure rate, highest first (rates 7 and 3 give 3-7 = -4, so 7 comes
    		// first), and then reports at most the top five.
    		java.util.Collections.sort(constraints, new Comparator<CupManagerConstraint>() {
				@Override
				public int compare(CupManagerConstraint c1, CupManagerConstraint c2) {
					return c2.getFailureRate() - c1.getFailureRate();
				}
    		});
    		for (int i = 0; i < Math.min(constraints.size(), 5); i++) {
    			constraints.get(i).handleHighFailureRate(pl);
    		}
    	}
    	pl.message(T.T("Teknisk information (om du får hjälp av Cup Manager)"), ProgressListener.ProgressPriority.Information, "Constraint: " + getConstraint(), null);
    	pl.message(T.T("Teknisk information (om du får hjälp av Cup Manager)"), ProgressListener.ProgressPriority.Information, "Variable: " + getVariable(), null);
    	// The first stack frame is where this exception was created, which points to the failing
    	// scheduling step.
    	pl.message(T.T("Teknisk information (om du får hjälp av Cup Manager)"), ProgressListener.ProgressPriority.Information, "Stack-trace: " + getStackTrace()[0].toString(), null);
    }

}
