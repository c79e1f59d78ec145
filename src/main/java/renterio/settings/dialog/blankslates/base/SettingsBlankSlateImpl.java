/*
 * Default base for settings pages: every switching and focus hook allows, children stay visible,
 * and the path is derived from the class by SettingsUtil. hasPermission is decided by class
 * annotations. Under SettingsRequireModule, the cup must use the value module and must not use the
 * not module. Then SettingsPermission grants access if the user holds any listed cup resource.
 * Without SettingsPermission, only a user that HierarchyGuard counts as god passes.
 */
package renterio.settings.dialog.blankslates.base;

import common.context.Context;
import common.privileges.HierarchyGuard;

import modules.common.iface.User;
import modules.cup.iface.Cup;

import renterio.settings.SettingsUtil;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.models.SuperModel;

public abstract class SettingsBlankSlateImpl implements SettingsBlankSlate {
  protected SuperModel supermodel;

  public SettingsBlankSlateImpl(SuperModel supermodel) {
    this.supermodel = supermodel;
  }

  @Override
  public boolean shouldGrabFocus() {
    return true;
  }

  @Override
  public boolean maySwitchTo() {
    return true;
  }

  @Override
  public boolean maySwitchFrom() {
    return true;
  }

  @Override
  public boolean hideChildren() {
    return false;
  }

  @Override
  public boolean hasPermission() {
    User user = Context.getContext().getUser();
    Cup cup = supermodel.getCup();

    SettingsRequireModule require = getClass().getAnnotation(SettingsRequireModule.class);
    if (require != null) {
      if (!cup.uses(require.value())) return false;


      if (cup.uses(require.not())) return false;
    }

    SettingsPermission permissionAnnotation = getClass().getAnnotation(SettingsPermission.class);

    if (permissionAnnotation == null) {
      return HierarchyGuard.isGod(user);
    }

    // An empty resource list denies every user who passed the module checks.
    for (Cup.Resources res : permissionAnnotation.value()) {
      if (cup.hasResource(user, res)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final String getPath() {
    return SettingsUtil.getPath(this.getClass());
  }

}
