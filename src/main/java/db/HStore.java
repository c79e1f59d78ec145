package db;

import java.util.HashMap;
import java.util.Map;

import org.postgresql.util.HStoreConverter;

/**
 * A PostgreSQL hstore value as read from a result column, e.g. "a"=>"1", "b"=>NULL.
 */
public class HStore {

	private String value;

	public HStore(String value) {
		this.value = value;
	}

	public Map<String, String> asMap() {
		if (value == null)
			return new HashMap<String, String>();
		return HStoreConverter.fromString(value);
	}
}
