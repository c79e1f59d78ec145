/*
 * Opens a SendMessageDialog set up with receivers, tags and a message situation, all supplied
 * earlier through the setters. It starts the dialog's task only when the user confirms. The
 * setters must be called before fire, because fire reads these fields once when it builds the
 * dialog.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.messages.MessageTemplate;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.dialogs.Dialog;

import renterio.SelectionHandler;
import renterio.main.dialog.SendMessageDialog;

public class SendMessageAction extends TransAction {

/**
 * Stays null until setReceiver or setReceivers is called.
 */
private List<RootPostWrapper> receivers;
private Entity[] tags;
/**
 * Defaults to Simple if setSituation is never called.
 */
private MessageTemplate.MessageSituation situation = MessageTemplate.MessageSituation.Simple;

public SendMessageAction(SelectionHandler sh) {
  super(sh);
  }

public void setReceiver(RootPostWrapper receiver) {
  setReceivers(Collections.singletonList(receiver));
  }

public void setReceivers(Collection<? extends RootPostWrapper> recvs) {
  // Copies the given collection, so later changes to the caller's collection do not reach the
  // dialog.
  this.receivers = new ArrayList<RootPostWrapper>(recvs);
  }

public void tag(Entity ... tags) {
  this.tags = tags;
  }

protected boolean fire() {
  SendMessageDialog dialog = new SendMessageDialog(null,sh);
  dialog.setReceivers(receivers);
  dialog.setTags(tags);
  dialog.setSituation(situation);
  // This action always switches bulk mode off.
  dialog.setBulk(false);

  if(dialog.open()==Dialog.OK)
    dialog.getTask().start(new ProgressAdapter());
  // Returns true even when the dialog is cancelled.
  return true;
  }

public String getText() {
  return T.T("Skicka meddelande...");
  }

public void setSituation(MessageTemplate.MessageSituation situation) {
  this.situation = situation;
  }
}
