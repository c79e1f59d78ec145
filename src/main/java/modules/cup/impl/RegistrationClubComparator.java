/*
 * Orders registration clubs by the registration number of each club's wrapped post, compared with
 * compareTo.
 */
package modules.cup.impl;

import java.util.Comparator;

import modules.cup.iface.RegistrationClub;

public class RegistrationClubComparator implements Comparator<RegistrationClub> {

	@Override
	public int compare(RegistrationClub adam, RegistrationClub eve) {
		return adam.getPostWrapped().getRegistrationNumber().compareTo (
				eve.getPostWrapped ().getRegistrationNumber());
	}

}
