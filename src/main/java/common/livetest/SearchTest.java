/*
 * Live check that the search index answers a nation query for "Sweden". It marks the round failed
 * when the search throws or returns no hits.
 */
package common.livetest;

import common.log.Logga;
import common.search.index.NationIndexKey;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitEntityFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;

import java.util.List;

import modules.common.iface.Entity;

public class SearchTest implements LiveTest {

	public static enum SearchTestStates {
		search_exception,
		search_no_results,
	}

	@Override
	public void runTest(TestState state, Logga log) {
		log.log("Running SearchTest");
		try {
			List<SearchHit<Entity>> result = SearchManager.me().search(
					new SearchHitEntityFactory(), new NationIndexKey(),
					"Sweden");
			// An empty hit list counts as a failure, not as a valid answer.
			if (result.isEmpty())
				state.fail(SearchTestStates.search_no_results);
		} catch (SearchException e) {
			// The exception is logged as a crash and also recorded in the state, so it shows in
			// the state log.
			Logga.Crash(e);
			state.fail(SearchTestStates.search_exception);
		}
	}
}
