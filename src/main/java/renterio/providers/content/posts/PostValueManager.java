package renterio.providers.content.posts;

import common.FieldObject;
import common.ProgressListener;
import common.T;
import common.context.Context;
import common.log.Logga;
import common.task.AlwaysLocal;
import common.task.ClientTaskProgressListener;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.regman.iface.Form;
import modules.regman.iface.LocalRefereeForm.LocalRefereeFields;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.iface.TeamType;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.club.RegClubFormImpl.RegClubFields;
import modules.regman.impl.forms.team.LodgingSubFormImpl.LodgingFields;
import modules.regman.util.BookLodgingUtil;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper.TeamFields;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper.TeamTeamleaderFields;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.dialog.QuestionDialog;
import renterio.dialog.TeamPersonCountDialog;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.PostViewer.Forms;

/**
 * Maintains the "gui-level" values for posts. Views for a specific post
 * form may register their controls with this class for that form. <br><br>
 * 
 * Pending changes are kept per post until they are saved or undone, which
 * makes this class a technical "version-control"-like component.
 */
public class PostValueManager {
	
	/** Post fields as keys in maps */
	public static class PostValueKey extends FieldObject implements Serializable {
		private static final long serialVersionUID = -4775070284093887184L;
		private Enum <?> key;
		/** optional suffixes appended to the key name */
		private String[] suffix;
		/**
		 * @param key
		 * @return a PostValueKey
		 */
		public static PostValueKey make (Enum <?> key, String ... suffix) {
			return new PostValueKey (key, suffix);
		}
		private PostValueKey (Enum <?> key, String... suffix) {
			this.key = key;
			this.suffix = suffix;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString () {
			// The field name is the enum name followed by the suffixes with no separator. For
			// example, TeamName with suffix "2" gives "TeamName2".
			String v = key.name ();
			for (String s : suffix) {
				v += s;
			}
			return v;
		}
		/** @return true if the given key and suffix matches this post value key */
		public boolean is (Enum<?> key, String ... suffix) {
			PostValueKey other = make (key, suffix);
			return equals (other);
		}
	}
	
	/** Keeps track of the post wrapper and if the post has yet to be deleted or not */
	public static class ManifestPostTemplate implements PostTemplate {
		private static final long serialVersionUID = 7712564061101734632L;
		private PostWrapper post;
		private boolean remove;
		/**
		 * @param post
		 */
		public ManifestPostTemplate (PostWrapper post) {
			this.post = post;
			// Starts as removed if the post is already marked for removal; setRemoved only marks
			// it, and manifestPostChanges applies it.
			this.remove = post.actionMatches (Action.REMOVE);
		}
		/** @return the post */
		public PostWrapper getPost () {
			return post;
		}
		/** @param remove true if the post should be removed */
		public void setRemoved (boolean remove) {
			this.remove = remove;
		}
		/* (non-Javadoc) @see java.lang.Object#equals(java.lang.Object) */
		@Override
		public boolean equals (Object object) {
			// Equality and hash depend only on the wrapped post, not on the remove flag. Templates
			// built separately for the same wrapper therefore share one entry in the changes,
			// hierarchy and result maps.
			if (object instanceof ManifestPostTemplate) {
				return post.equals (((ManifestPostTemplate) object).post);
			}
			return false;
		}
		/* (non-Javadoc) @see java.lang.Object#hashCode() */
		@Override
		public int hashCode () {
			return post.hashCode ();
		}
		/* (non-Javadoc)
		 * @see renterio.providers.content.posts.PostValueManager.PostTemplate#getForm()
		 */
		public Form getForm () {
			return post.getForm ();
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString () {
			return String.format ("ManifestPostTemplate(post class: %s, id: %s)", post.getClass ().getSimpleName () + "", post.getPost () + "");
		}
		/* (non-Javadoc)
		 * @see renterio.providers.content.posts.PostValueManager.PostTemplate#isRevised(renterio.providers.content.posts.PostValueManager.PostValueKey)
		 */
		public boolean isRevised (PostValueKey key) {
			if (post == null) {
				System.out.println ("ManifestPostTemplate: post was null");
			}
			if (key == null) {
				System.out.println ("ManifestPostTemplate: key was null");
			}
			return post.isRevised (key.toString ());
		}
		/* (non-Javadoc)
		 * @see renterio.providers.content.posts.PostValueManager.PostTemplate#getValue(renterio.providers.content.posts.PostValueManager.PostValueKey)
		 */
		public Setting getValue (PostValueKey key) {
			return post.getPost ().getValue (key.toString ());
		}
		/* (non-Javadoc)
		 * @see renterio.providers.content.posts.PostValueManager.PostTemplate#isRemoved()
		 */
		public boolean isRemoved () {
			return remove;
		}
		/* (non-Javadoc)
		 * @see renterio.providers.content.posts.PostValueManager.PostTemplate#manifestPostChanges()
		 */
		public void manifestPostChanges () {
			if (remove) {
				// Removes the post only if it is not already marked, so it is never removed twice.
				if (!post.actionMatches (Action.REMOVE)) {
					post.remove ();
				}
			}
		}
	}
		
	/** Manifests changes to the post */
	@LocalWhenDeveloping @AlwaysLocal
	private static class SaveTask extends Task {
		private static final long serialVersionUID = 6899607782696253363L;
		private Map<PostTemplate, Map<PostValueKey, String>> changes = new HashMap<PostTemplate, Map<PostValueKey, String>> ();
		/** owned forms */
		private Map<Form<?>, Boolean> owner = new HashMap<Form<?>, Boolean> ();
		/**
		 * Moves the pending changes of each listed post into this task and puts a fresh empty map
		 * in their place in the caller's map, so the manager shows no pending edits for those
		 * posts from here on. Posts with no entry are skipped. Replacing the value of an existing
		 * key is not a structural change, so the caller may pass changes.keySet() itself as posts.
		 */
		public SaveTask (Map<PostTemplate, Map<PostValueKey, String>> changes, Collection<PostTemplate> posts, Map<Form<?>, Boolean> owner) {
			for (PostTemplate pw : posts) {
				if (changes.containsKey (pw)) {
					this.changes.put (pw, changes.get (pw));
					changes.put (pw, new HashMap<PostValueKey, String> ());
				}
			}
			this.owner = owner;
		}
		/* (non-Javadoc)
		 * @see common.task.Task#run(common.task.TaskListener)
		 */
		@Override
		public TaskResult run (TaskListener listener) throws Exception {
			TaskProgressListener pl = new TaskProgressListener (listener);
			SaveTaskResult result = new SaveTaskResult ();
			for (PostTemplate pt : changes.keySet ()) {
				Map<PostValueKey, String> changes = this.changes.get (pt);
				if (changes == null || changes.isEmpty ()) {
					pl.work (1);
					continue;
				}
				PostWrapper pw = pt.getPost ();
				if (pw == null) {
					pl.work (1);
					continue;
				}
				// Only posts that were actually written are recorded, so reload returns every
				// other template unchanged.
				result.put (pt, pw);
				boolean syncRefereeName = false;
				TeamType prevTeamType = null;
				for (PostValueKey key : changes.keySet ()) {
					if (key.is(TeamFields.TeamName)) {
						if(new TeamSubPostWrapper (pw.getPost ()).setTeamName (changes.get (key))){
							/** Update the TeamName suffix when the team name changed */
							RegClubTeamsWrapper.calcAndSetSuffix (new TeamSubPostWrapper(pw.getPost()));
						}
					}
					else if(key.is(LocalRefereeFields.Email)){
						// Email and contact email keys go through their wrappers' change methods
						// instead of a plain set. Each key only occurs on posts of the wrapper
						// type it is cast to.
						LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) pw; 
						lrpw.changeEmail (changes.get (key));
					}
					else if(key.is(RegClubFields.ContactEmail)){
						RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
						rcpw.changeContactEmail (changes.get (key));
					}
					else if(key.is(TeamTeamleaderFields.Email)){
						TeamTeamleaderSubPostWrapper ttspw = (TeamTeamleaderSubPostWrapper) pw;
						ttspw.changeEmail (changes.get (key));
					}
					else {
						if (key.is(TeamFields.TeamTypeId)) {
							prevTeamType = new TeamSubPostWrapper(pw.getPost()).getTeamType ();
						}
						pw.getPost ().getValue (key.toString ()).set (changes.get (key));
						if (key.is(LocalRefereeFields.FirstName) || key.is(LocalRefereeFields.LastName)) {
							syncRefereeName = true;
						}
						
						if (key.is(TeamFields.TeamTypeId)) {
							System.out.println(key.hashCode ());
							System.out.println(PostValueKey.make (TeamFields.TeamTypeId).hashCode ());
						}						
					}
				}
				if (syncRefereeName && pw instanceof LocalRefereePostWrapper) {
					((LocalRefereePostWrapper) pw).syncName ();	
				}
				pt.manifestPostChanges ();
				// The form of every saved post needs an entry in owner, which setPost puts there;
				// the Boolean is unboxed here. Owned forms are saved as approved, others as
				// pending.
				pw.setStatus(owner.get (pw.getForm ()) ? Status.APPROVED : Status.PENDING);
				
				// Lodging removal rules run only when the person count was also part of this save.
				if(pt.isRemoved() && changes.containsKey(PostValueKey.make(LodgingFields.Persons))){
					BusinessRules.lodgingPostWasRemoved (new LodgingSubPostWrapper(pw.getPost()));
				}

				// Only a lodging post carries a Persons change, so the cast holds; the down
				// payment is recalculated only when the alternative has one.
				if(changes.containsKey(PostValueKey.make(LodgingFields.Persons))){
					LodgingSubPostWrapper lspw = (LodgingSubPostWrapper) pw;
					if(lspw.getLodgingAlternative().getDownPayment() > 0){
						BookLodgingUtil.updateDownPayment (lspw.getParent (), true);
					}
				}
				/** Updating any lodging bookings and alternatives when TeamType changes*/
				if(changes.containsKey(PostValueKey.make(TeamFields.TeamTypeId))){
					/** Getting TeamType to use in lodging alternatives */
					TeamSubPostWrapper tspw = new TeamSubPostWrapper(pw.getPost());
					TeamType tt = tspw.getTeamType();
										
					/** Only when team types are used in this edition */
					if(TeamTypeImpl.isUsed(tspw.getParent().getForm().getEdition())){
						boolean update = true;
						
						/** Check if any bookings is made and not compatible with new TeamType */
						if (BusinessRules.hasIncompatibleLodgingPosts(tspw, tt)) {								
									// Asks on the UI thread and waits for the answer. Only answer
									// 0 counts as consent; any other answer leaves the bookings as
									// they are.
									update = (new SyncRunnable<Boolean>(){
									@Override
									public Boolean run() {
										int answer = QuestionDialog.openQuestion (
											T.T("Uppdatera deltagaravgifter?"), 
											T.T("Vill du uppdatera X bokade deltagaravgifter så de stämmer med den nya lagtypen?\nOBS! Det kan leda till att bokade deltagaravgifter tas bort om laget inte längre får boka dem!", tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_simple'*>"))), 
											"Ja, uppdatera", 
											"Nej, låt deltagaravgifterna vara");
										
										return answer == 0;
									}
									}).start();
								}
						
							// Stays true when no booking conflicts with the new type, so the type
							// change is applied without asking.
							if(update){
								/** Updating lodging post if TeamType is configured to autobook and has a lodging alternative*/
								if(tt.shouldAutoBook() && tspw.getPersonCount() <= 0 && tt.getPrimaryLodgingAlternative() != null){
									new SyncRunnable<Object>(){
										@Override
										public Object run(){
											TeamPersonCountDialog d = new TeamPersonCountDialog(tspw);
											if(d.open() == IDialogConstants.OK_ID){
												tspw.setPersonCount(d.getPersonCount());
												tspw.setStatus(Status.APPROVED);
											}
											return null;
										}
									}.start();
								}
							
								BusinessRules.teamTypeWasChanged(tspw, prevTeamType);
							}
						}
					}
				// One unit of work per template, including skipped ones, to match the total given
				// in begin.
				pl.work (1);
				}
			return result;
		}
	}
	
	/**
	 * result of a post save task
	 */
	private static class SaveTaskResult extends TaskResult {
		private static final long serialVersionUID = -8219024739805128498L;
		private Map<PostTemplate, PostWrapper> posts = new HashMap<PostTemplate, PostWrapper> ();
		public SaveTaskResult () {}
		/** 
		 * @param template
		 * @param post
		 */
		public void put (PostTemplate template, PostWrapper post) {
			posts.put (template, post);
		}
		/** @return a new post template */
		public PostTemplate reload (PostTemplate template) {
			if (posts.containsKey (template)) {
				// A fresh template reads the remove flag again from the saved post's action.
				return new ManifestPostTemplate (posts.get (template));
			} else {
				return template;
			}
		}
	}

	/** a map over all instances of post value managers */
	private static Map<Form<?>, PostValueManager> managers = new HashMap<Form<?>, PostValueManager> ();
	/**
	 * @param form
	 * @return a post value manager for the given form
	 */
	public static PostValueManager getPostValueManager (Form<?> form) {
		// One manager per form, created on first use and kept for the rest of the session.
		if (! managers.containsKey (form)) {
			managers.put (form, new PostValueManager ());
		}
		return managers.get (form);
	}
	/**
	 * @return true if there are any pending changes
	 */
	public static boolean hasChangesStatic () {
		for (PostValueManager pvm : managers.values ()) {
			if (pvm.hasChanges (false)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Saves all pending changes.
	 */
	public static void saveAllChangesStatic (ProgressListener pl) {
		for (PostValueManager pvm : managers.values ()) {
			if (pvm.hasChanges (false)) {
				pvm.saveAll (pl);
			}
		}
	}
	/**
	 * The list of registered controls 
	 */
	private Map<Enum<?>, Set<PostValueControl>> controls = new HashMap<Enum<?>, Set<PostValueControl>> ();
	/** the list of selected posts */
	private Map<Enum<?>, PostTemplate> posts = new HashMap<Enum<?>, PostTemplate> ();
	/** the list of owned post forms */
	private Map<Form<?>, Boolean> owner = new HashMap<Form<?>, Boolean> ();
	/** 
	 * The pending changes per post.
	 */
	private Map<PostTemplate, Map<PostValueKey, String>> changes = new HashMap<PostTemplate, Map<PostValueKey,String>> ();
	/** The posts grouped under each main post */
	private Map<PostTemplate, Set<PostTemplate>> hierarchy = new HashMap<PostTemplate, Set<PostTemplate>> ();
	/**
	 * Collection of all selection handlers
	 */
	private Set<SelectionHandler> shs = new HashSet<SelectionHandler> ();
	/**
	 * The currently viewed set
	 */
	private Set<PostTemplate> current;
	private PostValueManager (){
	}
	/** @param sh an interface for handling selection related events */
	public void addSelectionHandler (SelectionHandler sh) {
		shs.add (sh);
	}
	/**
	 * @param pl
	 */
	public void saveAll (ProgressListener pl) {
		// Total work is one start unit, one per post in the task and one per form refreshed. For
		// example, 3 changed posts and 2 forms give 6.
		pl.begin (T.T ("Sparar alla ändringar"), T.T ("Sparar alla gjorda ändringar..."), changes.keySet ().size () + 1 + posts.keySet ().size ());
		pl.work (1);
		SaveTaskResult result = (SaveTaskResult) TaskManager.me ().run (new SaveTask (changes, changes.keySet (), owner), new ClientTaskProgressListener (pl));
		for (Enum<?> formKey : posts.keySet ()) {
			// Replaces each form's template with one rebuilt from the saved post and pushes it to
			// the controls on the UI thread.
			PostTemplate post = result.reload (posts.get (formKey));
			posts.put (formKey, post);
			for (final PostValueControl pvc : getControls (formKey)) {
				new SyncRunnable<Object> () {
					@Override
					public Object run () {
						pvc.setPost (post);
						return null;
					}
				}.start ();
			}
			pl.work (1);
		}
		pl.end (null);
	}
	
	/**
	 * @param pl
	 */
	public void save (ProgressListener pl) {
		// Needs a main post to have been set, since current is read here.
		pl.begin (T.T ("Sparar..."), T.T ("Sparar de gjorda ändringarna..."), current.size () + 1 + posts.keySet ().size ());
		pl.work (1);
		SaveTaskResult result = (SaveTaskResult) TaskManager.me ().run (new SaveTask (changes, current, owner), new ClientTaskProgressListener (pl));
		for (Enum<?> formKey : posts.keySet ()) {
			PostTemplate post = result.reload (posts.get (formKey));
			if (post != null) {
				posts.put (formKey, post);
				for (final PostValueControl pvc : getControls (formKey)) {
					new SyncRunnable<Object> () {
						@Override
						public Object run () {
							pvc.setPost (post);
							return null;
						}
					}.start ();
				}
			}
			pl.work (1);
		}
		pl.end (null);
	}
	
	/**
	 * @param pl
	 */
	public void save (Collection<PostTemplate> toBeSaved, ProgressListener pl) {
		pl.begin (T.T ("Lägger till alternativ..."), T.T ("Lägger till det nya alternativet..."), toBeSaved.size () + 1 + posts.keySet ().size ());
		pl.work (1);
		SaveTaskResult result = (SaveTaskResult) TaskManager.me ().run (new SaveTask (changes, toBeSaved, owner), new ClientTaskProgressListener (pl));
		for (Enum<?> formKey : posts.keySet ()) {
			PostTemplate post = result.reload (posts.get (formKey));
			if (post != null) {
				posts.put (formKey, post);
				for (final PostValueControl pvc : getControls (formKey)) {
					new SyncRunnable<Object> () {
						@Override
						public Object run () {
							pvc.setPost (post);
							return null;
						}
					}.start ();
				}
			}
			pl.work (1);
		}
		pl.end (null);
	}
	/**
	 * clears all registered controls and selected posts
	 */
	public void clear () {
		// Pending changes and groups are kept, so unsaved edits survive a clear.
		controls.clear ();
		posts.clear ();
	}
	/**
	 * @param post
	 * @param formKey
	 */
	public void setPost (PostWrapper post, Enum<?> formKey, boolean owner) {
		if (post == null) {
			setPost ((PostTemplate) null, formKey, owner);
		} else {
			setPost (new ManifestPostTemplate (post), formKey, owner);
		}
	}
	
	/** @param post */
	public void setPost (PostTemplate post, Enum<?> formKey, boolean owner) {
		// Setting the main post selects, or creates, the group of templates under it. Non-main
		// posts set afterwards join that group, so a main post must be set before any non-null sub
		// post.
		if (formKey == Forms.Main) {
			if (! hierarchy.containsKey (post)) {
				hierarchy.put (post, new HashSet<PostTemplate> ());
			}
			current = hierarchy.get (post);
		}
		if (post != null) {
			// HashSet.add keeps an existing equal element, so the old template is removed first to
			// make the set hold the newest instance.
			this.current.remove (post);
			this.current.add (post);
			posts.put (formKey, post);			
			this.owner.put (post.getForm (), owner);
		}
		// Unlike the save methods, controls are updated directly on the calling thread, and a null
		// post is passed on as is.
		for (final PostValueControl pvc : getControls (formKey)) {
				pvc.setPost (post);
		}
	}

	/** @param formKey */
	private Set<PostValueControl> getControls (Enum<?> formKey) {
		if (! controls.containsKey (formKey)) {
			controls.put (formKey, new HashSet<PostValueControl> ());
		}
		return controls.get (formKey);
	}

	/** undo current posts */
	public synchronized void undo () {
		// Does nothing until a main post has been set.
		if (current == null) {
			return;
		}
		for (PostTemplate pw : current) {
			Map<PostValueKey, String> changes = this.changes.get (pw);
			if (changes != null) {
				// The maps are emptied in place; the empty entries do not count as changes.
				changes.clear ();
			}
		}
		// Every registered control is refreshed, not only those of the current group.
		for (Set<PostValueControl> set : controls.values ()) {
			for (final PostValueControl pvc : set) {
					pvc.refresh ();
			}
		}
		refreshSelectionHandlers ();
	}

	/** undo all posts */
	public synchronized void undoAll () {
		changes.clear ();
		for (Set<PostValueControl> set : controls.values ()) {
			for (final PostValueControl pvc : set) {
					pvc.refresh ();
			}
		}
		// After the clear this is true only if a refresh has already recorded new changes.
		if (hasChanges (false)) {
			Logga.Debug ("PostValueManager", "************* Error undoing all! ********************");
			Logga.Debug ("PostValueManager", changes + "");
			Logga.Debug ("PostValueManager", "************* Error undoing all! ********************");
		}
		refreshSelectionHandlers ();
	}
	
	/**
	 * @param post
	 * @param key
	 * @param value
	 * @return true if the change was an actual change
	 */
	public boolean change (PostValueKey key, PostWrapper post, String value) {
		return change (key, new ManifestPostTemplate (post), value);
	}
	
	/**
	 * @param post
	 * @param key
	 * @param value
	 * @return true if the change was an actual change
	 */
	public boolean change (PostValueKey key, PostTemplate post, String value) {
		return change (key, post, value, true);
	}
	
	/**
	 * @param post
	 * @param key
	 * @param value
	 * @return true if the change was an actual change
	 */
	public boolean change (PostValueKey key, PostWrapper post, String value, boolean updateControl) {
		return change (key, new ManifestPostTemplate (post), value, updateControl);
	}
	
	/**
	 * @param post
	 * @param key
	 * @param value
	 * @return true if the change was an actual change
	 */
	public boolean changeInternal (PostValueKey key, PostTemplate post, String value) {
		// Rejects changes to posts not shown in any form, to removed posts, and to anything while
		// the main post is removed. A main post must have been set.
		if (! posts.containsValue (post) || post.isRemoved () || posts.get (Forms.Main).isRemoved ()) {
			return false;
		}
		boolean changed = false;
		// A value equal to the stored one drops the pending entry; any other value is recorded.
		// The result is true only when an entry appears or disappears. For example, with "A"
		// stored: "B" gives true, then "C" gives false, then "A" gives true again.
		if (post.getValue (key).get ().equals (value)) {
			changed = getValues (post).remove (key) != null;
		} else {
			changed = ! getValues (post).containsKey (key);
			getValues (post).put (key, value);
		}
		return changed;
	}

	/**
	 * @param post
	 * @param key
	 * @param value
	 * @return true if the change was an actual change
	 */
	public boolean change (PostValueKey key, PostTemplate post, String value, boolean updateControl) {
		// The same guard is repeated so that rejected changes refresh no controls.
		if (! posts.containsValue (post) || post.isRemoved () || posts.get (Forms.Main).isRemoved ()) {
			return false;
		}
		boolean changed = changeInternal (key, post, value);	
		if (changed) {
			refreshSelectionHandlers ();
		}
		// Only controls of forms that currently show this post are refreshed.
		for (Enum<?> formKey : controls.keySet ()) {
			if (posts.containsKey (formKey) && posts.get (formKey).equals (post)) {
				for (final PostValueControl pvc : controls.get (formKey)) {
						pvc.refresh (updateControl);						
				}
			}
		}
		return changed;
	}

	private void refreshSelectionHandlers () {
		for (SelectionHandler sh : shs) {
			sh.refresh ();
		}
	}

	public void refresh () {
		for (Enum<?> key : controls.keySet ()) {
			for (final PostValueControl pvc : controls.get (key)) {
					pvc.refresh ();
			}
		}
	}
	/**
	 * @param post
	 * @return complete list of changes for this post
	 */
	private synchronized Map<PostValueKey, String> getValues (PostTemplate post) {
		// Created on demand, so reads also add empty entries; the change checks ignore them
		// because they test for emptiness.
		if (! changes.containsKey (post)) {
			changes.put (post, new HashMap<PostValueKey, String> ());
		}
		return changes.get (post);
	}

	/**
	 * @param post
	 * @return complete list of changes for this post
	 */
	private synchronized Map<PostValueKey, String> getValues (PostWrapper post) {
		return getValues (new ManifestPostTemplate (post));
	}
	
	/**
	 * @param key
	 * @param post
	 * @return the field value
	 */
	private String getValue (PostValueKey key, PostTemplate post) {
		// A pending value hides the stored one until it is saved or undone.
		if (getValues (post).containsKey (key)) {
			return getValues (post).get (key);
		} else {
			return post.getValue (key).get ();
		}
	}
	/** @return a setting for a field in a post using this post value manager */
	public Setting getSetting (final PostValueKey key, PostWrapper post) {
		return getSetting (key, new ManifestPostTemplate (post));
	}
	
	/** @return a setting for a field in a post using this post value manager */
	public Setting getSetting (final PostValueKey key, final PostTemplate post) {
		// Writes through this setting pass through change, with the same guards and the same
		// comparison against the stored value.
		return new AbstractSettingImpl () {
			@Override
			protected String doGet () {
				return getValue (key, post);
			}
			@Override
			protected void doSet (String value) {
				change (key, post, value);
			}
		};
	}

	/**
	 * Registers and initializes a control in a specific form.
	 * @param formKey
	 * @param pvc
	 */
	public void register (final Enum<?> formKey, final PostValueControl pvc) {
		// The control receives the form's current post before it is added. It is dropped again
		// when its widget is disposed, so disposed widgets are never refreshed.
		pvc.setManager (this);
		if (posts.containsKey (formKey)) {
			pvc.setPost (posts.get (formKey));
		}
		getControls (formKey).add (pvc);
		pvc.addControlDisposeListener (new DisposeListener () {
			public void widgetDisposed (DisposeEvent e) {
				getControls (formKey).remove (pvc);
			}
		});
	}
	
	/**
	 * @param control
	 */
	public void registerButton (final Control control) {
		register (Forms.Main, new PostValueControl () {
			public void setPost (PostTemplate post) {
				control.setEnabled (! post.isRemoved ());
			}
			public void setManager (PostValueManager pvm) {}
			public void refresh (boolean updateControl) {}
			public void refresh () {}			
			public void addControlDisposeListener (DisposeListener disposeListener) {
				control.addDisposeListener (disposeListener);
			}
		});
	}
	
	/**
	 * @param formKey
	 * @param item
	 * @param keys
	 */
	public void register (Enum<?> formKey, PostViewerTab item, Enum<?> ... keys) {
		register (formKey, new PostValueTab (item, keys));
	}
	
	/**
	 * @param key
	 * @return true if the post has been changed locally (but not saved)
	 */
	public boolean isChanged (PostTemplate post, PostValueKey key) {
		return getValues (post).containsKey (key);
	}
	/**
	 * @param key
	 * @return true if the post has been changed locally (but not saved)
	 */
	public boolean isChanged (PostWrapper post, PostValueKey key) {
		return isChanged (new ManifestPostTemplate (post), key);
	}
	/** @return true if the post has been changed locally (but not saved) */
	public boolean isChanged (PostWrapper post) {
		return isChanged (new ManifestPostTemplate (post));
	}
	/** @return true if the post has been changed locally (but not saved) */
	public boolean isChanged (PostTemplate post) {
		// Only a main post has a group; any other template gives false.
		Set<PostTemplate> current = this.hierarchy.get (post);
		if (current == null) {
			return false;
		}
		for (PostTemplate pw : current) {
			Map<PostValueKey, String> changes = this.changes.get (pw);
			if (changes != null && ! changes.isEmpty ()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * @return true if there are any pending changes
	 */
	public boolean hasChanges (boolean current) {
		if (current) {
			if (this.current == null) {
				return false;
			}
			for (PostTemplate pw : this.current) {
				Map<PostValueKey, String> changes = this.changes.get (pw);
				if (changes != null && ! changes.isEmpty ()) {
					return true;
				}
			}			
		} else {
			for (Map<?, ?> change : changes.values ()) {
				if (! change.isEmpty ()) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * @param key
	 * @return true if this post field has been revised in the past
	 */
	public boolean isRevised (PostWrapper post, PostValueKey key) {
		return isRevised (new ManifestPostTemplate (post), key);
	}
	/**
	 * @param key
	 * @return true if this post field has been revised in the past
	 */
	public boolean isRevised (PostTemplate post, PostValueKey key) {
		Form<?> form = post.getForm ();
		// The revised mark is shown only for forms this client owns.
		return isOwner (form) && post.isRevised (key);
	}

	/** @return true if you are the owner of this form */
	private boolean isOwner (Form<?> form) {
		Boolean b = owner.get (form);
		// A form without an entry counts as not owned.
		return b == null ? false : b;
	}

	/**
	 * @return true if the main post is removed
	 */
	public boolean isPostRemoved () {
		// Requires a main post to have been set.
		return posts.get (Forms.Main).isRemoved ();
	}
	
	/**
	 * A pointer to a form and a post.
	 */
	public interface PostTemplate extends Serializable {
		public PostWrapper getPost ();
		public Form getForm ();
		public boolean isRevised (PostValueKey key);
		public Setting getValue (PostValueKey key);
		public void setRemoved (boolean remove);
		/** @return true if the post was removed */
		public boolean isRemoved ();
		/** Manifests changes in the post wrapper */
		public void manifestPostChanges ();
	}

}
