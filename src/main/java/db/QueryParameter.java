package db;

import java.io.Serializable;
import java.util.Objects;

/**
 * One value of a query together with its SQL type. Sent with the query tasks and used in cache
 * keys, so it is serializable and equal by value.
 */
public class QueryParameter implements Serializable {

	private static final long serialVersionUID = -6342541750925407046L;

	/**
	 * The parameter types; toString gives the PostgreSQL type name used in PREPARE.
	 */
	public enum DataTypes {
		integer("integer"), text("text"), decimal("decimal"), bool("boolean"), bigint("bigint"), intarray("integer[]");

		private String sqlType;

		private DataTypes(String sqlType) {
			this.sqlType = sqlType;
		}

		@Override
		public String toString() {
			return sqlType;
		}
	}

	private DataTypes type;
	private Object value;

	public QueryParameter(DataTypes type, Object value) {
		this.type = type;
		this.value = value;
	}

	public DataTypes getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof QueryParameter))
			return false;
		QueryParameter p = (QueryParameter) other;
		return type == p.type && Objects.equals(value, p.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value);
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
