/*
 * Lists the kinds of happening and links each one to the payload class that carries its data, or
 * to null where none is declared.
 */
package common.events;

import common.events.payloads.MessageReceivedPayload;
import common.events.payloads.NewRegistrationPayload;
import common.events.payloads.PaymentRegisteredPayload;
import common.events.payloads.TeamAddedPayload;
import common.events.payloads.TeamApprovalPayload;
import common.events.payloads.TeamOnStandbyPayload;
import common.events.payloads.TeamleaderAssignedPayload;
import common.events.payloads.TeamleaderDeAssignedPayload;
import common.events.payloads.TestingPayload;

public enum HappeningType {
	Testing(TestingPayload.class),
	TeamleaderAssigned(TeamleaderAssignedPayload.class),
	TeamleaderDeAssigned(TeamleaderDeAssignedPayload.class),
	ClubRegistered(null),
	RefereeRegistered(null),
	TeamApproved(TeamApprovalPayload.class),
	TeamAdded(TeamAddedPayload.class),
	TeamOnStandby(TeamOnStandbyPayload.class),
	PaymentRegistered(PaymentRegisteredPayload.class),
	TeamWithdrawn(null),
	TeamLotted(null),
	ConferenceRemoved(null),
	ConferenceAdded(null),
	ConferenceSizeChanged(null),
	PlayoffCleared(null),
	PlayoffAltered(null),
	BronzematchAdded(null),
	BronzematchRemoved(null),
	LotCleared(null),
	MatchAdded(null),
	MatchesCleared(null),
	MatchScheduled(null),
	MatchUnscheduled(null),
	MessageReceived(MessageReceivedPayload.class),
	NewRegistration(NewRegistrationPayload.class),
	;
	
	/**
	 * Sixteen of the twenty-five constants pass null here, for example ClubRegistered and
	 * MatchScheduled. For those constants payloadClass() returns null, so callers must check the
	 * class before using it.
	 */
	private Class<? extends HappeningPayload> payloadClass;
	private HappeningType(Class<? extends HappeningPayload> payloadClass) {
		this.payloadClass = payloadClass;
	}
	public Class<? extends HappeningPayload> payloadClass() {
		return payloadClass;
	}
}
