/*
 * Sub-form of LocalRefereeForm whose posts are wrapped as LocalRefereePartnerPostWrapper; it adds
 * no members.
 */
package modules.regman.iface;

import modules.regman.wrap.referee.LocalRefereePartnerPostWrapper;

public interface LocalRefereePartnerForm extends SubForm<LocalRefereePartnerPostWrapper, LocalRefereeForm> {

}
