package common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import common.Util;

import db.Query;
import db.QueryParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QueryKeyTest {

	@Test
	@SuppressWarnings("unchecked")
	public void parametersThatCrossedTheWireFindTheSameCacheEntry() throws Exception {
		Query query = new Query(QueryKeyTest.class, 0, "SELECT * FROM users WHERE id = %d AND email = '%s'");
		List<QueryParameter> sent = new ArrayList<>(Arrays.asList(Util.toParameter(7), Util.toParameter("a@b.example")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(sent);
		List<QueryParameter> received = (List<QueryParameter>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(new QueryKey(query, sent), new QueryKey(query, received));
		assertEquals(new QueryKey(query, sent).hashCode(), new QueryKey(query, received).hashCode());
		assertNotEquals(new QueryKey(query, sent), new QueryKey(query, Arrays.asList(Util.toParameter(8), Util.toParameter("a@b.example"))));
	}
}
