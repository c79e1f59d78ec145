/*
 * A dialog that shows one post as a tree and offers a right-click menu of maintenance actions on
 * the selected node. The viewer's input is the PostWrapper given to the constructor, and the
 * content and label providers build the tree from it. The menu is rebuilt each time it opens,
 * based on whatever the viewer then has selected, so its actions always act on the current
 * selection.
 */
package renterio.dialog;

import common.T;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.context.Context;

import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.providers.content.posts.PostContentProvider;
import renterio.providers.content.posts.PostLabelProvider;
import renterio.util.GUI;

public class PostExplorerDialog extends TitleAreaDialog {
	private TreeViewer viewer;
	private PostWrapper post;
	/**
	 * Created with the dialog, filled by the listener below, and attached to the tree control once
	 * the viewer exists.
	 */
	private MenuManager manager = new MenuManager();

	public PostExplorerDialog(PostWrapper post) {
		// The parent is whichever shell is active when the dialog is constructed.
		super(Display.getDefault().getActiveShell());
		this.post = post;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		/* Create menu manager for tree */
		manager.setRemoveAllWhenShown(true);
		// With remove-all-when-shown set on the line above, the menu starts empty on every opening
		// and this listener refills it. If the selection is not a PostWrapper, the menu stays
		// empty. The listener reads the viewer field, which is assigned before the control can
		// show a menu.
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Object o = GUI.getSelection(viewer);
				if (o instanceof PostWrapper) {
					final PostWrapper pw = (PostWrapper) o;
					manager.add(new Action(T.T("Ta bort")) {
						public void run() {
							pw.remove();
						}
					});
					manager.add(new Action(T.T("Fronta")) {
						public void run() {
							pw.front(Revision.Action.EDIT);
						}
					});
					manager.add(new Action(T.T("Sätt APPROVED")) {
						public void run() {
							pw.setStatus(Revision.Status.APPROVED);
						}
					});
					// Removes the underlying post itself, then clears the general and post caches
					// for the current cup both locally and by broadcast, so other holders of those
					// caches drop the removed post.
					manager.add(new Action(T.T("Ta bort post helt! (FARLIGT)")) {
						public void run() {
							pw.getPost().remove();
							CacheManager.me().clear(new CacheKey(Context.getContext().getCupId(), Taints.general));
							CacheManager.me().broadcastClear(
									new CacheKey(Context.getContext().getCupId(), Taints.general));
							CacheManager.me().clear(new CacheKey(Context.getContext().getCupId(), Taints.post));
							CacheManager.me().broadcastClear(
									new CacheKey(Context.getContext().getCupId(), Taints.post));
						}
					});
					// The two manifestation actions appear only for a post that is currently
					// manifested.
					if (pw.isManifested()) {
						manager.add(new Action(T.T("Avmanifestera")) {
							public void run() {
								pw.removeManifestation();
							}
						});
						manager.add(new Action(T.T("updateManifestation")) {
							public void run() {
								pw.updateManifestation();
							}
						});
					}
				}
			}
		});

		/* Create viewer */
		viewer = cg.createViewer(TreeViewer.class, 0, true, 350);
		viewer.setContentProvider(new PostContentProvider());
		viewer.setLabelProvider(new PostLabelProvider());
		viewer.setInput(post);

		setTitle(T.T("Utforska post"));
		setMessage("");

		// Done last because the context menu needs the tree's control, which exists only after
		// createViewer.
		viewer.getControl().setMenu(manager.createContextMenu(viewer.getControl()));

		return cg;
	}
}
