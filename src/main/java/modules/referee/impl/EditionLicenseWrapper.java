/*
 * Holds one Edition, given to the constructor, and returns it from getEntity so an edition can be
 * passed wherever an EntityWrapper of Edition is expected. The other methods take a license,
 * optionally narrowed to a category and a referee position, for reading, adding or removing the
 * licenses an edition requires.
 */
package modules.referee.impl;

import common.EntityWrapper;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.referee.iface.License;
import modules.referee.iface.Referee;

public class EditionLicenseWrapper implements EntityWrapper<Edition> {

	private Edition edition;

	public EditionLicenseWrapper(Edition edition) {
		this.edition = edition;
	}

	@Override
	public Edition getEntity() {
		return edition;
	}

	public List<License> getRequiredLicenses(Category category, Referee.RefereePositions position) {
		return null;
	}

	public void addRequiredLicense(License license) {
	}

	public void addRequiredLicense(License license, Category category) {
	}

	public void addRequiredLicense(License license, Category category, Referee.RefereePositions positions) {
	}

	public void removeRequiredLicense(License license) {
	}

	public void removeRequiredLicense(License license, Category category) {
	}

	public void removeRequiredLicense(License license, Category category, Referee.RefereePositions positions) {
	}

}
