package renterio.regman.manager.tabs.club;

import common.T;

import modules.lodging.iface.Lodging;
import modules.lodging.impl.LodgingImpl;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.main.HeaderComposite;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

/**
 * One row per non-removed team: the team name, then either a lodging combo or a note that no
 * lodging can be chosen. A choice is written through the post value manager as the team's
 * ChosenLodgingId.
 */
public class TeamsChosenLodgingTable extends HeaderComposite
	{

	private Composite body;
	private PostViewer<?> viewer;
	private RegClubPostWrapper post;
	private SelectionHandler sh;
	/**
	 * True only while this table pushes a lodging change, so the refresh that change triggers does
	 * not rebuild the rows.
	 */
	private boolean isChanging;

	/**
	 * Registered for the Lodging form. Only refresh calls are acted on; the manager and post
	 * setters have nothing to store.
	 */
	private class PostValueControlImpl implements PostValueControl
		{
		@Override
		public void refresh()
			{
			refresh(true);
			}

		@Override
		public void refresh(boolean updateControl)
			{
			// Ignore refreshes caused by our own change
			if (isChanging) return;
			TeamsChosenLodgingTable.this.refresh();
			}

		@Override
		public void setManager(PostValueManager pvm)
			{
			}

		@Override
		public void setPost(PostValueManager.PostTemplate post)
			{
			}

		@Override
		public void addControlDisposeListener(DisposeListener disposeListener)
			{
			// The listener goes on the body, so the manager learns when this table's controls are
			// disposed.
			body.addDisposeListener(disposeListener);
			}
		}

	public TeamsChosenLodgingTable(Composite parent, int style)
		{
		super(parent, style | 0x2000000 | 0x1000000);
		this.createHeader();

		this.body = this.createBody(Composite.class, 0);
		// Two columns per team: name, then combo or note.
		GridLayout layout = new GridLayout(2, false);
		this.body.setLayout(layout);
		}

	public void createHeader()
		{
		this.setHeaderText(T.T("Valda boendeplatser"));
		this.createHeaderControl(CLabel.class, 0, false, 10);
		CLabel label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 200);
		GUI.setBold(label);
		label.setText(T.T("Vald boendeplats"));

		this.refreshHeaderBackground();
		}

	/**
	 * A null post is ignored. Each call registers another control with the manager.
	 */
	public void setPost(RegClubPostWrapper post, final PostViewer<?> viewer)
		{
		if (post == null) return;
		this.viewer = viewer;
		this.post = post;

		new SyncRunnable<Object>() {
			@Override
			public Object run()
				{
				viewer.formWrapper.pwm.register(PostViewer.Forms.Lodging, new PostValueControlImpl());
				return null;
				}
		}.start();

		this.refresh();
		}



	private void clear()
		{
		for (Control c : this.body.getChildren()) c.dispose();
		}

	/**
	 * setPost and setSelectionHandler must have been called first, because post and sh are used
	 * for every team.
	 */
	public void refresh()
		{
		new SyncRunnable<Object>() {
			@Override
			public Object run()
				{
				clear();
				return null;
				}
		}.start();

		final PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");

		for (final TeamSubPostWrapper tspw : teams)
			{

			// Each team's runnable adds exactly two cells, keeping the two-column grid aligned.
			new SyncRunnable<Object>() {
				@Override
				public Object run()
					{
					CLabel label = new CLabel(TeamsChosenLodgingTable.this.body, SWT.NONE);
					label.setText(tspw.getName().format("<*'tspw_cat'*>", TeamsChosenLodgingTable.this.sh.getCup().getFormats()).get());
					GridData data = new GridData(280, -1);
					label.setLayoutData(data);


					// With no available lodgings, a wrapping note takes the second cell instead of
					// a combo.
					if (tspw.getAvailableLodgings().size() == 0)
						{
						label = new CLabel(TeamsChosenLodgingTable.this.body, SWT.WRAP);
						data = new GridData(150, -1);
						label.setLayoutData(data);

						label.setText(T.T("Detta laget har inte bokat personer p\u00e5 n\u00e5got alternativ som till\u00e5ter val av boendeplats, eller har bokat alternativ som inte har n\u00e5gra valbara boenden"));
						}
					else
						{
						// The sentinel stands for "no choice" and is matched by identity. It is
						// always the first combo entry.
						final Object none = new Object();
						ComboViewer lodgingCombo = new ComboViewer(TeamsChosenLodgingTable.this.body, SWT.BORDER | SWT.READ_ONLY);
						lodgingCombo.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
							@Override
							public Object[] getFirst()
								{
								return new Object[] { none };
								}
						});
						NameableLabelProvider labelProvider = new NameableLabelProvider("<'name'>", lodgingCombo);

						labelProvider.setDecorator(new LabelDecorator() {
							@Override
							public String decorate(String original, Object object)
								{
								if (object == none) return T.T("Inget val");
								return original;
								}
						});

						lodgingCombo.setLabelProvider(labelProvider);
						lodgingCombo.getCombo().setVisibleItemCount(10);

						lodgingCombo.setInput(tspw.getAvailableLodgings());

						int chosen = TeamsChosenLodgingTable.this.viewer.formWrapper.pwm.getSetting(PostValueManager.PostValueKey.make(TeamSubPostWrapper.TeamFields.ChosenLodgingId), tspw).getInt();
						System.out.println("Chosen "+tspw.getName().format("<*'tspw_cat'*>", TeamsChosenLodgingTable.this.sh.getCup().getFormats()).get()+" : "+chosen);

						// Only a stored id above 0 selects a lodging; 0 or less shows "Inget val". It is
						// selected before the listener below is added, so loading a row writes nothing.
						if (chosen>0)
							lodgingCombo.setSelection(new StructuredSelection(LodgingImpl.SQL.getEntity(chosen)));
						else
							lodgingCombo.setSelection(new StructuredSelection(none));

						lodgingCombo.addSelectionChangedListener(new SelectionChangedListener() {
							@Override
							public void selectionChanged(Object object)
								{
								// The "no choice" entry stores id 0.
								int id = 0;

								if (object != none)
									id = ((Lodging)object).getId();

								// The manager is first pointed at this team's Team form, so the
								// change applies to this team.
								TeamsChosenLodgingTable.this.viewer.formWrapper.pwm.setPost(tspw, PostViewer.Forms.Team, false);
								isChanging = true;
								TeamsChosenLodgingTable.this.viewer.formWrapper.pwm.change(PostValueManager.PostValueKey.make(TeamSubPostWrapper.TeamFields.ChosenLodgingId), tspw, id+"");
								isChanging = false;
								}
						});
						}

					return null;
					}
			}.start();
			}

		// Queued after all the row runnables, so layout runs once every team row exists.
		new SyncRunnable<Object>() {
			@Override public Object run()
				{
				TeamsChosenLodgingTable.this.body.layout();
				TeamsChosenLodgingTable.this.fixLayout();
				return null;
				}
		}.start();
		}

	public void setSelectionHandler(SelectionHandler sh)
		{
		this.sh = sh;
		}

	}
