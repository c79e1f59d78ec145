/*
 * Checks that a QueryKey stays equal after its parameters pass through Java serialization, and
 * that a CacheKeyCache entry is reloaded once a broader taint than its cache key is handled.
 */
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
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueryKeyTest {

	@Test
	@SuppressWarnings("unchecked")
	public void parametersThatCrossedTheWireFindTheSameCacheEntry() throws Exception {
		Query query = new Query(QueryKeyTest.class, 0, "SELECT * FROM users WHERE id = %d AND email = '%s'");
		List<QueryParameter> sent = new ArrayList<>(Arrays.asList(Util.toParameter(7), Util.toParameter("a@b.example")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes the list through ObjectOutputStream and reads it back, so received holds new
		// parameter objects with the same content as sent.
		new ObjectOutputStream(bytes).writeObject(sent);
		List<QueryParameter> received = (List<QueryParameter>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(new QueryKey(query, sent), new QueryKey(query, received));
		assertEquals(new QueryKey(query, sent).hashCode(), new QueryKey(query, received).hashCode());
		// Only the first parameter differs, 8 instead of 7, so the keys must not be equal.
		assertNotEquals(new QueryKey(query, sent), new QueryKey(query, Arrays.asList(Util.toParameter(8), Util.toParameter("a@b.example"))));
	}

	@Test
	public void aRefundOnAnOrderClearsThePostsCachedOrders() throws Exception {
		// A one-element array, because the anonymous loader can change the contents of a captured
		// variable but not the variable; it counts calls to load.
		final int[] loads = {0};
		CacheKeyCache<String, Integer> cache = new CacheKeyCache<String, Integer>("orders", new CacheKeyCacheLoader<String, Integer>() {
			@Override
			public List<CacheKey> getCacheKeys(String key) {
				return Arrays.asList(new CacheKey(1, Taints.order_postId, 5));
			}

			@Override
			public Integer load(String key) {
				return ++loads[0];
			}
		}, Util.duration(10, TimeUnit.MINUTES));
		assertEquals(1, (int) cache.get("byPost"));
		// The second get returns the cached 1 without calling load.
		assertEquals(1, (int) cache.get("byPost"));

		// OrderImpl.addRefund taints order
		cache.handle(new CacheKey(1, Taints.order));
		// Handling a key with only cup 1 and Taints.order drops the entry loaded under
		// order_postId 5, so load runs again and returns 2.
		assertEquals(2, (int) cache.get("byPost"));
	}
}
