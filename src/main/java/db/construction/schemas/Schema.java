/*
 * Base class for schema definitions that rebuilds one PostgreSQL schema from Java descriptions of
 * its tables. A subclass's create() calls newTable and fills each table's cols with parts made by
 * the static helpers here. run() then drops and recreates the schema in one transaction, calls the
 * custom() hook, and executes each table's rendered DDL in list order. addForeignKeys and
 * createRoutines are later passes over the same tables list, and mgr is handed to each table when
 * its entity function is looked up.
 */
package db.construction.schemas;

import common.log.Logga;

import db.DataSet;
import db.DatabaseException;
import db.Query;
import db.construction.DatabaseRebuilder;
import db.construction.ProcedureGenerator;
import db.construction.table.Column;
import db.construction.table.Custom;
import db.construction.table.ForeignKey;
import db.construction.table.Function;
import db.construction.table.Parameter;
import db.construction.table.PrimaryKey;
import db.construction.table.SchemaManager;
import db.construction.table.Table;
import db.construction.table.TablePart;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Schema {
    private static final Query doesSchemaExist = new Query(Schema.class, 0, "");
	
	/**
	 * A single shared part rendering id INTEGER PRIMARY KEY, reused by every table that lists it.
	 */
	static TablePart id = new Custom("id INTEGER PRIMARY KEY");

	protected static TablePart pK(String... cols) {
		return new PrimaryKey(cols);
	}

	/**
	 * Example: columns a and b give Arrays.toString "[a, b]", trimmed to "a, b", producing UNIQUE
	 * (a, b); no columns gives UNIQUE ().
	 */
	protected static TablePart unique(String... columns) {
		//turn list of strings into sql list by stripping the brackets of Arrays.toString
		String s = Arrays.toString(columns);
		s = s.substring(1, s.length() - 1);
		return new Custom("UNIQUE (" + s + ")");
	}

	protected TablePart fK(String column, String foreignTable, String foreignColumn) {
		return fK(column, foreignTable, foreignColumn, false);
	}
	/**
	 * A table name without a dot is prefixed with this schema's name, so fK("arenaId", "arenas",
	 * "id") in sched points at sched.arenas while "cm.matches" stays as given. The last ForeignKey
	 * argument is false here and true only in fKRestrict.
	 */
	protected TablePart fK(String column, String foreignTable, String foreignColumn, boolean setNull) {
		
		//allow overriding referenced schema
		if (!foreignTable.matches(".*\\..*")) {
			foreignTable = schema + "." + foreignTable;
		}
		return new ForeignKey(column, foreignTable, foreignColumn, setNull, false);
	}

	protected TablePart fKRestrict(String column, String foreignTable, String foreignColumn) {

		//allow overriding referenced schema
		if (!foreignTable.matches(".*\\..*")) {
			foreignTable = schema + "." + foreignTable;
		}
		return new ForeignKey(column, foreignTable, foreignColumn, false, true);
	}

	/**
	 * Skips the schema prefixing and uses the shorter ForeignKey constructor, always pointing at
	 * public.entities.id.
	 */
	protected ForeignKey eK(String column) {
		return new ForeignKey(column, "public.entities", "id");
	}
	
    /**
     * Non-null text columns default to the empty string literal, nullable ones to NULL.
     */
    protected static Column text(String column, boolean allowNull) {
    	String def;
    	if(allowNull){
    		def = "NULL";
    	}else{
    		def = "''";
    	}
    	return new Column(column, "TEXT", def, allowNull);
    }

	protected static Column text(String column) {
		return text(column, false);
	}

	/**
	 * Example: abc becomes 'abc', while 'abc' is kept as is; the column is never nullable.
	 */
	protected static Column text(String column, String def) {
		// Callers give the default both as a bare word and as a quoted literal.
		return new Column(column, "TEXT", def.startsWith("'") ? def : "'" + def + "'", false);
	}

	protected static Column integer(String column, boolean allowNull) {
		String def;
		if(allowNull){
			def = "NULL";
		}else{
			def = "0";
		}
		return new Column(column, "INTEGER", def, allowNull);
	}

    protected static Column integer(String column, int def) {
        return new Column(column, "INTEGER", def + "", false);
    }
	
	protected static Column intarray(String column, boolean allowNull) {
		String def;
		if(allowNull){
			def = "NULL";
		}else{
			// A PostgreSQL cast of an empty array literal, so non-null array columns start empty
			// rather than NULL.
			def = "array[]::integer[]";
		}
		return new Column(column, "INTEGER[]", def, allowNull);
	}
	
	protected static Column decimal(String column, boolean allowNull) {
		String def;
		if(allowNull){
			def = "NULL";
		}else{
			def = "0";
		}
		return new Column(column, "DOUBLE PRECISION", def, allowNull);
	}

	protected static Column bigint(String column, boolean allowNull) {
		String def;
		if(allowNull){
			def = "NULL";
		}else{
			def = "0";
		}
		return new Column(column, "BIGINT", def, allowNull);
	}

	/**
	 * Wraps a column as a Parameter part; Sched uses it for the editionId and subcupId columns of
	 * its entity tables.
	 */
	protected static TablePart param(Column c) {
		return new Parameter(c);
	}

	protected static Column integer(String column) {
		return integer(column, false);
	}
	
	protected static Column intarray(String column) {
		return intarray(column, false);
	}
	
	protected static Column decimal(String column) {
		return decimal(column, false);
	}

	protected static Column bigint(String column) {
		return bigint(column, false);
	}

	//defaults to the current time in milliseconds
	protected static Column bigintTime(String column) {
		return new Column(column, "BIGINT", "EXTRACT(EPOCH FROM NOW())*1000", false);
	}

	/**
	 * The offset is appended to the expression, so 60000 yields EXTRACT(EPOCH FROM NOW())*1000 +
	 * 60000, one minute after the moment the default is evaluated.
	 */
	protected static Column bigintTime(String column, long offsetMs) {
		return new Column(column, "BIGINT", "EXTRACT(EPOCH FROM NOW())*1000 + " + offsetMs, false);
	}

	//defaults to false if not present
	protected static Column bool(String column) {
		return new Column(column, "smallint", "0", false);
	}

	protected static Column bool(String column, boolean allowNull) {
	    return  bool(column, allowNull, false);
    }

    protected static Column bool(String column, boolean allowNull, boolean def) {
        return  new Column(column, "smallint", def ? "1" : "0", allowNull);
    }

	protected static Column longText(String column) {
		return new Column(column, "text", "''", false);
	}

	/**
	 * The default stays the empty string even when NULL is allowed, unlike text(column, true),
	 * which defaults to NULL.
	 */
	protected static Column longText(String column, boolean allowNull) {
		return new Column(column, "text", "''", allowNull);
	}

	//Allow for complete customization of the column def
	protected static TablePart custom(String column, String type) {
		// Joins the two strings with a space; Res passes a whole CHECK clause as column and an
		// empty type.
		return new Custom(column + " " + type);
	}
	
	protected static Column custom(String column, String type, String defaultExpression, boolean allowNull) {
		return new Column(column, type, defaultExpression, allowNull);
	}

	public List<Table> tables = new ArrayList<>();
	public String schema;
	public SchemaManager mgr;

	public Schema(String schemaName, SchemaManager mgr) {
		this.schema = schemaName;
		this.mgr = mgr;
	}

	/**
	 * Linear search in creation order; returns the first match, or null when no table has that
	 * name.
	 */
	public Table getTable(String name) {
		for (Table t : tables) {
			if (t.name.equals(name)) return t;
		}
		return null;
	}

	/**
	 * Tables are kept in call order, which is the order run() creates them and createRoutines
	 * processes them; the caller fills cols on the returned table.
	 */
	protected final Table newTable(String name) {
		Table t = new Table(name, this);
		tables.add(t);
		return t;
	}

	abstract void create();

	public void run() throws DatabaseException, SQLException {
		create();

		DatabaseRebuilder.me().execQuery("BEGIN");
		// Defers every deferrable constraint until the COMMIT below, within the transaction opened
		// by BEGIN.
		DatabaseRebuilder.me().execQuery("SET CONSTRAINTS ALL DEFERRED;");
		String querySchemaExists = "select * FROM information_schema.schemata " +
				"WHERE schema_name = '" + schema + "'";
		DataSet ds = DatabaseRebuilder.me().runQuery(querySchemaExists);
		// The lookup only decides whether to log; the DROP below runs either way and does nothing
		// when the schema is absent.
		if (ds.next()) {
			Logga.Debug("Rebuild", "Dropping schema " + schema);
		}
		DatabaseRebuilder.me().execQuery("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
		try {
			// The new schema is owned by the user of the rebuild connection, read from JDBC
			// metadata; a failure there is printed and rethrown unchecked.
			DatabaseRebuilder.me().execQuery("CREATE SCHEMA " + schema + " AUTHORIZATION " + DatabaseRebuilder.me().getConnection().getMetaData().getUserName());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// custom() runs after the schema exists but before any table, so objects it creates are
		// present when the first table is built.
		custom();
		
		for (Table t : tables) {
			String query = t.renderTable();
			System.out.println(query);
			DatabaseRebuilder.me().execQuery(query);
			if(t.isIndexable()){
			}
		}
		DatabaseRebuilder.me().execQuery("COMMIT");
	}
	
	protected void custom() throws DatabaseException, SQLException{}

	/**
	 * Runs apart from run(), so the caller can add foreign keys after the tables they reference,
	 * possibly in other schemas, have been created.
	 */
	public void addForeignKeys() throws SQLException {
		for (Table t : tables) {
			for (String query : t.renderForeignKeys()) {
				System.out.println(query);
				DatabaseRebuilder.me().execQuery(query);
			}
		}
	}

	/**
	 * Reads the file line by line into one string, with each line followed by a space; a missing
	 * or unreadable file is printed rather than thrown.
	 */
	public static void runFile(String filename) throws DatabaseException {
		String query = "";
		try {
			BufferedReader buf = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = buf.readLine()) != null) {
				query += line + " ";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createRoutines() throws DatabaseException, SQLException{
		for(Table t : tables){
			String sql;
			sql = new ProcedureGenerator().generate(t.getEntityFunction(mgr), this);
			// A null procedure skips the whole table, so it gets no view or trigger either.
			if(sql == null){
				continue;
			}
			DatabaseRebuilder.me().execQuery(sql);
			sql = new ProcedureGenerator().createView(t);
			System.out.println(sql);
			DatabaseRebuilder.me().execQuery(sql);
			// The entities table gets its procedure and view but no trigger function or trigger.
			if(!t.name.equals("entities")){
				sql = new ProcedureGenerator().createTriggerFunc(t);
				System.out.println(sql);
				DatabaseRebuilder.me().execQuery(sql);
				sql = new ProcedureGenerator().createTrigger(t);
				System.out.println(sql);
				DatabaseRebuilder.me().execQuery(sql);
			}
			Function entityFunction = t.getEntityFunction(mgr);
			if(entityFunction != null){
				System.out.println(t.schema.schema + "." + entityFunction.toString());
			}
		}
	}

}
