/*
 * Draws one location's label on a schedule's location axis and builds its right-click menu. The
 * constructor sizes the label from the formatted name, which a background task produces. It sets a
 * gray color shared by every instance on the display thread. A left click can widen a label that
 * is cut off. drawBodyFg writes toLarge and minimumSize during each paint, and the mouse handler
 * reads them, so a click acts on the last painted state. doShowMenu adds rename and format items
 * for every location. For Arena locations it also adds opening-hours, lines, surface, quality,
 * sub-arena and livestream items, and the livestream items depend on which streaming integration
 * the current cup has active.
 */
package renterio.schedulenew.axis;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.context.Context;
import common.log.Logga;
import common.solidtango.SolidTango;
import common.streamify.Streamify;

import java.util.Calendar;
import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.EditionLocationWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.impl.SolidTangoSourceImpl;
import modules.web.website.impl.StreamifyStreamImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.SelectionHandler;
import renterio.action.ChangeArenaNameAction;
import renterio.action.SelectionAction;
import renterio.async.AsyncTask;
import renterio.awt.CustomComponent;
import renterio.awt.StringWidthCache;
import renterio.dialog.ProgressDialog_New;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.bundle.cupmanager.actions.MoveMatchesAction;
import renterio.schedulenew.component.handles.OpeningTimeHandle;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.overlay.ArenasOverlay;
import renterio.schedulenew.overlay.CompositeWrongSizeOverlayImpl;
import renterio.util.GUI;

public class LocationComponent extends CustomComponent {
	/**
	 * drawBodyFg reads indexes 0, 1 and 2 as name, index and parent name, so callers must pass at
	 * least three providers.
	 */
	private ILabelProvider[] lps;
	public final Location location;
	private LocationAxisComponent.LocationAxis axis;
	/**
	 * Static, so all instances share it, and each constructor's display runnable assigns it again.
	 * It stays null until the first runnable runs, and drawBodyBg paints nothing while it is null.
	 */
	private static Color color;
	private SelectionHandler sh;
	/**
	 * drawBodyFg sets toLarge when the full name is wider than the component. The click handler
	 * animates only when large is false and toLarge is true.
	 */
	private boolean toLarge, large;
	/**
	 * Pixel width of the full name from the last paint; a click expands the component to this
	 * width plus 5.
	 */
	private double minimumSize;

	public LocationComponent(Location location, final LocationAxisComponent.LocationAxis axis, SelectionHandler sh, ILabelProvider ... lps) {
		this.location = location;
		this.axis = axis;
		this.sh = sh;
		this.lps = lps;
		// Starts one text line high with zero width; the async task replaces this once the
		// formatted name is known.
		setPreferredSize(0, GUI.getStringHeight(getFont(), "A"));
		// runTask fills the name field and updateGUI measures it, so updateGUI depends on the
		// value runTask stored.
		new AsyncTask() {
			private String name;

			@Override
			protected void updateGUI() {
				int width = GUI.getStringWidth(getFont(), name);
				int height = GUI.getStringHeight(getFont(), name);
				// Adds 30 px of horizontal and 6 px of vertical padding: text measuring 100x14
				// gives a preferred size of 130x20.
				setPreferredSize(new Dimension(width + 30, height + 6));
			}

			@Override
			protected void runTask() {
				// createOpeningHoursMenu uses the same pattern to label its close-day item, so
				// both show the name the same way.
				name = LocationComponent.this.location.getName().format(
						"<'name'><key='index' pre=' '><key='index2' pre=' ' format='ALPHA'>");
			}
		}.start();

		// SWT colors are created and used on the display thread, hence asyncExec. The repaint lets
		// a paint that skipped the background while color was null catch up.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				color = GUI.SWTColor(GUI.RGB_GRAY);
				repaint();
			}
		});

		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Only button 1 is handled; other buttons go on to the context menu logic in the
				// base class.
				if (e.button == 1) {
					if (!large && toLarge) {
						// The parent is laid out first so getBounds returns the laid-out position
						// before the expansion is computed from it.
						getParent().getLayoutManager().layout(getParent());

						Rectangle bounds = getBounds();
						// Keeps the label centred while it grows. For x=100, width=60 and
						// minimumSize=120, the new width is 125 and x = 100 - (int)(65/2) = 68.
						Rectangle newBounds = new Rectangle(
								bounds.x - (int) ((minimumSize + 5 - bounds.width)/2),
								bounds.y,
								(int) minimumSize + 5,
								bounds.height);

						LocationAxisLayout.MoveTask moveTask = new LocationAxisLayout.MoveTask(
								LocationComponent.this, getParent(), bounds, newBounds);

						// Moving this component to the end of the child list makes draw2d paint it
						// after its siblings, so the widened label covers its neighbours.
						getParent().getChildren().remove(LocationComponent.this);
						getParent().getChildren().add(LocationComponent.this);
						// GUI.schedule runs the move task, which carries the component from its
						// current bounds to the widened bounds.
						GUI.schedule(moveTask, 10, 30);

					} else {
						// When no expansion applies, the parent layout is re-run instead of
						// starting an animation.
						getParent().getLayoutManager().layout(getParent());
					}
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseDoubleClicked(MouseEvent e) {}
		});
	}

	@Override
	protected void doShowMenu() {
		MenuItem nameItem = createMenuItem(SWT.NONE, T.T("Byt namn..."),
				new ChangeArenaNameAction(sh, location).getSelectionAction());
		nameItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Repaints the whole axis after a rename so that the label and any neighbours
				// sized from it redraw.
				getParent().repaint();
			}
		});
		createFormatMenu(location, sh);
		// The menus below, streaming included, all act on an Arena.
		if (!(location instanceof Arena)) {
			return;
		}
		createOpeningHoursMenu();
		createSizesMenu(location);
		createQualityMenu(location);
		createSubArenaMenu(location);
		// SolidTango is checked before Streamify, so a cup with both active gets only the
		// SolidTango items. The Departments behaviour picks the per-match variant over the
		// live-source variant.
		if (SolidTango.isActiveFor(Context.getContext().getCup())) {
			if (SolidTango.SolidTangoBehaviour.fromCup(Context.getContext().getCup()) == SolidTango.SolidTangoBehaviour.Departments) {
				createSeparator();
				createStreamingMenuDepartments(getEntityLocation());
			} else {
				createSeparator();
				createSolidtangoStreamingMenu(getEntityLocation());
			}
		} else if (Streamify.isActiveFor(Context.getContext().getCup())) {
			createSeparator();
			createStreamifyStreamingMenu(getEntityLocation());
		}
	}

	private void createOpeningHoursMenu() {
		// The shown day is taken from the start time of the schedule's y-axis span and mapped to
		// an edition day. Every streaming menu below uses the same lookup.
		final Calendar cal = (Calendar) axis.getSchedule().getYAxis().getAxisSpan().get(AxisSpan.SpanType.startTime);
		final EditionDay day = sh.getEdition().getEditionDay(cal.getTime());
		// This requires the location to be an Arena. doShowMenu calls this menu only for Arena
		// locations.
		final Arena arena = (Arena) getEntityLocation();

		createSeparator();
		final OpeningHours oh = arena.getOpeningHours();
		final Schedule schedule = axis.getSchedule();
		// A negative opening time means none is set for the day, so the set-opening-time item
		// appears only then.
		if (oh.getOpeningTime(day) < 0) {
			final ScheduleViewer viewer = schedule.getScheduleViewer();
			Action action = new Action(T.T("Ställ in öppetid")) {
				@Override
				public void run() {
					// Sets 1000*60*60*8 = 28,800,000 ms, eight hours. It then adds a handle so the
					// user can drag the time in the viewer.
					arena.getOpeningHours().setOpeningTime(day, 1000 * 60L * 60 * 8);
					OpeningTimeHandle handle = new OpeningTimeHandle(viewer, arena, day);
					schedule.addScheduleHandle(handle);
				}
			};
			createMenuItem(SWT.NONE, action.getText(), new SelectionAction(action));
		}

		// The check state reflects oh.isClosed(day). Checking sets the day's max game count to 0,
		// and unchecking removes the limit. The two overlays and the viewer are then refreshed so
		// the closed state is redrawn.
		createMenuItem(SWT.CHECK, T.T("Stäng X den Y/Z", oh.getArena().getName().format("<'name'><key='index' pre=' '><key='index2' pre=' ' format='ALPHA'>"), day.getDay(), day.getMonth()), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (((MenuItem) e.widget).getSelection()) {
					oh.setMaxGameCount(day, 0);
				} else {
					oh.removeMaxGameCount(day);
				}
				schedule.getOverlay(ArenasOverlay.class).refresh();
				schedule.getOverlay(CompositeWrongSizeOverlayImpl.class).refresh();
				schedule.getScheduleViewer().refresh(true);
			}
		}, oh.isClosed(day));

		// The move action receives the viewer's change set, so moved matches are recorded there.
		createMenuItem(SWT.NONE, T.T("Flytta matcher..."),
				new MoveMatchesAction(sh, axis.getSchedule().getScheduleViewer().getChanges(), arena, day).getSelectionAction());
	}

	/**
	 * Lists every Size entity as a check item whose state comes from loc.supports. Each toggle
	 * adds or removes that size on the arena.
	 */
	private void createSizesMenu(final Location loc) {
		Menu menu;
		if (loc instanceof Arena) {
			createSeparator();
			menu = createSubMenuItem(T.T("Linjer"));
			for (final Size size : SizeImpl.SQLAll.getEntities(Size.class)) {
				MenuItem item = new MenuItem(menu, SWT.CHECK);
				item.setSelection(loc.supports(size));
				item.setText(size.getName().get("name"));
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						MenuItem item = (MenuItem) e.widget;
						if (item.getSelection()) {
							((Arena) loc).addSupportedSize(size);
						} else {
							((Arena) loc).removeSupportedSize(size);
						}
					}
				});
			}
			menu = createSubMenuItem(T.T("Underlag"));
			final Arena arena = (Arena) loc;
			// An arena whose parent equals its location is top level; only top-level arenas get
			// surface items, marked by matching their current surface.
			if (arena.getParent().equals(arena.getLocation())) {
				for (final Surface surface : Surface.SQLAll.getEntities(Surface.class)) {
					MenuItem item = new MenuItem(menu, SWT.CHECK);
					item.setSelection(arena.getSurface().equals(surface));
					item.setText(surface.getName().get("name"));
					item.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							MenuItem item = (MenuItem) e.widget;
							if (item.getSelection()) {
								arena.setSurface(surface);
							} else {
								arena.setSurface(surface);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Offered only for top-level arenas. The counts are 0 and 2 to 8, and a split into one smaller
	 * field is not offered.
	 */
	private void createSubArenaMenu(final Location loc) {
		if (loc instanceof Arena && loc.getParent().equals(loc.getLocation())) {
			createSeparator();
			Menu menu = createSubMenuItem(T.T("Dela upp i"));
			createSizesMenuItem(menu, (Arena) loc, 0);
			createSizesMenuItem(menu, (Arena) loc, 2);
			createSizesMenuItem(menu, (Arena) loc, 3);
			createSizesMenuItem(menu, (Arena) loc, 4);
			createSizesMenuItem(menu, (Arena) loc, 5);
			createSizesMenuItem(menu, (Arena) loc, 6);
			createSizesMenuItem(menu, (Arena) loc, 7);
			createSizesMenuItem(menu, (Arena) loc, 8);
		}
	}

	/**
	 * The item is checked when the arena's current child count for the edition equals size.
	 * Because SWT check items fire on uncheck too, clicking the checked item also applies that
	 * count. refreshLocations then rebuilds the axis so the new sub-arenas appear.
	 */
	private void createSizesMenuItem(Menu menu, final Arena arena, final int size) {
		MenuItem item = new MenuItem(menu, SWT.CHECK);
		int current = arena.getChildren(sh.getEdition()).size();
		item.setSelection(current == size);
		if (size == 0) {
			item.setText(T.T("Inga mindre planer"));
		} else {
			item.setText(T.T("X mindre planer", size));
		}
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				elw.setSubArenaCount(arena, size, sh.getEdition());
				axis.refreshLocations();
			}
		});
	}

	/**
	 * Quality runs from 5, best, down to 1, worst, with 3 as normal.
	 */
	private void createQualityMenu(Location loc) {
		Menu menu;
		if (loc instanceof Arena) {
			createSeparator();
			menu = createSubMenuItem(T.T("Kvalitet"));
			createQualityMenuItem(menu, (Arena) loc, T.T("++ Mycket bra"), 5);
			createQualityMenuItem(menu, (Arena) loc, T.T("+ Bra"), 4);
			createQualityMenuItem(menu, (Arena) loc, T.T("Normal"), 3);
			createQualityMenuItem(menu, (Arena) loc, T.T("- Dålig"), 2);
			createQualityMenuItem(menu, (Arena) loc, T.T("-- Mycket dålig"), 1);
		}
	}

	/**
	 * Acts only when an item becomes checked; unchecking the current quality leaves the arena
	 * unchanged.
	 */
	private void createQualityMenuItem(Menu menu, final Arena arena, String name, final int quality) {
		MenuItem item = new MenuItem(menu, SWT.CHECK);
		item.setSelection(arena.getQuality() == quality);
		item.setText(name);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MenuItem item = (MenuItem) e.widget;
				if (item.getSelection()) {
					arena.setQuality(quality);
				}
			}
		});
	}

	/**
	 * matches is read once when the menu is built, for the shown day only. The two today actions
	 * use that list, and the all-days action fetches matches per edition day when it runs.
	 */
	private void createStreamingMenuDepartments(final Location loc) {
		final Cup cup = Context.getContext().getCup();
		final Calendar cal = (Calendar) axis.getSchedule().getYAxis().getAxisSpan().get(AxisSpan.SpanType.startTime);
		final EditionDay day = sh.getEdition().getEditionDay(cal.getTime());
		final Arena arena = (Arena) loc;
		final List<Match> matches = arena.getMatches(day);
		
		
		Action createLiveSource = new Action(T.T("Create livestreams for todays games in SolidTango")) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						// A match without a livestream gets one created, and a match that has one
						// gets its description updated. A failure on one match is logged and
						// reported, and the loop goes on to the next match.
						progress.begin(T.T("Creating livestreams"), T.T("Creating livestreams"), 0);
						try {
							for (Match match : matches) {
								if (!SolidTango.matchHasLivestream(match)) {
									try {
										SolidTango.createLivestream(cup, match);
										progress.work(1);
										progress.increase(T.T("Nr of created livestreams"), 1);
									} catch (Exception e) {
										Logga.Crash(e);
										progress.message(T.T("Creating livestreams"), ProgressListener.ProgressPriority.Error,
												T.T("Error while creating livestream for X", match.getMatchNumber().getMatchNr()), null);
										e.printStackTrace();
									}
								} else {
									SolidTango.updateLiveStreamDescription(cup, match, false);
									progress.work(1);
									progress.increase(T.T("Nr of updated livestreams"), 1);
								}
							}
							progress.end(null);
						} catch (Exception e) {
							Logga.Crash(e);
							progress.message(T.T("Creating livestreams"), ProgressListener.ProgressPriority.Error,
							T.T("Could not create livestreams in SolidTango"), null);
						}
						progress.end(null);
					}
				});
				// The schedule is repainted after the dialog call so changed livestream state can
				// show.
				axis.getSchedule().repaint();
			}
		};
		
		Action createLiveSources = new Action(T.T("Create livestreams for all days in SolidTango")) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						// The outer total is the number of days, and each day opens a nested
						// progress sized by its matches. For 3 days with 4 matches each, the outer
						// bar advances by one when each day's nested progress ends.
						List<EditionDay> days = sh.getEdition().getEditionDays();
						progress.begin(T.T("Creating livestreams"), T.T("Creating livestreams"), days.size());
						try {
							for (EditionDay day : days) {
								final List<Match> matches = arena.getMatches(day);
								progress.begin(T.T("Creating livestreams"), T.T("Creating livestreams"), matches.size());
								for (Match match : matches) {
									if (!SolidTango.matchHasLivestream(match)) {
										try {
											SolidTango.createLivestream(cup, match);
											progress.work(1);
											progress.increase(T.T("Nr of created livestreams"), 1);
										} catch (Exception e) {
											Logga.Crash(e);
											progress.message(T.T("Creating livestreams"), ProgressListener.ProgressPriority.Error,
													T.T("Error while creating livestream for X", match.getMatchNumber().getMatchNr()), null);
											e.printStackTrace();
										}
									} else {
										SolidTango.updateLiveStreamDescription(cup, match, false);
										progress.work(1);
										progress.increase(T.T("Nr of updated livestreams"), 1);
									}
								}
								progress.end(null);
								progress.work(1);
							}
							progress.end(null);
						} catch (Exception e) {
							Logga.Crash(e);
							progress.message(T.T("Creating livestreams"), ProgressListener.ProgressPriority.Error,
									T.T("Could not create livestreams in SolidTango"), null);
						}
						progress.end(null);
					}
				});
				axis.getSchedule().repaint();
			}
		};
		
		// Acts on the day's matches captured at menu time and unpublishes only matches that have a
		// livestream. work(1) counts every match, so the bar reaches the full match count.
		Action removeLiveSource = new Action(T.T("Remove todays livestreams from SolidTango")) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						progress.begin(T.T("Remove livestreams"), T.T("Remove livestreams"), 0);
						try {
							// The inner catch reports the first failing unpublish and stops the
							// loop; the outer catch also writes a crash log.
							try {
								progress.begin(T.T("Removing livestreams"), T.T("Removing livestreams"), matches.size());
								for (Match match : matches) {
									if (SolidTango.matchHasLivestream(match)) {
										SolidTango.unpublishLivestream(cup, match);
										progress.increase(T.T("Nr of removed livestreams"), 1);
									}
									progress.work(1);
								}
								progress.end(null);
								progress.message(T.T("Removing livestreams"), ProgressListener.ProgressPriority.Information,
										T.T("Removed livestream"), null);
							} catch (Exception e) {
								progress.message(T.T("Removing livestreams"), ProgressListener.ProgressPriority.Error,
										T.T("Could not remove livestreams from SolidTango"), null);
							}
						} catch (Exception e) {
							Logga.Crash(e);
							progress.message(T.T("Removing livestreams"), ProgressListener.ProgressPriority.Error,
									T.T("Could not remove livestreams from SolidTango. Please contact our support."), null);
						}
						progress.end(null);
					}
				});
				axis.getSchedule().repaint();
			}
		};
		
		// Each item takes its enabled state from its Action; a JFace Action is enabled unless set
		// otherwise.
		createMenuItem(SWT.NONE, createLiveSource.getText(), new SelectionAction(createLiveSource)).setEnabled(createLiveSource.isEnabled());
		createMenuItem(SWT.NONE, createLiveSources.getText(), new SelectionAction(createLiveSources)).setEnabled(createLiveSources.isEnabled());
		createMenuItem(SWT.NONE, removeLiveSource.getText(), new SelectionAction(removeLiveSource)).setEnabled(removeLiveSource.isEnabled());
	}

	/**
	 * Works through one live source per arena and edition, linked to the edition days it covers.
	 * The create title depends on whether such a source already exists.
	 */
	private void createSolidtangoStreamingMenu(final Location loc) {
		final Cup cup = Context.getContext().getCup();
		final Calendar cal = (Calendar) axis.getSchedule().getYAxis().getAxisSpan().get(AxisSpan.SpanType.startTime);
		final EditionDay day = sh.getEdition().getEditionDay(cal.getTime());
		final Arena arena = (Arena) loc;
		final List<Match> matches = arena.getMatches(day);
		
		SolidTangoSourceImpl.hasSource(arena, day, sh.getEdition().getId());
		boolean hasLiveSource = SolidTangoSourceImpl.hasSource(arena, sh.getEdition().getId());

		String createTitle = hasLiveSource ? T.T("Lägg till dagens matcher i SolidTango") : T.T("Skapa livekälla i SolidTango"); 
		Action createLiveSource = new Action(createTitle) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						progress.begin(T.T("Skapa livekälla"), T.T("Skapa livekälla och lägg till livestreams"), 0);
						try {
							// The source is resolved in order: the edition's source, then one
							// found for the arena earlier, then the arena's LiveSourceId setting
							// when not blank, and only then a new remote source. The chosen source
							// then gets the shown day added, and livestreams are created for
							// matches that lack one.
							SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, sh.getEdition().getId());
							if (source == null) {
								// Check if we ever made a livesource before, then reuse it.
								final SolidTangoSource oldSource = SolidTangoSourceImpl.findOldSource(arena);
								if (oldSource != null) {
									source = SolidTangoSourceImpl.construct(cup, sh.getEdition(), arena, oldSource.getSourceId());
									progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Använde redan skapad livekälla i SolidTango. ID: X", source.getSourceId()), null);
								} else {
									final String liveSourceId = arena.getSetting("LiveSourceId").get();
									if (!StringUtils.isBlank(liveSourceId)) {
										source = SolidTangoSourceImpl.construct(cup, sh.getEdition(), arena, liveSourceId);
										progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Använde redan skapad livekälla i SolidTango. ID: X", source.getSourceId()), null);
									} else {
										// Create livesource in SolidTango
										source = SolidTango.createLivesource(cup, arena, sh.getEdition());
										progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Skapade livekälla i SolidTango. ID: X", source.getSourceId()), null);
									}
								}
							} else {
								progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Använde redan skapad livekälla i SolidTango. ID: X", source.getSourceId()), null);
							}
							// Add edition day to source
							source.addEditionDay(day);
							progress.begin(T.T("Lägg till livestreams"), T.T("Lägg till livestreams"), matches.size());
							for (Match match : matches) {
								if (!SolidTango.matchHasLivestream(match)) {
									try {
										SolidTango.createLivestream(cup, match);
										progress.work(1);
										progress.increase(T.T("Antal tillagda livestreams"), 1);
									} catch (Exception e) {
										Logga.Crash(e);
										progress.message(T.T("Lägga till livestream"), ProgressListener.ProgressPriority.Error, T.T("Det gick inte att lägga till livestreamen"), null);
										e.printStackTrace();
									}
								}
								progress.work(1);
							}
							progress.end(null);
						} catch (Exception e) {
							Logga.Crash(e);
							progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Error,
							T.T("Lyckades inte skapa livekälla i SolidTango"), null);
						}
						progress.end(null);
					}
				});
				axis.getSchedule().repaint();
			}
		};
		// Creating stays enabled even when a source exists, because it also adds today's matches
		// to that source.
		createLiveSource.setEnabled(true);
		
		
		SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, sh.getEdition().getId());
		// With more than one edition day on the source, removing only drops today's matches. For
		// example, a source covering 2 days shows the today title.
		String removeTitle = (source != null && source.getEditionDaysCount() > 1) ? T.T("Ta bort dagens matcher från SolidTango") : T.T("Ta bort livekälla från SolidTango");
		Action removeLiveSource = new Action(removeTitle) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						// Checked again when the task runs, since the source can change between
						// building the menu and the click. The day is removed from the source
						// before livestreams are unpublished, so a failed unpublish leaves the day
						// already detached.
						if (SolidTangoSourceImpl.hasSource(arena, sh.getEdition().getId())) {
							progress.begin(T.T("Ta bort livekälla"), T.T("Ta bort livekälla och och livestreams"), 0);
							SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, sh.getEdition().getId());
							source.removeEditionDay(day);
							try {
								try {
									progress.begin(T.T("Tar bort livestreams"), T.T("Tar bort livestreams"), matches.size());
									for (Match match : matches) {
										if (SolidTango.matchHasLivestream(match)) {
											SolidTango.unpublishLivestream(cup, match);
											progress.increase(T.T("Antal borttagna livestreams"), 1);
										}
										progress.work(1);
									}
									progress.end(null);
									progress.message(T.T("Ta bort livestreams"), ProgressListener.ProgressPriority.Information,
											T.T("Tog bort livestreams"), null);
								} catch (Exception e) {
									progress.message(T.T("Ta bort livestreams"), ProgressListener.ProgressPriority.Error,
											T.T("Lyckades inte ta bort streams från SolidTango"), null);
								}
							} catch (Exception e) {
								Logga.Crash(e);
								progress.message(T.T("Ta bort livekälla"), ProgressListener.ProgressPriority.Error,
										T.T("Lyckades inte ta bort livekälla från SolidTango. Kontakta gärna Nils på 0700-000000."), null);
							}
						}
						progress.end(null);
					}
				});
				axis.getSchedule().repaint();
			}
		};
		// Removal is enabled only when the edition has a source for this arena.
		removeLiveSource.setEnabled(SolidTangoSourceImpl.hasSource(arena, sh.getEdition().getId()));
		
		
		createMenuItem(SWT.NONE, createLiveSource.getText(), new SelectionAction(createLiveSource)).setEnabled(createLiveSource.isEnabled());
		createMenuItem(SWT.NONE, removeLiveSource.getText(), new SelectionAction(removeLiveSource)).setEnabled(removeLiveSource.isEnabled());
	}

	/**
	 * Same structure as the SolidTango menu but with broadcasts. hasLiveStreamToday is captured
	 * when the menu is built and both disables the create item and skips the work inside the task.
	 */
	private void createStreamifyStreamingMenu(final Location loc) {
		final Cup cup = Context.getContext().getCup();
		final Calendar cal = (Calendar) axis.getSchedule().getYAxis().getAxisSpan().get(AxisSpan.SpanType.startTime);
		final EditionDay day = sh.getEdition().getEditionDay(cal.getTime());
		final Arena arena = (Arena) loc;
		final List<Match> matches = arena.getMatches(day);
		
		boolean hasLiveStreamToday = StreamifyStreamImpl.hasStream(arena, day, sh.getEdition().getId());
		boolean hasLiveStream = StreamifyStreamImpl.hasStream(arena, sh.getEdition().getId());

		String createTitle = hasLiveStream ? T.T("Lägg till dagens matcher i Streamify") : T.T("Skapa livekälla i Streamify"); 
		Action createLiveSource = new Action(createTitle) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						progress.begin(T.T("Skapa livekälla"), T.T("Skapa livekälla och lägg till livestreams"), 0);
						if (!hasLiveStreamToday) {
							try {
								// Reuses the edition's stream when one exists and creates one
								// otherwise. The shown day is then added, and broadcasts are
								// created for matches without one.
								StreamifyStream source = StreamifyStreamImpl.getStream(arena, sh.getEdition().getId());
								if (source == null) {
									source = Streamify.createLivestream(cup, arena, sh.getEdition());
									progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Skapade livekälla i Streamify. ID: X", source.getStreamId()), null);
								} else {
									progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Information, T.T("Använde redan skapad livekälla i Streamify. ID: X", source.getStreamId()), null);
								}
								// Add edition day to source
								source.addEditionDay(day);
								progress.begin(T.T("Lägg till livestreams"), T.T("Lägg till livestreams"), matches.size());
								for (Match match : matches) {
									if (!Streamify.matchHasBroadCast(match)) {
										try {
											Streamify.createBroadcast(cup, match);
											progress.work(1);
											progress.increase(T.T("Antal tillagda broadcasts"), 1);
										} catch (Exception e) {
											Logga.Crash(e);
											progress.message(T.T("Lägga till broadcast"), ProgressListener.ProgressPriority.Error, T.T("Det gick inte att lägga till en broadcast"), null);
											e.printStackTrace();
										}
									}
									progress.work(1);
								}
								progress.end(null);
							} catch (Exception e) {
								Logga.Crash(e);
								progress.message(T.T("Skapa livekälla"), ProgressListener.ProgressPriority.Error,
										T.T("Lyckades inte skapa livekälla i Streamify"), null);
							}
						}
						progress.end(null);
					}
				});
				axis.getSchedule().repaint();
			}
		};
		createLiveSource.setEnabled(!hasLiveStreamToday);
		
		
		StreamifyStream source = StreamifyStreamImpl.getStream(arena, sh.getEdition().getId());
		String removeTitle = (source != null && source.getEditionDaysCount() > 1) ? T.T("Ta bort dagens matcher från Streamify") : T.T("Ta bort livekälla från Streamify");
		Action removeLiveSource = new Action(removeTitle) {
			@Override
			public void run() {
				ProgressDialog_New.run(new LocalTask() {
					@Override
					public void run(ProgressListener progress) {
						// After today's broadcasts are removed, a stream with no edition days left
						// is deleted only when sourcesCount is exactly 1. That count comes from
						// SolidTangoSourceImpl.countSources plus one when the stream id equals a
						// non-blank LiveSourceId setting. For example, 0 counted sources and a
						// matching id gives 1 and the stream is removed, while 1 counted source
						// and a matching id gives 2 and it is kept.
						if (StreamifyStreamImpl.hasStream(arena, sh.getEdition().getId())) {
							progress.begin(T.T("Ta bort livekälla"), T.T("Ta bort livekälla och och broadcasts"), 0);
							StreamifyStream source = StreamifyStreamImpl.getStream(arena, sh.getEdition().getId());
							source.removeEditionDay(day);
							try {
								try {
									progress.begin(T.T("Tar bort broadcasts"), T.T("Tar bort broadcasts"), matches.size());
									for (Match match : matches) {
										if (Streamify.matchHasBroadCast(match)) {
											Streamify.removeBroadcast(cup, match);
											progress.increase(T.T("Antal borttagna broadcasts"), 1);
										}
										progress.work(1);
									}
									progress.end(null);
									progress.message(T.T("Ta bort broadcasts"), ProgressListener.ProgressPriority.Information,
											T.T("Tog bort broadcasts"), null);
								} catch (Exception e) {
									progress.message(T.T("Ta bort broadcasts"), ProgressListener.ProgressPriority.Error,
											T.T("Lyckades inte ta bort broadcasts från Streamify"), null);
								}
								if (!source.hasEditionDays()) {
									int sourcesCount = SolidTangoSourceImpl.countSources(arena);
									if (source.getStreamId().equals(arena.getSetting("LiveSourceId").get()) && !StringUtils.isBlank(arena.getSetting("LiveSourceId").get())) {
										sourcesCount++;
									}
									if (sourcesCount == 1) {
										source.remove();
										source.removeLiveStream();
										progress.message(T.T("Ta bort livekälla"), ProgressListener.ProgressPriority.Information,
												T.T("Livekälla borttagen används inte någon dag"), null);
									}
								}
							} catch (Exception e) {
								Logga.Crash(e);
								progress.message(T.T("Ta bort livekälla"), ProgressListener.ProgressPriority.Error,
										T.T("Lyckades inte ta bort livekälla från Streamify. Kontakta gärna Nils på 0700-000000."), null);
							}
						}
						progress.end(null);
					}
				});
				axis.getSchedule().repaint();
			}
		};
		removeLiveSource.setEnabled(StreamifyStreamImpl.hasStream(arena, sh.getEdition().getId()));
		
		
		createMenuItem(SWT.NONE, createLiveSource.getText(), new SelectionAction(createLiveSource)).setEnabled(createLiveSource.isEnabled());
		createMenuItem(SWT.NONE, removeLiveSource.getText(), new SelectionAction(removeLiveSource)).setEnabled(removeLiveSource.isEnabled());
	}

	@Override
	protected void drawBodyBg(Graphics graphics) {
		if (color != null) {
			Color bg = null;
			if (location instanceof Arena && colorer != null)
				bg = colorer.getColor(((Arena)location).getSupportedSizes());
			else
				bg = color;
			// A gradient runs from the top-left in bg to the bottom-right in white. The pattern
			// holds an OS resource and is disposed once the fill is done.
			Pattern pattern = new Pattern(Display.getCurrent(), 0, 0, getSize().width, getSize().height, bg, GUI.SWTColor(GUI.RGB_WHITE));
			graphics.setBackgroundPattern(pattern);
			int diff = 6;
			int maxheight = (getParent().getSize().height - diff) / 2;
			Dimension preferred = getPreferredSize();
			// With a parent 60 px high and a preferred height of 20, maxheight = 27 and commonSize
			// = min(25, 24) - 3 = 21. A component under 21 px is filled entirely, and a taller one
			// fills only a bottom band of 22 px. At height 40 that band starts at y = 18.
			int commonSize = Math.min(maxheight - 2, preferred.height + 4) - 3;
			Rectangle rect = null;
			System.err.println(getSize().height + " " + commonSize);
			if (getSize().height < commonSize) {
				rect = new Rectangle(0, 0, getSize().width, getSize().height);
			} else {
				rect = new Rectangle(0, getSize().height - commonSize - 1, getSize().width, commonSize + 1);
			}
			graphics.fillRoundRectangle(rect, 10, 10);
			pattern.dispose();
			graphics.setAlpha(calcAlpha(0.3f));
			graphics.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			// Width and height are reduced by 1 so the outline falls inside the component's
			// pixels.
			graphics.drawRoundRectangle(new Rectangle(rect.x, rect.y, rect.width - 1, rect.height - 1), 10, 10);
		}
	}

	/**
	 * Each cache measures one role of string in drawBodyFg.
	 */
	private StringWidthCache nameWidth = new StringWidthCache();
	private StringWidthCache indexWidth = new StringWidthCache();
	private StringWidthCache textWidth = new StringWidthCache();
	private StringWidthCache topWidth = new StringWidthCache();
	/**
	 * Set through setColorer; while null, drawBodyBg uses the shared gray.
	 */
	private LocationAxisColorer colorer;

	@Override
	protected void drawBodyFg(Graphics graphics) {
		// The index is cleaned by falling back to the name when blank and stripping the parent
		// name. Groups like "(++)", "(-)" or "()" are then removed and the result trimmed, and an
		// empty result falls back to the parent name. For example, index "Main 3 (++)" with parent
		// "Main" becomes "3".
		String name = lps[0].getText(location);
		String index = lps[1].getText(location);
		String parentName = lps[2].getText(location);
		if (index.trim().isEmpty())
			index = name;
		index = index.replace(parentName, "");
		index = index.replaceAll("\\((\\++|\\-+|)\\)", "").trim();
		if (index.isEmpty())
			index = parentName;
		String text = "";
		int nameW = nameWidth.getWidth(graphics, name);
		indexWidth.getWidth(graphics, index);
		int height = graphics.getFontMetrics().getHeight();
		// The full name is shown when it fits, and the shorter index otherwise.
		if (nameW < getSize().width)
			text += name;
		else
			text += index;
		
		int textW = textWidth.getWidth(graphics, text);
		int width = getSize().width;
		int topW = textW;
		String topText = text;
		// Shorten the text with an ellipsis until it fits the width
		if (textW > width) {
			for (int i = text.length(); i > 0; i--) {
				topText = text.substring(0, i) + "…";
				topW = topWidth.getWidth(graphics, topText);
				if (topW < width) {
					break;
				}
			}
		}
		
		// These values feed the click handler's decision to expand and its target width.
		toLarge = nameW > getSize().width;
		minimumSize = nameW;
		
		graphics.setAlpha(calcAlpha(1f));
		graphics.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		// A margin of 12 here against 6 in drawBodyBg gives a lower threshold. For a parent 60 px
		// high and a preferred height of 20, maxheight = 24 and commonSize = min(22, 24) - 3 = 19.
		int diff = 12;
		int maxheight = (getParent().getSize().height - diff) / 2;
		Dimension preferred = getPreferredSize();
		int commonSize = Math.min(maxheight - 2, preferred.height + 4) - 3;
		// A short component draws the untruncated text opaque near the top, left-aligned at x=3
		// when too wide so its start stays visible, or centred otherwise. A taller one draws the
		// ellipsized text centred at the top at alpha 150.
		if (getSize().height < commonSize) {
			graphics.setAlpha(255);
			if (location instanceof Location) {
				if (textW > getSize().width)
					graphics.drawString(text, 3, 2);
				else
					graphics.drawString(text, getSize().width/2 - textW/2, 2);
			} else {
				graphics.drawString(text, getSize().width/2 - textW/2, getSize().height/2 - height/2);
			}
		} else {
			graphics.setAlpha(150);
			graphics.drawString(topText, getSize().width/2 - topW/2, 0);
		}
	}

	@Override
	protected void drawFooterBg(Graphics graphics) {}

	@Override
	protected void drawFooterFg(Graphics graphics) {}

	@Override
	protected void drawHeaderBg(Graphics graphics) {}

	@Override
	protected void drawHeaderFg(Graphics graphics) {}

	@Override
	protected void drawHoover(Graphics graphics) {
		graphics.setAlpha(calcAlpha(0.4f));
		graphics.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
		graphics.setLineWidth(Math.round(3f));
		graphics.drawRectangle(1, 1, getSize().width - 3, getSize().height - 3);
	}

	@Override
	protected void drawSelected(Graphics graphics) {}

	@Override
	protected void drawSelectedNotHoover(Graphics graphics) {}

	@Override
	public void setBounds(Rectangle rectangle) {
		super.setBounds(rectangle);
	}

	/**
	 * The menu builders reach the location through this method and cast it to Arena where needed.
	 */
	public Location getEntityLocation() {
		return location;
	}

	/**
	 * Takes effect on the next paint of the background; no repaint is triggered here.
	 */
	public void setColorer(LocationAxisColorer colorer) {
		this.colorer = colorer;
	}
}
