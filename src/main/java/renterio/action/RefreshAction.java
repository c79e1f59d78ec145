/*
 * A TransAction whose fire step does no work and always returns true.
 */
package renterio.action;

import db.TransAction;

import renterio.SelectionHandler;

public class RefreshAction extends TransAction {

public RefreshAction(SelectionHandler sh) {
  super(sh);
  }

protected boolean fire() {
  return true;
  }
}
