/*
 * Builds PostgreSQL DDL text from the schema model and executes nothing itself. For each table it
 * can make a creation function, a view joining the table with its parent tables, and a delete
 * trigger that removes the matching public.entities row. getTables follows each table's entity
 * function call up to its parent table until it reaches entities. That gives the chain that the
 * views join.
 */
package db.construction;

import db.construction.schemas.Schema;
import db.construction.table.Column;
import db.construction.table.Function;
import db.construction.table.Parameter;
import db.construction.table.SchemaManager;
import db.construction.table.Table;

import java.util.ArrayList;
import java.util.List;

public class ProcedureGenerator {

	private String fullname(Table t) {
		return t.schema.schema + "." + t.name;
	}
	
	/**
	 * Returns the table, then its parents in order, leaving out entities. For entities itself the
	 * list is empty. For example, a table C whose entity function calls B's, which calls
	 * entities', gives [C, B].
	 */
	private List<Table> getTables(Table t, SchemaManager mgr) {
		List<Table> tables = new ArrayList<Table>();
		
		if (t.name.equals("entities"))
			return tables;
		
		tables.add(t);

		Function f = t.getEntityFunction(mgr).call;
		
		if (f != null)
			tables.addAll(getTables(f.t, mgr));

		return tables;
	}
	
	/**
	 * The generated function takes sessionId, class and one argument per parameter. It gets its id
	 * from the parent's create call, then inserts the id and the parameters through a dynamically
	 * built EXECUTE string.
	 */
	public String generate(Function f, Schema schema) {
		if (f == null)
			return null;
		if ("entities".equals(f.t.name))
			return generateEntities(f);
		
		Table parentTable = f.call.t;
		// Only direct children of entities store the class column.
		boolean shouldHaveClass = parentTable.name.equals("entities");

		String fullName = fullname(f.t);
		
		String s = "CREATE OR REPLACE FUNCTION " + fullName + "Create( sessionId integer, class integer";
		for(Parameter p : f.getParams()) {
			s += ", " + p.getName() + " " + p.getType();
		}
		s +=" ) RETURNS integer AS $$ \n ";
		
		s += " DECLARE\n\tid INTEGER;\n BEGIN \n \tSELECT INTO id " + f.call.printCall() +"; \n";

		String columns = "id";
		if (shouldHaveClass)
			columns += ",class";
		for(Parameter p : f.parameters)
			columns+=","+p.getName();
		
		// Each piece closes the EXECUTE literal, appends a value with ||, and reopens the literal
		// before the comma of the next column.
		String values = "'||id||";
		if (shouldHaveClass)
			values +="', '||class||";
		values +=" \n";
		for(Parameter p : f.parameters){
			String paramString = p.getName();
			if (p.allowsNull()) {
				// In PostgreSQL, text || NULL is NULL and quote_literal(NULL) is NULL. The
				// COALESCE turns a NULL argument into the word null instead of nulling the whole
				// statement.
				paramString = "COALESCE(quote_literal(" + paramString + "), 'null')";
			}
			if ((p.getType().equalsIgnoreCase("VARCHAR(100)"))||(p.getType().equalsIgnoreCase("TEXT"))){
				if(!p.allowsNull()) {
					// Non-null text is quoted, with each embedded quote doubled: O'Neil is
					// inserted as 'O''Neil'.
					values +="\t\t', '''|| replace(" + paramString  + ", '''', '''''') ||''''||\n";
					continue;
				}
			}
			values +="\t\t', '||"+paramString+"||\n";
		}
		
		s += "\tEXECUTE ' INSERT INTO " + f.t.schema.schema + "." + f.t.name + " (" + columns + ") VALUES (" + values + "\t' )';\n";

		s += "\tRETURN id;\n";
		s += "END;\n $$ LANGUAGE plpgsql;";

		return s;
	}
	
	public String generateEntities(Function f) {
		// entities has no parent: it inserts only class and reads the new id from currval of
		// entitySeq.
		return "CREATE OR REPLACE FUNCTION public.entitiesCreate( sessionId integer, class integer ) RETURNS integer AS $$  DECLARE  id INTEGER;  BEGIN  EXECUTE ' INSERT INTO public.entities (class) VALUES (' || class || ') ';  SELECT INTO id currval('entitySeq');  RETURN id;  END;  $$ LANGUAGE plpgsql;";
	}
	
	public String createView(Table table) {
		String s = "CREATE VIEW " + table.schema.schema + ".entityView_" + table.name + " AS ";
		
		/* table names of the table and its parent tables */
		String tables = "";
		for(Table t : getTables(table, table.schema.mgr)) {
			if (!tables.isEmpty())
				tables += ", ";
			tables += fullname(t);
		}
		
		/* The entities table has no parent tables and is selected on its own */
		if (table.name.equals("entities"))
			tables = "entities";
		
		/* columns */
		String columns = table.name + ".id";
		for(Column c : table.getColumns(table.schema.mgr)) {
			String colname = c.getName();
			
			columns += ", " + colname;
		}
		
		s += "SELECT " + columns + " FROM " + tables;
		// WHERE 1=1 lets every join condition be appended with AND.
		s += " WHERE 1=1";
		
		List<Table> tableList = getTables(table, table.schema.mgr);
		// Joins each consecutive pair on id, so [C, B] adds AND s.C.id = s.B.id.
		for(int i = 0; i < tableList.size(); i++) {
			if (i > 0) {
				Table t = tableList.get(i);
				Table prev = tableList.get(i - 1);
				
				s += " AND " + fullname(prev) + ".id = " + fullname(t) + ".id";
			}
		}
		
		return s;
	}
	
	public String createTriggerFunc(Table t) {
		String s = "CREATE OR REPLACE FUNCTION " + fullname(t) + "_entityDelete() RETURNS trigger AS $$\n";
		
		s += "BEGIN\n";
		// OLD.id is the id of the row deleted from the table that owns the trigger.
		s += "    DELETE FROM public.entities WHERE id = OLD.id;\n";
		s += "    RETURN OLD;\n";
		s += "END;\n";
		s += "$$ LANGUAGE plpgsql;";
		return s;
	}
	
	public String createTrigger(Table t) {
		// Fires once per deleted row, after the delete.
		String s = "CREATE TRIGGER " + t.name + "EntityDelete AFTER DELETE ON " + fullname(t) + " FOR EACH ROW EXECUTE PROCEDURE " + fullname(t) + "_entityDelete();";
		return s;
	}
	
}
