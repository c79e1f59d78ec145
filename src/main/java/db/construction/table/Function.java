/*
 * Models a generated create routine for a table, linked through call to its parent's routine.
 * getParams flattens that chain, so a child routine takes its own parameters followed by every
 * ancestor's.
 */
package db.construction.table;

import java.util.ArrayList;
import java.util.List;

public class Function {
	public List<Parameter> parameters = new ArrayList<>();
	public String name;
	public Table t;
	public Function call;
	
	public Function(String name, Table t) {
		this.t = t;
		this.name = name;
	}

	@Override
	public String toString() {
		// Example: own parameter a and a parent routine with b gives name(sessionId, class, a, b).
		// sessionId and class always lead.
		String params = "sessionId, class";
		for(Parameter p: getParams()) {
			params += ", " + p.getName();
		}
		return name + "(" + params + ")";
	}

	public List<Parameter> getParams() {
		List<Parameter> ps = new ArrayList<>();
		ps.addAll(parameters);
		if (call != null) ps.addAll(call.getParams());
		return ps;
	}

	public String printCall() {
		String params = "sessionId,class";
		for(Parameter p: getParams()) {
			params += ", " + p.getName();
		}
		// Qualifies the name with the owning table's schema so the routine can be called from SQL.
		return t.schema.schema + "." + name + "(" + params + ")";
	}
}
