package common.search.index;

import java.io.Serializable;

/**
 * Key for a Lucene index database
 *
 */
public interface IndexKey extends Serializable {

	/**
	 * The value becomes a directory under lucene/ and must hold only word characters.
	 */
	public String getKey();

}
