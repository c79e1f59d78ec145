/*
 * Orders locations by the "name" part of their names, lowercased and compared with a
 * Swedish-locale Collator shared by every instance.
 */
package common.compare;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import modules.common.iface.Location;

/**
 * Compare locations based on their names
 *
 *
 */
public class LocationNameComparator implements Comparator<Location> {

	static Collator collator = Collator.getInstance(new Locale("sv"));

	@Override
	public int compare(Location first, Location second) {
		return collator.compare(first.getName().get("name").toLowerCase(),
				second.getName().get("name").toLowerCase() );
	}

}
