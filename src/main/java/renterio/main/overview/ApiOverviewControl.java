/*
 * An SWT panel shows the API consumers attached to the selected edition and lets the user connect
 * or disconnect named consumers, switch their live-sync on or off, and push a full sync of arenas,
 * matches or API messages. setSelectionHandler must be called before any button is used, because
 * every handler reads the stored selection handler for the current edition, sub cup and cup. Each
 * handler changes consumer state and then calls setSelectionHandler again, which reloads the
 * consumer list and queue size and relabels all buttons. Consumers are identified only by their
 * exact name. SolidTango and Streamify are kept apart: while one is connected, the other's connect
 * button is disabled.
 */
package renterio.main.overview;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.log.Logga;
import common.solidtango.SolidTango;
import common.streamify.Streamify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.api.ApiManager;
import modules.web.api.ApiMessage;
import modules.web.api.ApiUtils;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.impl.SolidTangoSourceImpl;
import modules.web.website.impl.StreamifyStreamImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.main.HeaderComposite;

/**
 * A header panel whose body is one input grid. The constructor builds every button with its
 * listener, and refreshGUI later sets the labels and enabled states.
 */
public class ApiOverviewControl extends HeaderComposite {
	
	/**
	 * Source of the current edition, sub cup and cup. It stays null until setSelectionHandler is
	 * called, and every listener and lookup dereferences it.
	 */
	private SelectionHandler sh;
	private ColumnGrid body;
	
	private Label consumerCountLabel;
	/**
	 * Filled by refresh and read by refreshGUI, so it is only valid after the first refresh has
	 * run.
	 */
	private List<ApiConsumer> consumers;
	/**
	 * Size of the API change queue for the current edition, shown in apiChangesLabel.
	 */
	private int apiChangesSize;
	private Label apiChangesLabel;

	/**
	 * Connect buttons get their text only in refreshGUI, so they show no caption until a selection
	 * handler has been set.
	 */
	private Button connectSportswik;
	private Button connectSportswikTest;
	private Button setSportswikEditionCreated;
	private Button setSportswikTestEditionCreated;
	private Button fullSyncToSportswik;
	private Button fullSyncToSportswikTest;
	
	private Button connectSolidTango;
	private Button setSolidTangoEditionCreated;
	private Button fullSyncSolidTango;
	
	private Button connectTestConsumer;

	private Button connectStreamify;
	private Button setStreamifyEditionCreated;
	private Button fullSyncStreamify;
	
	public ApiOverviewControl(Composite parent, int style) {
		super(parent, style);
		
		setHeaderText(T.T("API"));
		setHeaderImage("images/silk/world.png");
		
		// All controls live in this one column grid, and refreshGUI re-packs it after the texts
		// change.
		body = createBody(ColumnGrid.class, 0);
		
		InputGrid ig;
		ig = body.createControl(InputGrid.class, 0, false);
		
		{
			consumerCountLabel = ig.createInputControl("Consumers:", Label.class, 0);
			apiChangesLabel = ig.createInputControl("Api Changes queue:", Label.class, 0);
		}

		RowGrid rg;
		
		{
			// Each row is an input control holding a RowGrid, so two related buttons can sit side
			// by side.
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			connectSportswik = rg.createControl(Button.class, 0, true);
			connectSportswik.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Acts as a toggle. If a consumer named Sportswik is already attached to the
					// edition, the edition is removed from it. Otherwise the global Sportswik
					// consumer is looked up among all consumers, and the cup and then the edition
					// are added to it.
					ApiConsumer sportswik = getEditionSportswik();
					if (sportswik != null) {
						sportswik.removeEdition(sh.getEdition());
						setSelectionHandler(sh);
					} else {
						sportswik = getSportswik();
						sportswik.addCup(sh.getEdition().getCup());
						sportswik.addEdition(sh.getEdition());
						// Re-running setSelectionHandler reloads the consumers, so the button text
						// flips between Connect and Disconnect.
						setSelectionHandler(sh);
						
						// Make sure that the forms only has
						// captains.
						RegClubForm<?> form = RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup());
	
						form.getFormTasks().remove(StandardForm.FormTasks.PlayerTask);
						form.setStatus(Revision.Status.APPROVED);
					}
				}
			});
			
			connectSportswikTest = rg.createControl(Button.class, 0, true);
			connectSportswikTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same toggle as the Sportswik button, but it matches the consumer named
					// SportswikTest.
					ApiConsumer sportswikTest = getEditionSportswikTest();
					if (sportswikTest != null) {
						sportswikTest.removeEdition(sh.getEdition());
						setSelectionHandler(sh);
					} else {
						sportswikTest = getSportswikTest();
						sportswikTest.addCup(sh.getEdition().getCup());
						sportswikTest.addEdition(sh.getEdition());
						setSelectionHandler(sh);
						
						// Make sure that the forms only has
						// captains.
						RegClubForm<?> form = RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup());
	
						form.getFormTasks().remove(StandardForm.FormTasks.PlayerTask);
						form.setStatus(Revision.Status.APPROVED);
					}
				}
			});
		}
		
		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			setSportswikEditionCreated = rg.createControl(Button.class, 0, true);
			setSportswikEditionCreated.setText("Turn on live-sync");
			setSportswikEditionCreated.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Live-sync is read as on when getEditionCreated is greater than 0. For
					// example, a value of 0 leads to setEditionCreated, and the next refresh shows
					// "Turn OFF livesync". If the consumer is not attached, only an error dialog
					// appears.
					ApiConsumer sportswik = getEditionSportswik();
					Edition ed = sh.getEdition();
					if (sportswik != null) {
						long created = sportswik.getEditionCreated(ed);
						if (created > 0) {
							sportswik.unsetEditionCreated(ed);
						} else {
							sportswik.setEditionCreated(ed);
						}
						setSelectionHandler(sh);
					} else {
						MessageDialog.openMessage("Fel", "Sportswik consumern fanns inte på editionen..");
					}
				}
			});
			
			setSportswikTestEditionCreated = rg.createControl(Button.class, 0, true);
			setSportswikTestEditionCreated.setText("Turn on live-sync");
			setSportswikTestEditionCreated.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same toggle as above, applied to the SportswikTest consumer.
					ApiConsumer sportswikTest = getEditionSportswikTest();
					Edition ed = sh.getEdition();
					if (sportswikTest != null) {
						long created = sportswikTest.getEditionCreated(ed);
						if (created > 0) {
							sportswikTest.unsetEditionCreated(ed);
						} else {
							sportswikTest.setEditionCreated(ed);
						}
						setSelectionHandler(sh);
					} else {
						MessageDialog.openMessage("Fel", "Sportswik consumern fanns inte på editionen..");
					}
				}
			});
		}
		
		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			fullSyncToSportswik = rg.createControl(Button.class, 0, true);
			fullSyncToSportswik.setText("Synca om till Sportswik");
			fullSyncToSportswik.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The LocalTask builds a full sync result for the edition and sub cup, turns
					// it into messages addressed to the consumer, and hands them to ApiManager to
					// send. The dialog is opened before run so that progress is visible.
					// refreshGUI enables this button only while the consumer is attached.
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							ApiConsumer sportswik = getEditionSportswik();
							ApiUtils.ApiFullResult result = ApiUtils.generateFullSync(sportswik, sh.getEdition(), sh.getSubCup(), pl);
							List<ApiMessage> msgs = result.buildMessages(sportswik);
							ApiManager.me().send(msgs);
						}
					});

					dialog.open();
					dialog.run();
				}
			});
			
			fullSyncToSportswikTest = rg.createControl(Button.class, 0, true);
			fullSyncToSportswikTest.setText("Synca om till SportswikTest");
			fullSyncToSportswikTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Identical flow to the Sportswik full sync, but it targets the consumer
					// attached as SportswikTest.
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							ApiConsumer sportswikTest = getEditionSportswikTest();
							ApiUtils.ApiFullResult result = ApiUtils.generateFullSync(sportswikTest, sh.getEdition(), sh.getSubCup(), pl);
							List<ApiMessage> msgs = result.buildMessages(sportswikTest);
							ApiManager.me().send(msgs);
						}
					});

					dialog.open();
					dialog.run();
				}
			});
			
		}
		
		ig.createSeparator();

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			connectTestConsumer = rg.createControl(Button.class, 0, true);
			connectTestConsumer.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Unlike the Sportswik connect, this also calls setEditionCreated right away,
					// so the test consumer starts with live-sync on.
					ApiConsumer ac = getEditionTestConsumer();
					if (ac != null) {
						ac.removeEdition(sh.getEdition());
						setSelectionHandler(sh);
					} else {
						ac = getTestConsumer();
						ac.addCup(sh.getEdition().getCup());
						ac.addEdition(sh.getEdition());
						ac.setEditionCreated(sh.getEdition());
						setSelectionHandler(sh);
					}
				}
			});
		}
		
		ig.createSeparator();

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			connectSolidTango = rg.createControl(Button.class, 0, true);
			connectSolidTango.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// When no SolidTango consumer is attached, none is looked up among all
					// consumers. Instead a dialog creates it. A result above 0 from open() returns
					// with nothing changed. Otherwise the dialog's task runs inline with a plain
					// ProgressAdapter, and the consumer it produced gets the cup and edition.
					ApiConsumer solidtango = getEditionSolidTango();
					if (solidtango != null) {
						solidtango.removeEdition(sh.getEdition());
						setSelectionHandler(sh);
					} else {
						if (solidtango == null) {
							CreateSolidTangoConsumerDialog dialog = new CreateSolidTangoConsumerDialog();
							if (dialog.open() > 0) {
								return;
							} else {
								dialog.getTask().run(new ProgressAdapter());
								solidtango = dialog.getConsumer();
							}
						}
						solidtango.addCup(sh.getEdition().getCup());
						solidtango.addEdition(sh.getEdition());
						setSelectionHandler(sh);
					}
				}
			});
		}

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			rg.removeMargins(); // Disable all margins
			fullSyncSolidTango = rg.createControl(Button.class, 0, true);
			fullSyncSolidTango.setText(T.T("Synka alla arenor och matcher till SolidTango"));
			// The sync logic is in FullSyncSolidTangoHandler below.
			fullSyncSolidTango.addSelectionListener(new FullSyncSolidTangoHandler());
		}

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			setSolidTangoEditionCreated = rg.createControl(Button.class, 0, true);
			setSolidTangoEditionCreated.setText("Turn on live-sync");
			setSolidTangoEditionCreated.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same created-timestamp toggle as for Sportswik, applied to the SolidTango
					// consumer.
					ApiConsumer solidtango = getEditionSolidTango();
					Edition ed = sh.getEdition();
					if (solidtango != null) {
						long created = solidtango.getEditionCreated(ed);
						if (created > 0) {
							solidtango.unsetEditionCreated(ed);
						} else {
							solidtango.setEditionCreated(ed);
						}
						setSelectionHandler(sh);
					} else {
						MessageDialog.openMessage("Fel", "SolidTango consumern fanns inte på editionen..");
					}
				}
			});
		}

		ig.createSeparator();

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			connectStreamify = rg.createControl(Button.class, 0, true);
			connectStreamify.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Mirrors the SolidTango connect flow, using CreateStreamifyConsumerDialog to
					// create the consumer.
					ApiConsumer streamify = getEditionStreamify();
					if (streamify != null) {
						streamify.removeEdition(sh.getEdition());
						setSelectionHandler(sh);
					} else {
						if (streamify == null) {
							CreateStreamifyConsumerDialog dialog = new CreateStreamifyConsumerDialog();
							if (dialog.open() > 0) {
								return;
							} else {
								dialog.getTask().run(new ProgressAdapter());
								streamify = dialog.getConsumer();
							}
						}
						streamify.addCup(sh.getEdition().getCup());
						streamify.addEdition(sh.getEdition());
						setSelectionHandler(sh);
					}
				}
			});
		}

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			rg.removeMargins(); // Disable all margins
			fullSyncStreamify = rg.createControl(Button.class, 0, true);
			fullSyncStreamify.setText(T.T("Synka alla arenor och matcher till Streamify"));
			// The sync logic is in FullSyncStreamifyHandler below.
			fullSyncStreamify.addSelectionListener(new FullSyncStreamifyHandler());
		}

		{
			rg = ig.createInputControl("NO LABEL", RowGrid.class, 0);
			setStreamifyEditionCreated = rg.createControl(Button.class, 0, true);
			setStreamifyEditionCreated.setText("Turn on live-sync");
			setStreamifyEditionCreated.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same created-timestamp toggle, applied to the Streamify consumer.
					ApiConsumer streamify = getEditionStreamify();
					Edition ed = sh.getEdition();
					if (streamify != null) {
						long created = streamify.getEditionCreated(ed);
						if (created > 0) {
							streamify.unsetEditionCreated(ed);
						} else {
							streamify.setEditionCreated(ed);
						}
						setSelectionHandler(sh);
					} else {
						MessageDialog.openMessage("Fel", "Streamify consumern fanns inte på editionen..");
					}
				}
			});
		}
	}
	
	/**
	 * Stores the handler, then starts an AsyncTask. runTask fills consumers and apiChangesSize
	 * through refresh, and updateGUI then writes them into the widgets through refreshGUI. Every
	 * listener calls this after a change so that the labels match the stored state.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		new AsyncTask() {
			@Override
			protected void updateGUI() {
				refreshGUI();
			}
			
			@Override
			protected void runTask() {
				refresh();
			}
		}.start();
	}
	
	private void refresh() {
		// Both queries are keyed by the current edition's id. They throw if sh or its edition is
		// null.
		consumers = ApiConsumerImpl.byEditionId(sh.getEdition().getId());
		apiChangesSize = ApiManager.me().getApiChangesQueueSize(sh.getEdition().getId());
	}
	
	private void refreshGUI() {
		// Layout is redone on the body and on two ancestor levels, so that changed button texts
		// get room in the enclosing header panel.
		body.pack();
		body.layout();
		body.getParent().layout();
		body.getParent().getParent().layout();
		// For example, three attached consumers give the label "3 st".
		consumerCountLabel.setText(consumers.size() + " st");
		apiChangesLabel.setText(apiChangesSize + " st");
		
		{
			// With Sportswik connected, the live-sync and full-sync buttons are enabled, and the
			// live-sync label shows the action a click would take.
			boolean hasSportswik = getEditionSportswik() != null;
			if (hasSportswik) {
				connectSportswik.setText("Disonnect Sportswik");
				setSportswikEditionCreated.setEnabled(true);
				if (getEditionSportswik().getEditionCreated(sh.getEdition()) > 0) {
					setSportswikEditionCreated.setText("Turn OFF livesync");
				} else {
					setSportswikEditionCreated.setText("Turn ON livesync");
				}
				fullSyncToSportswik.setEnabled(true);
			} else {
				connectSportswik.setText("Connect Sportswik");
				setSportswikEditionCreated.setEnabled(false);
				fullSyncToSportswik.setEnabled(false);
			}

			boolean hasSolidTango = getEditionSolidTango() != null;
			boolean hasStreamify = getEditionStreamify() != null;
			// The exclusivity between SolidTango and Streamify comes only from these enabled
			// flags. An unconnected SolidTango can be connected only while Streamify is absent,
			// and the Streamify branch below applies the mirror rule.
			if (hasSolidTango) {
				connectSolidTango.setText("Disonnect SolidTango");
				setSolidTangoEditionCreated.setEnabled(true);
				fullSyncSolidTango.setEnabled(true);
				if (getEditionSolidTango().getEditionCreated(sh.getEdition()) > 0) {
					setSolidTangoEditionCreated.setText("Turn OFF livesync");
				} else {
					setSolidTangoEditionCreated.setText("Turn ON livesync");
				}
			} else {
				connectSolidTango.setText("Connect SolidTango");
				connectSolidTango.setEnabled(!hasStreamify);
				setSolidTangoEditionCreated.setEnabled(false);
				fullSyncSolidTango.setEnabled(false);
			}

			if (hasStreamify) {
				connectStreamify.setText("Disonnect Streamify");
				setStreamifyEditionCreated.setEnabled(true);
				fullSyncStreamify.setEnabled(true);
				if (getEditionStreamify().getEditionCreated(sh.getEdition()) > 0) {
					setStreamifyEditionCreated.setText("Turn OFF livesync");
				} else {
					setStreamifyEditionCreated.setText("Turn ON livesync");
				}
			} else {
				connectStreamify.setText("Connect Streamify");
				connectStreamify.setEnabled(!hasSolidTango);
				setStreamifyEditionCreated.setEnabled(false);
				fullSyncStreamify.setEnabled(false);
			}
			
			// The test consumer has no live-sync or full-sync buttons, so only its text changes.
			boolean hasTestConsumer = getEditionTestConsumer() != null;
			if (hasTestConsumer) {
				connectTestConsumer.setText("Disonnect TestConsumer");
			} else {
				connectTestConsumer.setText("Connect TestConsumer");
			}
		}

		{
			// Same enable and label logic as for Sportswik, applied to the SportswikTest buttons.
			boolean hasSportswikTest = getEditionSportswikTest() != null;
			if (hasSportswikTest) {
				connectSportswikTest.setText("Disonnect SportswikTest");
				setSportswikTestEditionCreated.setEnabled(true);
				if (getEditionSportswikTest().getEditionCreated(sh.getEdition()) > 0) {
					setSportswikTestEditionCreated.setText("Turn OFF livesync");
				} else {
					setSportswikTestEditionCreated.setText("Turn ON livesync");
				}
				fullSyncToSportswikTest.setEnabled(true);
			} else {
				connectSportswikTest.setText("Connect SportswikTest");
				setSportswikTestEditionCreated.setEnabled(false);
				fullSyncToSportswikTest.setEnabled(false);
			}
		}
	}

	/**
	 * Scans every consumer and returns the first whose name equals "Sportswik" exactly, including
	 * case, or null if there is none. The getEdition variants scan only the consumers attached to
	 * the current edition.
	 */
	public ApiConsumer getSportswik() {
		List<ApiConsumer> consumers = ApiConsumerImpl.getAll();
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("Sportswik")) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Returns the edition's Sportswik consumer, or null. refreshGUI uses this null check to decide
	 * whether Sportswik counts as connected.
	 */
	public ApiConsumer getEditionSportswik() {
		List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(sh.getEdition().getId());
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("Sportswik")) {
				return c;
			}
		}
		return null;
	}

	public ApiConsumer getSportswikTest() {
		List<ApiConsumer> consumers = ApiConsumerImpl.getAll();
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("SportswikTest")) {
				return c;
			}
		}
		return null;
	}
	
	public ApiConsumer getEditionSportswikTest() {
		List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(sh.getEdition().getId());
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("SportswikTest")) {
				return c;
			}
		}
		return null;
	}
	
	public ApiConsumer getEditionSolidTango() {
		List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(sh.getEdition().getId());
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("SolidTango")) {
				return c;
			}
		}
		return null;
	}
	
	public ApiConsumer getEditionStreamify() {
		List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(sh.getEdition().getId());
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("Streamify")) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Matches the name "Testconsumer" exactly. Because equals is case-sensitive, a consumer
	 * spelled any other way is not found.
	 */
	public ApiConsumer getTestConsumer() {
		List<ApiConsumer> consumers = ApiConsumerImpl.getAll();
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("Testconsumer")) {
				return c;
			}
		}
		return null;
	}
	
	public ApiConsumer getEditionTestConsumer() {
		List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(sh.getEdition().getId());
		for (ApiConsumer c: consumers) {
			if (c.getName().equals("Testconsumer")) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Requires SolidTango to be attached. For every arena of the edition, it finds or creates a
	 * SolidTango live source, adds every play day to that source, and creates a livestream for
	 * each match that has none. Afterwards it switches live-sync on and refreshes.
	 */
	private class FullSyncSolidTangoHandler extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			ApiConsumer solidtango = getEditionSolidTango();
			if (solidtango == null) {
				MessageDialog.openMessage( 
						T.T("SolidTango"), 
						T.T("SolidTango är inte aktiverat på cupen") );
				return;
			}

			// Captured as final so the anonymous task can use the edition that was selected at
			// click time.
			final Edition ed = sh.getEdition();
			ProgressDialog_New.run(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					Cup cup = sh.getCup();
					
					// A set removes duplicates. The loop walks a copy, so adding children while
					// iterating does not disturb the iteration. Only direct children of the
					// top-level arenas are added: if arena A has child B and B has child C, then A
					// and B are included but C is not.
					Set<Arena> arenas = new HashSet<>( ArenaImpl.getAllByEdition(ed) );
					for ( Arena a: new ArrayList<>(arenas) ) {
						// Add sub arenas also
						arenas.addAll(a.getChildren(ArenaImpl.class, ed));
					}
					
					List<EditionDay> days = ed.getPlayDays();
					// The progress total is 1 plus the number of arenas. Each arena reports one
					// unit of work at the end of its loop.
					pl.begin(T.T("Går igenom arenor"), T.T("Går igenom arenor"), 1 + arenas.size());
					for ( Arena a: arenas ) {
						pl.begin(T.T("Skapar livekälla"), T.T("Skapar livekälla"), 1);
						
						// Sources are resolved in this order: an existing source for this arena
						// and edition; else a new one reusing the id of an older source for the
						// arena; else the arena's LiveSourceId setting if it is not blank; else a
						// live source newly created in SolidTango.
						SolidTangoSource source = SolidTangoSourceImpl.getSource(a, sh.getEdition().getId());
						if ( source == null ) {
							SolidTangoSource oldSource =  SolidTangoSourceImpl.findOldSource(a);
							if ( oldSource != null ) {
								source = SolidTangoSourceImpl.construct(cup, sh.getEdition(), a, oldSource.getSourceId());
							} else {
								String liveSourceId = a.getSetting("LiveSourceId").get();
								if ( !StringUtils.isBlank(liveSourceId) ) {
									source = SolidTangoSourceImpl.construct(cup, sh.getEdition(), a, liveSourceId);
									pl.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Använde redan skapad livekälla i SolidTango. ID: X", source.getSourceId()), null );
								} else {
									source = SolidTango.createLivesource(cup, a, sh.getEdition());
									pl.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Skapade livekälla i SolidTango. ID: X", source.getSourceId()), null );
								}
							}
						}
						pl.work(1);
						pl.end(null);
						
						pl.begin(T.T("Går igenom dagar för X", a.getNameString()), T.T("Går igenom dagar för X", a.getNameString()), days.size());
						for ( EditionDay editionDay: days ) {
							// Every play day is added to the source, including days on which this
							// arena has no matches.
							source.addEditionDay(editionDay);
							List<Match> matches = a.getMatches(editionDay);
							pl.begin( T.T("Skapar streams för X", T.date_12july( editionDay.getDate() ) ), T.T("Skapar streams för X", T.date_12july( editionDay.getDate() ) ), matches.size() );
							for ( Match m: matches ) {
								// Matches that already have a livestream are skipped. A failed
								// creation is logged and reported as an error in the progress
								// dialog, and the loop goes on to the next match.
								if ( !SolidTango.matchHasLivestream(m) ) {
									try {
										SolidTango.createLivestream(cup, m);
										pl.work(1);
										pl.increase( T.T("Antal tillagda livestreams"), 1);
									} catch ( Exception e ) {
										Logga.Crash(e);
										pl.message( T.T("Lägga till livestream"), ProgressListener.ProgressPriority.Error, T.T("Det gick inte att lägga till livestreamen"), null );
										e.printStackTrace();
									}
								}
								pl.work(1);
							}
							pl.end(null);
							pl.work(1);
						}
						
						pl.end(null);
						pl.work(1);
					}
					pl.end(null);
				}
			});
			// Live-sync is switched on after ProgressDialog_New.run returns, even if some
			// livestreams failed, since those exceptions are caught inside the loop.
			solidtango.setEditionCreated(ed);
			setSelectionHandler(sh);
		}
	}

	/**
	 * Follows the same pattern as the SolidTango sync, but creates Streamify streams per arena and
	 * broadcasts per match.
	 */
	private class FullSyncStreamifyHandler extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			ApiConsumer streamify = getEditionStreamify();
			if (streamify == null) {
				MessageDialog.openMessage( 
						T.T("Streamify"), 
						T.T("Streamify är inte aktiverat på cupen") );
				return;
			}

			final Edition ed = sh.getEdition();
			ProgressDialog_New.run(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					Cup cup = sh.getCup();
					// Unlike the SolidTango sync, only the edition's arenas are used here, with no
					// child arenas added.
					List<Arena> arenas = ArenaImpl.getAllByEdition(ed);
					List<EditionDay> days = ed.getPlayDays();
					pl.begin(T.T("Går igenom arenor"), T.T("Går igenom arenor"), 1 + arenas.size());
					for ( Arena a: arenas ) {
						pl.begin(T.T("Skapar stream"), T.T("Skapar stream"), 1);
						
						// Uses the same four-step resolution as the SolidTango sync: existing
						// stream, then an old stream's id, then the LiveSourceId setting, then a
						// new Streamify stream.
						StreamifyStream source = StreamifyStreamImpl.getStream(a, sh.getEdition().getId());
						if ( source == null ) {
							StreamifyStream oldSource =  StreamifyStreamImpl.findOldStream(a);
							if ( oldSource != null ) {
								source = StreamifyStreamImpl.construct(cup, sh.getEdition(), a, oldSource.getStreamId());
							} else {
								String liveSourceId = a.getSetting("LiveSourceId").get();
								if ( !StringUtils.isBlank(liveSourceId) ) {
									source = StreamifyStreamImpl.construct(cup, sh.getEdition(), a, liveSourceId);
									pl.message(T.T("Skapa stream"), ProgressListener.ProgressPriority.Information, T.T("Använde redan skapad stream i Streamify. ID: X", source.getStreamId()), null );
								} else {
									source = Streamify.createLivestream(cup, a, sh.getEdition());
									pl.message(T.T("Skapa stream"), ProgressListener.ProgressPriority.Information, T.T("Skapade stream i Streamify. ID: X", source.getStreamId()), null );
								}
							}
						}
						pl.work(1);
						pl.end(null);
						
						pl.begin(T.T("Går igenom dagar för X", a.getNameString()), T.T("Går igenom dagar för X", a.getNameString()), days.size());
						for ( EditionDay editionDay: days ) {
							source.addEditionDay(editionDay);
							List<Match> matches = a.getMatches(editionDay);
							pl.begin( T.T("Skapar broadcasts för X", T.date_12july( editionDay.getDate() ) ), T.T("Skapar broadcasts för X", T.date_12july( editionDay.getDate() ) ), matches.size() );
							for ( Match m: matches ) {
								// Matches that already have a broadcast are skipped. Failures are
								// logged and reported, and processing continues.
								if ( !Streamify.matchHasBroadCast(m) ) {
									try {
										Streamify.createBroadcast(cup, m);
										pl.work(1);
										pl.increase( T.T("Antal tillagda broadcasts"), 1);
									} catch ( Exception e ) {
										Logga.Crash(e);
										pl.message( T.T("Lägga till broadcast"), ProgressListener.ProgressPriority.Error, T.T("Det gick inte att lägga till broadcast"), null );
										e.printStackTrace();
									}
								}
								pl.work(1);
							}
							pl.end(null);
							pl.work(1);
						}
						
						pl.end(null);
						pl.work(1);
					}
					pl.end(null);
				}
			});
			// As with SolidTango, live-sync is switched on once the sync dialog has finished, and
			// the panel is then refreshed.
			streamify.setEditionCreated(ed);
			setSelectionHandler(sh);
		}
	}

}
