/*
 * Builds a dialog that collects e-mail addresses for a set of teams and shows them as text to
 * copy. Callers configure it through the setters before it opens, because createDialogArea reads
 * editions, recievers, filters, decheck and tabuLabel while it builds the controls. When editions
 * are set, the checked editions feed refreshEditions, which rebuilds recievers and the exclusion
 * combo; the combo's unchecked entries fill tabus. Otherwise the recievers list from setReceivers
 * or setReceiver is used as given. The generate button runs generate under a progress dialog,
 * which asks ReceiverManager for receivers matching the chosen group, filter and exclusions, then
 * stores a sorted address list that refreshEmailField renders.
 */
package renterio.dialog;

import com.google.common.base.Predicate;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.Blacklisted;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.messages.MessageSituationHandler;
import modules.common.iface.messages.MessageSituationHandler.ReceiverGroups;
import modules.common.iface.messages.MessageTemplate.MessageSituation;
import modules.common.iface.messages.ReceiverData;
import modules.common.iface.messages.ReceiverManager;
import modules.common.impl.messages.MailImpl;
import modules.common.impl.messages.MessageImpl;
import modules.cup.iface.Edition;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.TreeCombo;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.FilterProvider;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.util.GUI;

public class ExportEmailDialog extends TitleAreaDialog {
	/**
	 * Sentinel first item of the filter combo; the selection listener compares it by identity, so
	 * the same instance must be the one offered and the one tested.
	 */
	private static final String ALL_TEAMS = T.T("(Alla lag)");
	/**
	 * Label pattern for the exclusion combo's items, read only when createFilterCombo builds that
	 * combo.
	 */
	private String tabuLabel = "<'name'>";
	private SelectionHandler sh;
	/**
	 * Teams per edition; when non-null the dialog runs in edition mode and generate walks every
	 * key.
	 */
	private Map<Edition, List<RootPostWrapper>> editions;
	private Set<Edition> selectedEditions = new HashSet<Edition>();
	/**
	 * Candidate teams: set by the setters, or rebuilt from checked editions by refreshEditions;
	 * also the input of the exclusion combo.
	 */
	private List<RootPostWrapper> recievers = new ArrayList<RootPostWrapper>();

	/**
	 * Teams the user unchecked in the exclusion combo; generate passes them to
	 * ReceiverManager.without.
	 */
	private List<RootPostWrapper> tabus = new ArrayList<RootPostWrapper>();

	private FilterCollection filters;

	/**
	 * Decides which receiver groups the "Hämta" combo offers, through its handler.
	 */
	private MessageSituation situation = MessageSituation.Simple;

	/**
	 * Team filter chosen in the filter combo; null means all teams.
	 */
	private PostWrapperFilter filter;

	private ReceiverGroups recieverGroup;

	/**
	 * Set by the recs selection listener; when no editions are set and this is non-null, generate
	 * fetches just this contact's address.
	 */
	private RootPostWrapper receiver;

	private Class<? extends MessageImpl> messageType;

	private ComboViewer recs;

	private TreeCombo filterCombo;

	private Text rec;

	private CheckboxCombo tabuViewer;

	private CheckboxCombo editionViewer;

	private Button copy;

	private Button generate;

	private Text emailField;

	private Button onePerLineButton;

	private boolean onePerLine;

	/**
	 * Last generated sorted address list; null until generate has run, so refreshEmailField does
	 * nothing before then.
	 */
	private List<String> emails;

	/**
	 * Edition to leave unchecked when the edition combo is first filled.
	 */
	private Edition decheck;

	private Button dontUseBlackListButton;

	private boolean dontuseBlackList;

	public ExportEmailDialog(Shell shell, SelectionHandler sh) {
		super(shell);
		this.sh = sh;
	}

	@Override
	protected Control createDialogArea(Composite arg0) {
		(new Label(arg0, SWT.SEPARATOR | SWT.HORIZONTAL))
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ColumnGrid grid = new ColumnGrid(arg0, 0);
		grid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));

		(new Label(arg0, SWT.SEPARATOR | SWT.HORIZONTAL))
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		setTitle(T.T("Exportera e-postadresser"));
		setMessage(T.T("Välj vilka adresser du vill exportera"));

		// Edition mode: edition picker, group combo, and filter plus exclusion combos. Otherwise
		// the filter combos appear only when filters were supplied and there is more than one
		// receiver.
		if (editions != null) {
			InputGrid ig = grid.createControl(InputGrid.class, 0, false);

			editionViewer = ig.createInputViewer(T.T("Utgåvor:"),
					CheckboxCombo.class, 0);
			editionViewer.setContentProvider(new ListContentProvider());
			editionViewer.setLabelProvider(new NameableLabelProvider(
					"<'name'>", editionViewer, sh) { //$NON-NLS-1$
						@Override
						public String getText(Object element) {
							// A collection is the summary of all checked editions. Up to half
							// checked names them, or gives a count when more than 7; over half
							// names the unchecked rest. Example with 10 editions: 3 checked gives
							// their names, 8 checked gives "all except" the other 2.
							if (element instanceof Collection<?>) {
								List<Edition> selected = new ArrayList<Edition>(
										(List<Edition>) element);
								if (selected.containsAll(editions.keySet())) {
									return T.T("Alla utgåvor");
								}
								if (selected.size() <= editions.keySet().size() / 2) {
									if (selected.size() > 7) {
										return T.T("X st utav Y",
												selected.size(), editions
														.keySet().size());
									}
									return T.and(Util.getNamedList(selected,
											"<'name'>")); //$NON-NLS-1$
								} else {
									// More than half are checked, so the shorter complement is
									// computed and named instead.
									List<Edition> all = new ArrayList<Edition>(
											editions.keySet());
									all.removeAll(selected);
									if (all.size() > editions.size()) {
										return T.T("Alla utom X st", all.size());
									}
									return T.T("Alla utom X", T.and(Util
											.getNamedList(all, "<'name'>"))); //$NON-NLS-1$
								}
							}
							return super.getText(element);
						}
					});
			editionViewer.setInput(new ArrayList<Edition>(editions.keySet()));

			editionViewer.addCheckStateListener(new ICheckStateListener() {

				public void checkStateChanged(CheckStateChangedEvent arg0) {
					refreshEditions();
				}
			});

			editionViewer.setSorter(new AsyncSorter() {
				@Override
				public Weight getWeight(Object element) {
					Edition e = (Edition) element;
					// Weights each edition by its negated id, which reverses the order that
					// weighting by the plain id would give.
					return new Weight(-e.getId());
				}
			});

			messageType = MailImpl.class;

			ig = grid.createControl(InputGrid.class, 0, false);
			createRecCombo(ig, T.T("Hämta:"));

			createFilterCombo(ig);
			// Filled only after createFilterCombo, because refreshEditions below writes to
			// tabuViewer, which that call creates.
			recs.setInput(getRecieverGroups());
			// All editions start checked except the decheck one; refreshEditions then derives
			// recievers and selectedEditions from these check states.
			editionViewer.setAllChecked(true);
			if (decheck != null) {
				editionViewer.setChecked(decheck, false);
			}
			refreshEditions();
		} else {
			InputGrid ig = grid.createControl(InputGrid.class, 0, false);
			if (recievers.size() == 1) {
				RootPostWrapper reciever = recievers.get(0);

				getRecieverGroups();
				createRecCombo(ig, T.T("Hämta:"));
				List l = new ArrayList();
				l.addAll(getRecieverGroups());

				recs.setInput(l);
			} else if (filters == null) {
				createRecCombo(ig, T.T("Hämta:"));
				recs.setInput(getRecieverGroups());
			} else {
				createRecCombo(ig, T.T("Hämta:"));

				createFilterCombo(ig);
				recs.setInput(getRecieverGroups());
			}
		}

		RowGrid rg = grid.createControl(RowGrid.class, 0, false);
		generate = rg.createControl(Button.class, 0, false);
		generate.setText(T.T("Generera lista här nedanför"));
		generate.setImage(GUI.loadImage("images/silk/wand.png", false));
		generate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The progress dialog runs generate, which ends in refreshEmailField. Focus and
				// select-all afterwards let Ctrl-C copy the whole list at once.
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						generate(pl);
					}
				});
				dialog.open();
				dialog.run();
				emailField.setFocus();
				emailField.setSelection(0, Integer.MAX_VALUE);
			}
		});
		copy = rg.createControl(Button.class, 0, false);
		copy.setText(T.T("Kopiera (Ctrl-C)"));
		copy.setImage(GUI.loadImage("images/silk/page_copy.png", false));
		copy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A Clipboard holds native resources and must be disposed after its contents are
				// set.
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[] { emailField.getText() },
						new Transfer[] { textTransfer });
				clipboard.dispose();
				emailField.setFocus();
				// Selecting from 0 to Integer.MAX_VALUE covers the whole text whatever its length.
				emailField.setSelection(0, Integer.MAX_VALUE);
			}
		});

		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, false, 250);
		emailField = cg.createControl(Text.class, SWT.BORDER | SWT.V_SCROLL
				| SWT.WRAP, true);
		onePerLineButton = cg.createControl(Button.class, SWT.CHECK, false);
		onePerLineButton.setText(T
				.T("En epostadress per rad (lämpligt för excel)"));
		// Both checkboxes only change how the stored list is shown, so they re-render without
		// generating again.
		onePerLineButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onePerLine = onePerLineButton.getSelection();
				refreshEmailField();
			}
		});
		dontUseBlackListButton = cg.createControl(Button.class, SWT.CHECK,
				false);
		dontUseBlackListButton.setText(T
				.T("Ta med adresser som avbett marknadsföring"));
		dontUseBlackListButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dontuseBlackList = dontUseBlackListButton.getSelection();
				refreshEmailField();
			}
		});

		// Applies the initial combo selections once all widgets exist.
		init();
		return grid;
	}

	private void generate(ProgressListener pl) {
		// The progress total is one unit per edition plus one. Every edition advances it by one
		// unit even when unchecked, but only checked editions add receivers.
		List<String> emails = Collections
				.synchronizedList(new ArrayList<String>());

		if (editions != null) {
			ReceiverManager receiverManager = new ReceiverManager().filter(
					filters, filter).without(tabus);

			List<ReceiverData> receivers = new ArrayList<ReceiverData>();

			pl.begin(T.T("Samlar ihop adresser"),
					T.T("Samlar ihop adresser från år"),
					editions.size() + 1);
			for (Edition e : editions.keySet()) {
				pl.begin(T.T("Letar upp lag i X...", e.getName().get(
						"name")), T.T("Letar upp lag i utgåva..."), //$NON-NLS-1$
						editions.get(e).size());

				// Only editions left checked in refreshEditions contribute receivers.
				if (selectedEditions.contains(e)) {
					receivers.addAll(receiverManager.getReceivers(editions
							.get(e), recieverGroup, pl));
				}
				pl.end(null);
				pl.work(1);
			}
			for (ReceiverData rd : receivers) {
				emails.add(rd.receiver.email);
			}
		} else if (receiver != null) {
			pl.begin(T.T("Hämtar e-postadress"),
					T.T("Hämtar e-postadress"), 1);
			emails.add(receiver.getContactReceiver().email);
		} else {
			ReceiverManager receiverManager = new ReceiverManager().filter(
					filters, filter).without(tabus);

			pl.begin(T.T("Hämtar adresser"),
					T.T("Hämtar alla e-postadresser från databasen"),
					recievers.size());

			List<ReceiverData> receivers = receiverManager.getReceivers(
					recievers, recieverGroup, pl);

			for (ReceiverData rd : receivers) {
				emails.add(rd.receiver.email);
			}
		}
		pl.end(null);

		List<String> _emails = Util.unique(emails);
		// List.remove(Object) drops one null per call and returns true while one remains, so the
		// loop clears them all.
		while (_emails.remove(null))
			;
		
		// Natural String order, which is case-sensitive: uppercase letters sort before lowercase
		// ones.
		Collections.sort(_emails);
		this.emails = _emails;
		
		refreshEmailField();
	}

	private void refreshEmailField() {
		if (emails != null) {
			// Example: ["a@x", "b@x"] becomes "a@x, b@x", or one address per line when onePerLine
			// is set.
			String separator = onePerLine ? "\n" : ", ";
			List<String> _emails = emails;
			// Unless the user opted to include them, addresses blacklisted for the current cup are
			// dropped from the display; the stored list keeps them.
			if (!dontuseBlackList) {
				_emails = Util.filter(emails, new Predicate<String>() {
					public boolean apply(String email) {
						return !Blacklisted.isBlacklisted(Context.getContext()
								.getCup(), email);
					}
				});
			}
			GUI.setText(emailField, Util.join(_emails, separator));
		}
	}

	public void init() {
		if (recs != null) {
			ViewerHandler.select(recs);
		}
		if (filterCombo != null) {
			// A null filter shows the "all teams" sentinel; otherwise the stored filter is
			// preselected.
			if (filter == null) {
				filterCombo.setSelection(new StructuredSelection(ALL_TEAMS));
			} else
				filterCombo.setSelection(new StructuredSelection(filter));
		}
	}

	/**
	 * Rebuilds recievers from checked editions, and selectedEditions by removing unchecked
	 * editions from the full key set. It then resets the exclusion combo so everything except
	 * tabus is checked, and refreshes the edition summary label.
	 */
	private void refreshEditions() {
		recievers.clear();
		selectedEditions = new HashSet<Edition>(editions.keySet());
		for (Edition e : editions.keySet()) {
			if (editionViewer.isChecked(e)) {
				recievers.addAll(editions.get(e));
			} else {
				// Removes teams of an unchecked edition that an earlier checked edition may have
				// added.
				recievers.removeAll(editions.get(e));
				selectedEditions.remove(e);
			}
		}
		List<RootPostWrapper> checked = new ArrayList<RootPostWrapper>(
				recievers);
		checked.removeAll(tabus);

		tabuViewer.setInput(recievers.toArray());
		tabuViewer.setCheckedElements(checked.toArray());
		editionViewer.refresh();
	}

	public void setTabuLabel(String string) {
		this.tabuLabel = string;
	}

	public void setSituation(MessageSituation situation) {
		this.situation = situation;
	}

	public void setReceivers(List<RootPostWrapper> recievers) {
		// Duplicates are removed through a HashSet, so equal wrappers collapse and the input order
		// is not kept.
		this.recievers = makeUnique(recievers);
	}

	/**
	 * A single receiver changes the labels in the group combo to name that receiver's contact.
	 */
	public void setReceiver(RootPostWrapper reciever) {
		this.recievers = new ArrayList<RootPostWrapper>();
		this.recievers.add(reciever);
	}

	private static List<RootPostWrapper> makeUnique(List<RootPostWrapper> entities) {
		Set<RootPostWrapper> set = new HashSet<RootPostWrapper>();
		for (RootPostWrapper e : entities) {
			set.add(e);
		}
		return new ArrayList<RootPostWrapper>(set);
	}

	public void setFilters(FilterCollection filters) {
		this.filters = filters;
	}

	private MessageSituationHandler getHandler() {
		return situation.getHandler();
	}

	private List<ReceiverGroups> getRecieverGroups() {
		return getHandler().getReceiverGroups();
	}

	private void createFilterCombo(InputGrid ig) {
		filterCombo = ig.createInputViewer(T.T("Från dessa lag:"),
				TreeCombo.class, SWT.READ_ONLY);
		FilterProvider provider = new FilterProvider();
		// Prepends the ALL_TEAMS sentinel before the filters from FilterProvider.
		filterCombo.setContentProvider(new ExtraItemProvider(provider) {
			@Override
			public Object[] getFirst() {
				return new Object[] { ALL_TEAMS };
			}
		});
		filterCombo.setLabelProvider(provider.getLabelProvider());
		filterCombo.setInput(filters);
		filterCombo
				.addSelectionChangedListener(new SelectionChangedListener<Object>() {
					@Override
					public void selectionChanged(Object object) {
						// A previous filter's viewer filter is assumed to sit at index 0 of the
						// exclusion combo's filters and is removed before a new one is added.
						if (filter != null
								&& tabuViewer.getFilters().length > 0) {
							tabuViewer.removeFilter(tabuViewer.getFilters()[0]);
						}
						if (object == ALL_TEAMS) {
							filter = null;
						} else if (object != null) {
							filter = (PostWrapperFilter) object;
							tabuViewer.addFilter(new AsyncFilter(filter
									.getViewerFilter()));
						}
						// After a filter change, every receiver not in tabus is re-checked so the
						// check marks match the exclusion list.
						List<RootPostWrapper> checked = new ArrayList<RootPostWrapper>(
								recievers);
						checked.removeAll(tabus);
						tabuViewer.setCheckedElements(checked.toArray());
					}
				});

		tabuViewer = ig.createInputViewer("", CheckboxCombo.class, 0); //$NON-NLS-1$
		tabuViewer.setContentProvider(new ArrayContentProvider());
		tabuViewer.setLabelProvider(new NameableLabelProvider(tabuLabel,
				tabuViewer) {
			@Override
			public String getText(Object element) {
				// A collection is the summary of checked teams. All checked means no exclusions;
				// fewer than 4 unchecked are named, more are counted. Example with 10 teams: 8
				// checked lists the 2 others, 5 checked shows "all except 5".
				if (element instanceof Collection<?>) {
					List<Object> selected = new ArrayList<Object>(
							(List<Object>) element);
					List<Object> all = tabuViewer.getAllElements();
					if (selected.containsAll(all)) {
						return T.T("Inga manuella undantag");
					}
					if (all.size() - selected.size() < 4) {
						all.removeAll(selected);
						return T.T("Alla utom X", T.and(all)); //$NON-NLS-1$
					} else {
						return T.T("Alla utom X st", all.size() //$NON-NLS-1$
								- selected.size());
					}
				}
				return super.getText(element);
			}
		});

		tabuViewer.setInput(recievers.toArray());
		tabuViewer.setCheckedElements(recievers.toArray());

		tabuViewer.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object element) {
				RootPostWrapper e = (RootPostWrapper) element;
				return new Weight(e.getName().get("name"));
			}
		});

		// Unchecking a team adds it to tabus and re-checking removes it, so tabus always mirrors
		// the unchecked entries.
		tabuViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent arg0) {
				if (arg0.getChecked()) {
					tabus.remove(arg0.getElement());
				} else {
					tabus.add((RootPostWrapper) arg0.getElement());
				}
			}
		});
	}

	private void createRecCombo(InputGrid ig, String label) {
		recs = ig.createInputViewer(label, ComboViewer.class, SWT.READ_ONLY);
		recs.setContentProvider(new ListContentProvider());
		NameableLabelProvider nlp = new NameableLabelProvider("<'name'>", recs);
		nlp.setDecorator(new LabelDecorator() {

			@Override
			public String decorate(String original, Object element) {
				// Group names gain the contact name when there is exactly one receiver; any group
				// without a matching case gets an empty label.
				if (element instanceof ReceiverGroups) {
					ReceiverGroups group = (ReceiverGroups) element;
					if (recievers.size() == 1) {
						String name = "";
						RootPostWrapper reciever = recievers.get(0);
						name = reciever.getContactReceiver().name;
						switch (group) {
						case All:
							return T.T("(Alla i X)", name);
						case ClubAdmin:
							return T.T("Kontaktpersoner i X", name);
						case OnlyLeaders:
							return T.T("Enbart lagledare i X", name);
						case Leader:
							return T.T("Lagledare i X", name);
						case Players:
							return T.T("Spelare i X", name);
						}
					} else {
						switch (group) {
						case All:
							return T.T("Alla");
						case ClubAdmin:
							return T.T("Kontaktpersoner "); //$NON-NLS-1$
						case Leader:
							return T.T("Lagledare");
						case Players:
							return T.T("Spelare");
						}
					}
					return "";
				}
				return original;
			}
		});

		recs.setLabelProvider(nlp);
		// Both listeners are registered on the same combo, one storing the selection as receiver
		// and one as recieverGroup; generate reads both.
		recs.addSelectionChangedListener(new SelectionChangedListener<RootPostWrapper>() {
			@Override
			public void selectionChanged(RootPostWrapper object) {
				receiver = object;
			}
		});
		recs.addSelectionChangedListener(new SelectionChangedListener<ReceiverGroups>() {
			@Override
			public void selectionChanged(ReceiverGroups object) {
				recieverGroup = object;
			}
		});
	}

	/**
	 * Must be called before the dialog opens; a non-null map switches createDialogArea and
	 * generate into edition mode.
	 */
	public void setEditions(Map<Edition, List<RootPostWrapper>> editions) {
		this.editions = editions;
	}

	/**
	 * Only takes effect in edition mode, at creation, where this edition starts unchecked.
	 */
	public void decheck(Edition edition) {
		this.decheck = edition;
	}
}
