/*
 * Stress run for CacheKeyCache. One thread reads values keyed by random post ids every 2 ms, while
 * another clears random post_id keys every 3 ms and prints each clear's duration and the cache
 * size. StringKey equality uses only the string, so keys with the same text but different cache
 * keys share one entry.
 */
package common.cache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CacheTest {
	public static class StringKey {
		private String str;
		private CacheKey[] keys;

		public StringKey(String str, CacheKey... keys) {
			this.str = str;
			this.keys = keys;
		}

		@Override
		public int hashCode() {
			return str.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return str.equals(((StringKey)obj).str);
		}
	}

	private static AtomicLong counter = new AtomicLong();

	public static void main(String[] args) {
		StringKey key = new StringKey("Hejsan svejsan", new CacheKey(Taints.post));
		StringKey key13 = new StringKey("Hejsan 13", new CacheKey(Taints.post_id, new int[] {13}));

		final int maxPostIds = 10000;
		final CacheKeyCache<StringKey, String> cache = new CacheKeyCache<StringKey, String>("TestCache", new CacheKeyCacheLoader<StringKey, String>() {
			@Override
			public List<CacheKey> getCacheKeys(StringKey key) {
				return Arrays.asList(key.keys);
			}

			@Override
			public String load(StringKey sk) throws Exception {
				return("(" + sk.str + ")");
			}
		});

		new Thread() {
			@Override
			public void run() {
				while (true) {
					int postid = (int)(Math.random() * maxPostIds);
					// Dividing by 1000 sorts post ids 0 to 9999 into ten cache-key ids; post 4321
					// depends on the post_id key with id 4, so each clear hits about a tenth of
					// the values.
					StringKey sk = new StringKey("Hejsan " + postid, new CacheKey(Taints.post_id, new int[] {postid/1000}));

					long start = System.nanoTime();
					String result = cache.get(sk);
					long end = System.nanoTime();

					try {
						Thread.sleep(2);
					}
					catch (InterruptedException e) {
					}
				}
			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(3);
					}
					catch (InterruptedException e) {
					}

					int postid = (int)(Math.random() * maxPostIds);
					long start = System.nanoTime();
					// Calling handle() directly bypasses any CacheManager, so only this cache sees
					// the clear.
					cache.handle(new CacheKey(Taints.post_id, new int[] {postid/1000}));
					long end = System.nanoTime();

					System.err.println("Clear took " + (end-start)/1E6 + "ms with " + cache.size() + " items in cache");
				}
			}
		}.start();
	}
}
