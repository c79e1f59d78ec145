/*
 * Adapts a wrapped IAction to SWT widget selection, JFace viewer selection and form hyperlink
 * events, and runs the wrapped action whenever one of them fires. Id, text, tooltip, checked and
 * enabled state are read from and written to the wrapped action, so this object keeps no state
 * beyond that reference.
 */
package renterio.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

public class SelectionAction extends Action
                             implements ISelectionChangedListener,SelectionListener,
                                        IHyperlinkListener {

private IAction action;

public SelectionAction(IAction action) {
  super();
  this.action = action;
  }

/**
 * Selection changes, widget selections and activated links all reach the wrapped action's run, so
 * they trigger the same work.
 */
public void run() {
  action.run();
  }

public void selectionChanged(SelectionChangedEvent event) {
  run();
  }

public void widgetDefaultSelected(SelectionEvent event) {
  run();
  }

public void widgetSelected(SelectionEvent event) {
  run();
  }

public String getId() {
  return action.getId();
  }

public String getText() {
  return action.getText();
  }

public String getToolTipText() {
  return action.getToolTipText();
  }

public boolean isChecked() {
  return action.isChecked();
  }

public boolean isEnabled() {
  return action.isEnabled();
  }

public void setChecked(boolean checked) {
  action.setChecked(checked);
  }

public void setId(String id) {
  action.setId(id);
  }

public void setText(String text) {
  action.setText(text);
  }

public void setToolTipText(String text) {
  action.setToolTipText(text);
  }

public void linkActivated(HyperlinkEvent e) {
  action.run();
  }

/**
 * Entering or leaving a link does nothing; only activation runs the action.
 */
public void linkEntered(HyperlinkEvent e) { }

public void linkExited(HyperlinkEvent e) { }
}
