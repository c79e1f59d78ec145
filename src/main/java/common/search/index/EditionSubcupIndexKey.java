/*
 * Names one index per edition and subcup pair as "e" + edition id + "_sc" + subcup id, e.g.
 * e12_sc3. create builds one such key for each subcup the edition returns.
 */
package common.search.index;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public class EditionSubcupIndexKey implements IndexKey {

	private static final long serialVersionUID = -1895938659357806292L;
	private Edition edition;
	private SubCup subcup;

	public EditionSubcupIndexKey(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}

	@Override
	public String getKey() {
		return "e" + edition.getId() + "_sc" + subcup.getId();
	}

	/**
	 * @param edition
	 * @return a list of IndexKeys for all subcups of edition
	 */
	public static List<EditionSubcupIndexKey> create(Edition edition) {
		List<EditionSubcupIndexKey> keys = new ArrayList<EditionSubcupIndexKey>();
		// An edition without subcups yields an empty list.
		for (SubCup sc : edition.getSubCups()) {
			keys.add(new EditionSubcupIndexKey(edition, sc));
		}
		return keys;
	}

}
