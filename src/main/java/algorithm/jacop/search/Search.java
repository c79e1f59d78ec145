package algorithm.jacop.search;

import org.jacop.core.IntVar;

/**
 * The search a solution listener is told about.
 */
public interface Search extends org.jacop.search.Search<IntVar> {
}
