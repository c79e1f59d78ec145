/*
 * Sub-form of LocalRefereeForm whose posts are wrapped as LocalRefereeLicensePostWrapper; it adds
 * no members.
 */
package modules.regman.iface;

import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;

public interface LocalRefereeLicenseForm extends SubForm<LocalRefereeLicensePostWrapper, LocalRefereeForm> {

}
