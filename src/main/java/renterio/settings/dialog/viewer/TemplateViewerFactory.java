/*
 * Builds the settings dialog's template list: a tree viewer in a stack-layout container, with a
 * row of controls under it for adding, removing, importing, clearing and reordering templates.
 * buildTemplateViewer sorts the given settings holders into groups by isMulti, hierarchy
 * permissions and class annotations, registers each with a TemplateHierarchyManager, and wires
 * every control through that manager and the models it resolves. An ALL marker row may head the
 * list, and getListSelection turns it into the model's current templates or drops it from a
 * multi-selection, so handlers act on templates rather than the marker. Selection listeners on the
 * viewer keep the controls' enabled state in step with the selection and pass template selections
 * on to the caller's listener, and TemplateViewer hands the built widgets back.
 */
package renterio.settings.dialog.viewer;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.imports.XLSParser;
import common.log.Logga;
import common.sort.Weight;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.async.AsyncSorter;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.ImportTemplateParserListener;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.ClearAll;
import renterio.settings.dialog.annotations.Import;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsTemplateHidden;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;
import renterio.splitbutton.SplitButton;
import renterio.swtbling.widgets.CustomElementDataProvider;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.GUI;

public class TemplateViewerFactory {
	/**
	 * Only static members are used, so no instances are made.
	 */
	private TemplateViewerFactory() {
	}

	/**
	 * Marker row shown first when the main holder has select-all; handlers recognise it with
	 * equals and strip or expand it through getListSelection.
	 */
	public final static String ALL = T.T("(Välj alla)");

	/**
	 * Carries the widgets made by buildTemplateViewer; a wrapper from fromStructuredViewer has
	 * only viewer set, so hideLink does nothing for it because containerStack stays null.
	 */
	public static class TemplateViewer {
		public StructuredViewer viewer;
		private ColumnGrid viewerColumn;
		private Hyperlink link;
		public ColumnGrid infoColumn;
		public Composite container;
		public StackLayout containerStack;
		/**
		 * Each listener is called with the menu item's or button's SelectionEvent after a new
		 * template is created and initialised, and before the viewer refreshes and selects it.
		 */
		public List<SelectionListener> addListeners = new ArrayList<>();

		/**
		 * Returns null for a null viewer, otherwise a wrapper whose other fields stay null.
		 */
		public static TemplateViewer fromStructuredViewer(StructuredViewer v) {
			if (v == null)
				return null;

			TemplateViewer tv = new TemplateViewer();
			tv.viewer = v;
			return tv;
		}

		private TemplateViewer() {
		}

		/**
		 * Selecting ALL fires the viewer's selection listener, which widens the selection to ALL
		 * plus every root template of the main model.
		 */
		public void showLink() {
			viewer.setSelection(new StructuredSelection(ALL), true);
		}

		/**
		 * Putting the viewer column on top changes what container.computeSize reports, so the
		 * container and an ancestor three levels up both re-layout to pick up the new size.
		 */
		public void hideLink() {
			if (containerStack != null) {
				containerStack.topControl = viewerColumn;

				container.layout();

				container.getParent().getParent().getParent().layout();
			}
		}
	}

	/**
	 * Precondition: pathHolders must hold at least one holder whose isMulti is true, or
	 * mainHolders.get(0) throws IndexOutOfBoundsException; the first such holder is main, whose
	 * model is the viewer input and whose settings choose single or multi selection and the ALL
	 * row.
	 */
	@SuppressWarnings({ "rawtypes", "serial" })
	public static TemplateViewer buildTemplateViewer(
			List<SettingsHolder<?>> pathHolders, final SuperModel supermodel,
			Composite top,
			final ISelectionChangedListener templateSelectionChangedListener) {

		final TemplateViewer tv = new TemplateViewer();

		final StackLayout containerStack = new StackLayout();

		// StackLayout sizes a container to its largest child, so this override reports only the
		// top control's size and the hidden column cannot enlarge the container.
		final Composite container = new Composite(top, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return containerStack.topControl.computeSize(wHint, hHint,
						changed);
			}
		};

		container.setLayout(containerStack);

		List<SettingsHolder<?>> mainHolders = new ArrayList<>();
		List<SettingsHolder<?>> addRemoveHolders = new ArrayList<>();
		List<SettingsHolder<?>> importHolders = new ArrayList<>();
		List<SettingsHolder<?>> clearAllHolders = new ArrayList<>();

		// Only the first multi holder is used, as main.
		for (SettingsHolder<?> sh : pathHolders) {
			if (sh.isMulti())
				mainHolders.add(sh);
		}

		final SettingsHolder<?> main = mainHolders.get(0);

		// The viewer column starts on top; the info column is built here but left underneath,
		// reachable by the caller through the returned fields.
		ColumnGrid viewerColumn = new ColumnGrid(container, SWT.NONE);

		containerStack.topControl = viewerColumn;

		final ColumnGrid infoColumn = new ColumnGrid(container, SWT.NONE);

		infoColumn.setPack(false);

		Hyperlink infoLink = infoColumn.createControl(Hyperlink.class,
				SWT.NONE, false);
		infoLink.setText(T.T("Gemensamma inställningar [Mer detaljer]"));

		GUI.setBold(infoLink);

		Label infoLabel = infoColumn.createControl(Label.class, SWT.WRAP, false);

		((GridData) infoLabel.getLayoutData()).horizontalIndent = 24;

		// The indent of 24 set above lines the grey help text up under the bold link text.
		GUI.setGray(infoLabel);
		infoLabel
				.setText(T
						.T("Just nu ändrar du inställningar för alla klasser på en gång.\nVill du ha särskilda inställningar på någon klass kan du klicka på [Mer detaljer].\n\nI listan som dyker upp finns den några knep för att göra det lättare att hantera de olika inställningarna:\n1. Håll inne Ctrl-knappen samtidigt som du klickar på en klass för att välja flera klasser samtidigt\n2. Dubbeklicka på en klass för att välja alla som har samma inställningar "));

		// The main holder's template class becomes the root the hierarchy manager measures the
		// other holders against.
		final Class<? extends ITemplate> mainTemplateType = main.getModel()
				.getTemplateClass();

		final TemplateHierarchyManager hierarchyManager = new TemplateHierarchyManager(
				mainTemplateType);

		// Each holder is registered before mayAddTo is asked about it, in one pass, so a holder is
		// checked while later holders are not yet registered; add/remove needs multi, mayAddTo and
		// permission, while import and clear-all need only the class annotation.
		for (SettingsHolder<?> sh : pathHolders) {
			hierarchyManager.register(sh.getModel(), sh);

			if (sh.isMulti() && hierarchyManager.mayAddTo(sh)
					&& sh.hasPermission())
				addRemoveHolders.add(sh);

			if (sh.getClass().getAnnotation(Import.class) != null)
				importHolders.add(sh);

			if (sh.getClass().getAnnotation(ClearAll.class) != null)
				clearAllHolders.add(sh);
		}

		int type = SWT.BORDER | SWT.FULL_SELECTION;

		// Multiple selection is allowed unless the main holder asks for single selection.
		if (!main.multiIsSelectSingle())
			type |= SWT.MULTI;

		final TreeViewer templateViewer = viewerColumn.createViewer(
				TreeViewer.class, type, true, 250);

		final TemplateContentProvider tcp = new TemplateContentProvider(
				hierarchyManager);

		// The extra provider puts the ALL marker ahead of the template content provider's
		// elements, or nothing when select-all is off.
		templateViewer.setContentProvider(new ExtraItemProvider(tcp) {
			@Override
			public Object[] getFirst() {
				if (main.hasSelectAll())
					return new Object[] { ALL };
				else
					return new Object[] {};
			}
		});

		// An element passes when parentElement is null or its class lacks SettingsTemplateHidden;
		// only elements with a parent and that annotation are hidden.
		templateViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (parentElement == null
						|| element.getClass().getAnnotation(
								SettingsTemplateHidden.class) == null)
					return true;
				else
					return false;
			}
		});

		// Columns come only from holders with permission; with none, a single-text label provider
		// is used instead.
		TableColumnManager colman = new TableColumnManager();

		for (SettingsHolder<?> sh : pathHolders) {
			if (sh.hasPermission())
				sh.addColumns(colman);
		}

		if (colman.hasColumns()) {
			templateViewer.getTree().setHeaderVisible(true);

			colman.addColumnsToTableViewer(templateViewer);

			templateViewer.setLabelProvider(colman
					.getLabelProvider(templateViewer));
		} else
			templateViewer.setLabelProvider(new StandardLabelProvider() {
				@Override
				public String getText(Object object) {
					// A null element becomes the empty string, and an empty text shows the
					// placeholder prompt instead of a blank row.
					String value = Util.coalesce(object, "").toString();

					if (Util.isNullOrEmpty(value))
						return T.T("-=Fyll i information=-");
					else
						return value;
				}
			});

		// Removed templates stay in their models but are hidden; non-template rows such as ALL
		// always pass.
		templateViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof ITemplate)
					return !((ITemplate) element).isRemoved();
				else
					return true;
			}
		});

		// Forwards template selections to the caller; a lone ALL is first widened, and that
		// setSelection fires this listener again with several elements, so the second pass strips
		// ALL and forwards the templates.
		templateViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						StructuredSelection selection = (StructuredSelection) event
								.getSelection();

						List<Object> selectionList = new ArrayList<>(
								selection.toList());

						// Example: main model holds a, b, c; selecting only ALL sets [ALL, a, b,
						// c], the re-fired event goes to the else branch, and the caller gets [a,
						// b, c]; with an empty model all has size 1, nothing is reselected and
						// nothing is forwarded.
						if (selectionList.size() == 1
								&& selectionList.get(0).equals(ALL)) {
							Object[] elements = tcp.getElements(main.getModel());

							List<Object> all = new ArrayList<>(
									Arrays.asList(elements));

							all.add(0, ALL);

							if (all.size() > 1)
								templateViewer
										.setSelection(new StructuredSelection(
												all));
						} else {
							selectionList = getListSelection(selection,
									main.getModel());

							templateSelectionChangedListener
									.selectionChanged(new SelectionChangedEvent(
											event.getSelectionProvider(),
											new StructuredSelection(
													selectionList)));
						}
					}
				});

		// Input is set after providers, filters and the forwarding listener, so the first
		// population already uses them.
		templateViewer.setInput(main.getModel());

		// Button row under the tree; every action control below is created into it in order.
		RowGrid rg = viewerColumn.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();

		CLabel l;

		// With more than one add/remove holder, one drop-down button gets a menu item per holder;
		// otherwise each holder the manager lets be added to gets its own button.
		if (addRemoveHolders.size() > 1) {
			final SplitButton button = rg.createControl(SplitButton.class,
					SWT.DROP_DOWN, false);
			GUI.setImage(button, "images/silk/add.png");
			button.setText(T.T("Lägg till..."));

			// Places the help bubbles to the right of the open drop-down menu: getLocation reads
			// the menu's width through a reflective call to Menu's non-public getBounds, and on
			// any failure logs it and uses a width of 270 instead; the size is zero so the bubble
			// is placed by location alone.
			CustomElementDataProvider provider = new CustomElementDataProvider() {
				@Override
				public Point getSize() {
					return new Point(0, 0);
				}

				@Override
				public Control getPaintedElement() {
					return button;
				}

				@Override
				public Point getLocation() {
					Point shellLocation = button.getShell().getLocation();

					try {
						Method m = Menu.class.getDeclaredMethod("getBounds");

						m.setAccessible(true);

						Rectangle r = (Rectangle) m.invoke(button.getMenu());

						return button.toDisplay(new Point(-shellLocation.x
								+ r.width, -shellLocation.y - 3));
					} catch (Exception e) {
						Logga.Crash(e);
						return button.toDisplay(new Point(-shellLocation.x
								+ 270, -shellLocation.y - 3));
					}
				}
			};

			// Shared by all menu items, so hiding the menu or arming another item can fade every
			// bubble.
			final Set<Bubble> bubbles = new HashSet<>();

			button.getMenu().addMenuListener(new MenuAdapter() {
				@Override
				public void menuHidden(MenuEvent e) {
					for (Bubble bubble : bubbles) {
						bubble.fadeOut();
					}
				}
			});

			// Item text is element 0 of the holder's AddRemove value; element 1 is read later as
			// the remove button's label.
			for (final SettingsHolder<? extends ITemplate> sh : addRemoveHolders) {
				AddRemove addRemove = sh.getClass().getAnnotation(
						AddRemove.class);

				final RequireTemplateType requireType = sh.getClass()
						.getAnnotation(RequireTemplateType.class);

				SettingsHelp helpAnnotation = sh.getClass().getAnnotation(
						SettingsHelp.class);

				MenuItem item = new MenuItem(button.getMenu(), SWT.NONE);

				String addText = T.T_pure(addRemove.value()[0]);

				item.setText(addText);

				// The help title falls back to the item's add text through coalesceString, and the
				// short help follows on the next line.
				if (helpAnnotation != null) {
					String help = "'''" + Util.coalesceString(T.T_pure(helpAnnotation.title()), addText) + "'''\n"
							+ T.T_pure(helpAnnotation.shortHelp());

					final Bubble mainBubble = Bubble.createBubbleForCustomWidget(provider, help).setVerticalLocation(
							VerticalLocation.BELOW).setCenteringEdge(CenteringEdge.LEFT).setFontHeight(12);

					bubbles.add(mainBubble);

					// Arming an item fades every other bubble and shows its own, so at most one
					// help bubble is shown at a time from these handlers.
					item.addArmListener(new ArmListener() {
						public void widgetArmed(ArmEvent e) {
							for (Bubble bubble : bubbles) {
								if (bubble != mainBubble)
									bubble.fadeOut();
							}
							mainBubble.show();
						}
					});
				} else {
					// Items without help still fade all bubbles, so a bubble from a previously
					// armed item does not linger.
					item.addArmListener(new ArmListener() {
						public void widgetArmed(ArmEvent e) {
							for (Bubble bubble : bubbles) {
								bubble.fadeOut();
							}
						}
					});
				}

				// The new template is created with the type from RequireTemplateType, initialised
				// and announced first; the viewer is refreshed before selecting it because it can
				// only select an element it already shows.
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						ITemplate template = sh.getModel().create(
								requireType.value());

						sh.init(template);

						for (SelectionListener listener : tv.addListeners) {
							listener.widgetSelected(e);
						}

						templateViewer.refresh();

						templateViewer.setSelection(new StructuredSelection(
								template));

						templateViewer.getTree().showSelection();

						sh.setFocus();
					}
				});
			}
		} else {
			// Buttons whose template class has a parent class start disabled and only add once
			// exactly one template is selected and accepted as a parent.
			for (final SettingsHolder<?> sh : hierarchyManager
					.getSettingsHolders()) {
				final boolean needsParent = hierarchyManager.getParentClass(sh
						.getModel().getTemplateClass()) != null;

				if (hierarchyManager.mayAddTo(sh)) {
					final Button button = rg.createControl(Button.class,
							SWT.NONE, false);
					button.setText(hierarchyManager.getAddTitle(sh));
					button.setEnabled(!needsParent);

					GUI.setImage(button, "images/silk/add.png");

					button.addSelectionListener(new SelectionAdapter() {
						@SuppressWarnings("unchecked")
						@Override
						public void widgetSelected(SelectionEvent e) {
							// With exactly one selected template, the new object is attached to
							// the compatible parent found for it, then its siblings under that
							// parent are re-ranked when ordering is enabled; other selection sizes
							// do nothing.
							if (needsParent) {
								StructuredSelection selection = (StructuredSelection) templateViewer
										.getSelection();

								List<Object> selectionList = getListSelection(
										selection, sh.getModel());

								if (selectionList.size() == 1) {
									ITemplate object = sh.getModel().create();

									sh.init(object);

									ITemplate selected = ((ITemplate) selectionList
											.get(0));

									ITemplate parent = hierarchyManager
											.getCompatibleParent(sh, selected);
									if (parent == null)
										throw new IllegalArgumentException(
												"Couldn't find a compatible parent!");
									hierarchyManager.setParent(object, parent);

									if (hierarchyManager.mayOrderAny())
										sh.getModel().reRank(parent);

									for (SelectionListener listener : tv.addListeners) {
										listener.widgetSelected(e);
									}

									templateViewer.refresh();

									templateViewer
											.setSelection(new StructuredSelection(
													object));

									templateViewer.getTree().showSelection();

									sh.setFocus();
								}
							} else {
								// Top-level templates have no parent, so ordering re-ranks with
								// null.
								ITemplate object = sh.getModel().create();

								sh.init(object);

								if (hierarchyManager.mayOrderAny())
									sh.getModel().reRank(null);

								for (SelectionListener listener : tv.addListeners) {
									listener.widgetSelected(e);
								}

								templateViewer.refresh();

								templateViewer
										.setSelection(new StructuredSelection(
												object));

								templateViewer.getTree().showSelection();

								sh.setFocus();
							}

						}
					});

					// Re-evaluates this add button for a single selected template from both
					// mayAddTo and the model's allowAdd; other selection sizes leave the enabled
					// state as it was.
					templateViewer
							.addSelectionChangedListener(new ISelectionChangedListener() {
								@Override
								public void selectionChanged(
										SelectionChangedEvent event) {
									StructuredSelection selection = (StructuredSelection) event
											.getSelection();

									List<Object> selectionList = getListSelection(
											selection, sh.getModel());

									if (selectionList.size() == 1) {
										ITemplate t = (ITemplate) selectionList
												.get(0);

										button.setEnabled(hierarchyManager
												.mayAddTo(sh, t)
												&& sh.getModel().allowAdd(t));
									}

								}
							});

					// When the parent model reports a change touching the currently selected
					// template, the add button is recomputed, since such a change can alter
					// whether children may be added.
					@SuppressWarnings("rawtypes")
					IModel<?> parentModel = hierarchyManager.getParentModel(sh
							.getModel());

					if (parentModel != null) {
						parentModel.addListener(new ModelChangeAdapter<ITemplate>() {
							@Override
							public void changed(
									Collection<? extends ITemplate> objects) {
								ITemplate t = (ITemplate) GUI
										.getSelection(templateViewer);

								if (parentModel.isValidTemplateType(t)
										&& objects.contains(t)) {
									button.setEnabled(hierarchyManager
											.mayAddTo(sh, t)
											&& sh.getModel().allowAdd(t));
								}
							}
						});
					}
				}
			}
		}

		// Removal is offered when there are add/remove holders or the manager permits removing any
		// template; it starts disabled until a single template is selected.
		if (!addRemoveHolders.isEmpty() || hierarchyManager.mayRemoveAny()) {
			final Button button = rg.createControl(Button.class, SWT.NONE,
					false);

			button.setEnabled(false);
			button.setText(T.T("Ta bort"));

			GUI.setImage(button, "images/silk/delete.png");

			button.addSelectionListener(new SelectionAdapter() {
				@SuppressWarnings({ "unchecked" })
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The single selected template is removed through whichever model the manager
					// finds for it; clearing the selection afterwards fires the listeners, which
					// disable the selection-dependent buttons.
					StructuredSelection selection = (StructuredSelection) templateViewer
							.getSelection();

					List<Object> selectionList = getListSelection(selection,
							hierarchyManager.getModelIfSingle());

					if (selectionList.size() == 1) {
						ITemplate selected = ((ITemplate) selectionList.get(0));

						IModel model = hierarchyManager
								.findModelForTemplate(selected);

						model.removeObject(selected);

						templateViewer.refresh();

						templateViewer.setSelection(new StructuredSelection());
					}
				}
			});

			// Sets the remove label and enabled state for the single selected template: the
			// AddRemove element 1 of the last matching add/remove holder wins, else the manager's
			// remove title, and with neither the button is disabled with the default label.
			templateViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {
						@Override
						public void selectionChanged(SelectionChangedEvent event) {
							StructuredSelection selection = (StructuredSelection) event
									.getSelection();

							List<Object> selectionList = getListSelection(
									selection, main.getModel());

							if (selectionList.size() != 1 || button == null)
								button.setEnabled(false);
							else {
								ITemplate t = (ITemplate) selectionList.get(0);

								String removeTitle = null;

								for (SettingsHolder<?> sh : addRemoveHolders) {
									if (sh.getModel().isValidTemplateType(t)) {
										AddRemove ar = sh.getClass()
												.getAnnotation(AddRemove.class);

										if (ar != null) {
											removeTitle = T
													.T_pure(ar.value()[1]);
										}
									}
								}

								if (removeTitle == null)
									removeTitle = hierarchyManager
											.getRemoveTitle(t);

								if (removeTitle == null) {
									button.setEnabled(false);
									button.setText(T.T("Ta bort"));
								} else {
									// Redraw is paused while the label changes and the row re-lays
									// out to fit the new text width, then resumed.
									button.getParent().setRedraw(false);
									button.setEnabled(hierarchyManager
											.mayRemove(t));
									button.setText(removeTitle);
									button.getParent().layout();
									button.getParent().setRedraw(true);
								}
							}
						}
					});
		}

		// Import always uses the first import holder; the file is parsed into that holder's model
		// through an ImportTemplateParserListener.
		if (!importHolders.isEmpty()) {
			final Button button = rg
					.createControl(Button.class, SWT.NONE, false);
			button.setText(T.T("Importera..."));

			GUI.setImage(button, "images/silk/table.png");

			button.addSelectionListener(new SelectionAdapter() {
				@SuppressWarnings({ "unchecked" })
				@Override
				public void widgetSelected(SelectionEvent e) {
					final SettingsHolder holder = importHolders.get(0);

					final Class<ObjectTemplate> templateClass = (Class<ObjectTemplate>) holder
							.getModel().getTemplateClass();

					final ImportTemplateParserListener itps = new ImportTemplateParserListener(
							supermodel, templateClass,
							(ObjectTemplateModel) holder.getModel());

					FileDialog dialog = new FileDialog(Display.getDefault()
							.getActiveShell(), SWT.OPEN);

					dialog.setText(T.T("Importera föreningsregister från excelfil"));
					// The catch-all "*" pattern is listed first, ahead of the two spreadsheet
					// extensions.
					dialog.setFilterExtensions(new String[] { "*", "*.xls",
							"*.xlsx" });

					// A null filename means the dialog was cancelled, and nothing is imported.
					final String filename = dialog.open();

					if (filename != null) {
						final ProgressDialog pd = new ProgressDialog(
								new LocalTask() {

									@Override
									public void run(ProgressListener pl) {
										XLSParser parser = new XLSParser();

										// Model redraw is turned off for the parse and restored in
										// finally, whether parsing ends normally, returns early
										// after a message, or fails and is logged.
										holder.getModel().setRedraw(false);

										try {
											parser.parse(filename, itps, pl);
										} catch (OfficeXmlFileException e2) {
											MessageDialog
													.openMessage(
															T.T("Fel format"),
															T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil (.xls)"));
											return;
										} catch (InvalidFormatException e) {
											MessageDialog
													.openMessage(
															T.T("Fel på fil"),
															T.T("Det verkar vara något fel på filen du försker importera. Pröva att öppna filen i excel och spara den igen med ett annat namn."));
											return;
										} catch (Exception e2) {
											Logga.Crash(e2);
										} finally {
											holder.getModel().setRedraw(true);
										}
									}
								});

						pd.open();

						// The progress dialog is opened before the task runs and is closed from
						// the finish callback.
						pd.runAsync(new ProgressDialog.ProgressDialogListener() {
							@Override
							public void taskFinished(LocalTask task) {
								pd.close();
							}
						});
					}
				}
			});
		}

		// A zero-height label sits between the action buttons and the clear and order controls
		// that follow.
		l = rg.createControl(CLabel.class, SWT.RIGHT, true);

		((GridData) l.getLayoutData()).heightHint = 0;

		if (!clearAllHolders.isEmpty()) {
			final Hyperlink link = rg.createControl(Hyperlink.class, SWT.NONE,
					false);

			((GridData) link.getLayoutData()).verticalIndent = 4;

			link.setText(T.T("Rensa allt..."));

			GUI.makeLinky(link);

			GUI.setForeground(link, GUI.SWTColor(GUI.RGB_RED_BLACK));

			link.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					List<ITemplate> templates = new ArrayList<>();

					// Only top-level tree items holding templates are collected, and the count in
					// the question is their number.
					for (TreeItem item : templateViewer.getTree().getItems()) {
						if (!(item.getData() instanceof ITemplate))
							continue;

						ITemplate t = (ITemplate) item.getData();

						templates.add(t);
					}

					// Only answer 0, the first of the two buttons, removes anything; afterwards
					// the view refreshes and the selection is cleared.
					if (0 == QuestionDialog.openQuestion(
							T.T("Rensa alla"),
							T.T("Bekräfta att du vill rensa de X elementen som syns i listan",
									templates.size()), T.T("Bekräfta"),
							T.T("Avbryt"))) {
						for (ITemplate t : templates) {
							IModel model = hierarchyManager
									.findModelForTemplate(t);

							model.removeObject(t);
						}

						templateViewer.refresh();

						templateViewer.setSelection(new StructuredSelection());
					}
				}
			});
		}

		// Example: if a normal button measures 26 pixels high, each arrow is 13, so the stacked up
		// and down pair matches one button; the temporary button is disposed once measured.
		if (hierarchyManager.mayOrderAny()) {
			CLabel orderLabel = rg
					.createControl(CLabel.class, SWT.RIGHT, false);

			GUI.setGray(orderLabel);
			orderLabel.setText(T.T("Ändra ordning:"));

			int height = 0;

			Button tmp = rg.createControl(Button.class, SWT.NONE, false);

			height = tmp.computeSize(-1, -1).y / 2;

			tmp.dispose();

			ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.NONE, false);

			cg.removeMargins();
			cg.removeSpacing();

			cg.setPack(false);

			final Button up = cg.createControl(Button.class, SWT.ARROW | SWT.UP,
					false, height);

			up.setEnabled(false);

			up.setCursor(GUI.getCursor(SWT.CURSOR_HAND));

			// Moves the single selected template up within the model the manager finds for it;
			// other selection sizes do nothing.
			up.addSelectionListener(new SelectionAdapter() {
				@SuppressWarnings({ "unchecked" })
				@Override
				public void widgetSelected(SelectionEvent e) {
					StructuredSelection selection = (StructuredSelection) templateViewer
							.getSelection();

					List<Object> selectionList = getListSelection(selection,
							hierarchyManager.getModelIfSingle());

					if (selectionList.size() == 1) {
						ITemplate selected = ((ITemplate) selectionList.get(0));

						IModel model = hierarchyManager
								.findModelForTemplate(selected);

						model.moveUp(selected);

						templateViewer.refresh();
					}
				}
			});

			final Button down = cg.createControl(Button.class, SWT.ARROW
					| SWT.DOWN, false, height);

			down.setEnabled(false);

			down.setCursor(GUI.getCursor(SWT.CURSOR_HAND));

			// Same as the up handler but moves the template down.
			down.addSelectionListener(new SelectionAdapter() {
				@SuppressWarnings({ "unchecked" })
				@Override
				public void widgetSelected(SelectionEvent e) {
					StructuredSelection selection = (StructuredSelection) templateViewer
							.getSelection();

					List<Object> selectionList = getListSelection(selection,
							hierarchyManager.getModelIfSingle());

					if (selectionList.size() == 1) {
						ITemplate selected = ((ITemplate) selectionList.get(0));

						IModel model = hierarchyManager
								.findModelForTemplate(selected);

						model.moveDown(selected);

						templateViewer.refresh();
					}
				}
			});

			// Each arrow is enabled only when exactly one template is selected and the manager
			// allows that direction for it.
			templateViewer
					.addSelectionChangedListener(new ISelectionChangedListener() {
						@Override
						public void selectionChanged(SelectionChangedEvent event) {
							StructuredSelection selection = (StructuredSelection) event
									.getSelection();

							List<Object> selectionList = getListSelection(
									selection, main.getModel());

							if (selectionList.size() == 1) {
								ITemplate t = (ITemplate) selectionList.get(0);

								if (hierarchyManager.mayOrderUp(t))
									up.setEnabled(true);
								else
									up.setEnabled(false);

								if (hierarchyManager.mayOrderDown(t))
									down.setEnabled(true);
								else
									down.setEnabled(false);
							} else {
								up.setEnabled(false);
								down.setEnabled(false);
							}

						}
					});
		} else {
			// Without manual ordering, rows are sorted by template weight; non-template rows such
			// as ALL get Weight.FIRST, and finish refreshes without label updates and scrolls to
			// the selection.
			AsyncSorter sorter = new AsyncSorter() {

				@Override
				public Weight getWeight(Object object) {
					if (object instanceof ITemplate) {
						ITemplate template = ((ITemplate) object);

						return template.getWeight();
					}

					return Weight.FIRST;
				}

				@Override
				public Weight init(Object object) {
					return getWeight(object);
				}

				@Override
				public void finish() {
					templateViewer.refresh(false);

					templateViewer.getTree().showSelection();
				}
			};

			sorter.setPriority(-10);

			templateViewer.setSorter(sorter);
		}

		// This initial selection runs the forwarding listener, so when the model has templates the
		// caller's listener receives them all before this method returns.
		if (main.hasSelectAll()) {
			templateViewer.setSelection(new StructuredSelection(ALL), true);
		}

		// The fields are filled last; handlers built above captured tv but read only addListeners
		// from it.
		tv.viewerColumn = viewerColumn;
		tv.infoColumn = infoColumn;
		tv.container = container;
		tv.containerStack = containerStack;
		tv.viewer = templateViewer;
		tv.link = infoLink;

		return tv;
	}

	/**
	 * Turns a viewer selection into the objects to act on: with several elements ALL is dropped, a
	 * lone ALL becomes model.getCurrent(true), and any other lone element or an empty selection is
	 * returned as is; model is consulted only for a lone ALL.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static List<Object> getListSelection(
			StructuredSelection selection, IModel<? extends ITemplate> model) {
		List<Object> selectionList = new ArrayList<>(selection.toList());

		// Example: [ALL, a] gives [a], [ALL] gives every current template of model, [a] gives [a].
		if (selectionList.size() > 1)
			selectionList.remove((Object) ALL); // Make method "remove" distinct
		else if (selectionList.contains((Object) ALL)) {
			selectionList.clear();

			for (ITemplate template : model.getCurrent(true))
				selectionList.add(template);
		}
		return selectionList;
	}
}
