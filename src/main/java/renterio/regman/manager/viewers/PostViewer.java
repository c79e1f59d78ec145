/*
 * Abstract base for viewers that show one post of a cup form. A body composite with a StackLayout
 * switches between the post control, a browser control and a placeholder prompt. setInput accepts
 * an SWTFormWrapper and then calls init. setSelection wraps the selected Post, registers it as
 * Main in formWrapper.pwm, calls selectionChanged and brings the post control forward. Subclasses
 * supply the controls, init, selectionChanged and search data, and postWasModified runs every
 * listener added through addPostModifiedListener.
 */
package renterio.regman.manager.viewers;

import common.context.Context;
import common.session.NewSessionTask;
import common.session.Session;
import common.session.SessionManager;
import common.session.SessionTaskResult;
import common.task.TaskManager;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.CupForm;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.regman.manager.SWTFormWrapper;
import renterio.util.GUI;

public abstract class PostViewer<T extends CupForm<?>> extends Viewer {
	
	protected Image neww;
	protected Image email;
	protected Image player;
	protected Image page_blue;
	protected Image page_blue_add;
	protected Image page_blue_delete;
	protected Image page_blue_warning;
	protected Image page_blue_edit;
	protected Image page_white;
	protected Image page_white_add;
	protected Image page_white_delete;
	protected Image page_white_warning;
	protected Image page_white_edit;
	protected Image cross;
	protected Image accept;
	
	protected Composite body;
	protected Control postControl;
	protected Control browserControl;
	protected StackLayout layout;
	
	protected PostWrapper post;
	
	public SWTFormWrapper<T> formWrapper;
	private ColumnGrid emptyControl;
	
	public enum Forms {Main, Player, Lodging, LodgingExtra, TimeForm, Team, Teamleader, Shopping, Referee, TeamPlayer, SpecialFood}
	
	private List<Runnable> postModifiedListeners = new ArrayList<Runnable>();
	
	public PostViewer(Composite parent, int style){
		
		// The abstract create methods are called from this constructor, before any subclass field
		// initializers have run.
		body = new Composite(parent, SWT.NONE);
		
		layout = new StackLayout();
		body.setLayout(layout);
		
		postControl = createPostControl(body);
		browserControl = createBrowserControl(body);
		
		emptyControl = new ColumnGrid(body, SWT.NONE);
		emptyControl.createControl(CLabel.class, 0, true);
		CLabel l = emptyControl.createControl(CLabel.class, SWT.CENTER, false);
		l.setText(common.T.T("Välj en anmälan i listan till vänster"));
		GUI.setXXLarge(l);
		GUI.setGray(l);
		emptyControl.createControl(CLabel.class, 0, true);
		
		// The placeholder stays on top until setSelection receives a non-empty selection.
		layout.topControl = emptyControl;
		body.layout();
	}
	
	public Session createSession(){
		// Runs a NewSessionTask through TaskManager and binds the session to the current context
		// user's id.
		SessionTaskResult result = (SessionTaskResult) TaskManager.me().run(new NewSessionTask());
		Session s = result.getSession();
		SessionManager.me().setUserId(s, Context.getContext().getUserId());
		return s;
	}
	
	protected abstract Control createPostControl(Composite parent);

	protected abstract Control createBrowserControl(Composite parent);
	
	protected abstract void selectionChanged(PostWrapper post);
	
	protected abstract void init();

	/**
	 * Gets called when a new post should be created. Override if e.g. a dialog should be shown to user.
	 */
	public void createNewPost() {
	}

	public String getIdString(Post element) {
		return "" + element.getId();
	}
	
	public abstract String getExtraSearchData(Post element);
	
	@Override
	public Control getControl() {
		return body;
	}
	
	@Override
	public Object getInput() {
		// Returns the selected post, or the form wrapper when nothing is selected.
		if (post == null)
			return formWrapper;
		else
			return post;
	}
	
	@Override
	public ISelection getSelection() {
		if(post == null)
			return new StructuredSelection();
		else
			return new StructuredSelection(post);
	}
	
	@Override
	public void refresh() {
		formWrapper.pwm.refresh();
		
	}
	
	public void refreshBanners(){}
	
	@Override
	public void setInput(Object input) {
		// Only an SWTFormWrapper replaces formWrapper. The nested setInput(null) fails this check
		// and only relays out the body. init runs after formWrapper is set, since subclasses read
		// it there.
		if(input != null && input instanceof SWTFormWrapper){
			formWrapper = (SWTFormWrapper<T>)input;
			setInput(null);
			init();
		}
		body.layout();
	}
	
	public void setSelection(ISelection s, boolean reveal) {
		// The selection must be an IStructuredSelection whose first element is a Post; only that
		// first element is used.
		IStructuredSelection selection = (IStructuredSelection) s;
		if(!selection.isEmpty()){
			Post p = (Post) selection.getFirstElement();
			post = p.getForm().wrap(p);
			// Registering the post as Main before selectionChanged lets subclasses add their own
			// forms afterwards. On an empty selection, the placeholder is set before
			// selectionChanged gets null.
			formWrapper.pwm.setPost(post, Forms.Main, true);
			selectionChanged(post);
			layout.topControl = postControl;
		}else{
			post = null;
			layout.topControl = emptyControl;
			selectionChanged(post);
		}
		body.layout();
	}
	
	public void postWasModified(){
		// Listeners run in the order they were added; a listener added twice runs twice.
		for(Runnable r : postModifiedListeners)
			r.run();
	}
	public void addPostModifiedListener(Runnable r){
		postModifiedListeners.add(r);
	}
}
