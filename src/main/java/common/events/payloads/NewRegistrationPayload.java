package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.regman.wrap.club.RegClubPostWrapper;

/**
 * If a new registration is registered. This Happening is "app-wide", meaning
 * that interested managers must check what cup the payload.rcpw belongs to, and
 * act if matched
 *
 */
public class NewRegistrationPayload implements HappeningPayload {
	private static final long serialVersionUID = 5359076048492158620L;
	/**
	 * The id of the registered club post; interested managers load it and check its cup.
	 */
	public int regClubPostId;

	public NewRegistrationPayload(RegClubPostWrapper rcpw) {
		regClubPostId = rcpw.getPost().getId();
	}

	@Override
	public HappeningType getType() {
		return HappeningType.NewRegistration;
	}

}
