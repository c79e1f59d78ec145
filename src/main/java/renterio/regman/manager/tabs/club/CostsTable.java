/*
 * Builds an SWT grid that lists the costs, discounts, invoiced amounts and payments of a club
 * post, and rebuilds it on every refresh. refresh fetches the post's receipt through the task
 * manager, may filter it to one team, and groups it by form, category and the other cost types
 * down to money type. createReceipt then adds a heading per top-level group and passes it to
 * createPosts, which picks one of three row builders; each builder fills the grid's columns in a
 * fixed order through column_3 to column_11. The sum cells collected in the lists are then
 * connected to footer totals, so the footer must be built after the rows. Toggle links keep their
 * state in byTeam and showPerPlayer and call refresh again.
 */
package renterio.regman.manager.tabs.club;

import common.Util;
import common.context.Context;
import common.task.TaskManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.forms.club.TeamCostSubFormImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CTextLabel;
import renterio.GradientComposite;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SumText;
import renterio.SyncRunnable;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

/**
 * The table shows costs, invoiced amounts and payments of a club post,
 * rebuilt on every refresh.
 */
public class CostsTable extends HeaderComposite {

	/**
	 * Number of columns in the body grid. Each row adds exactly eleven controls: the description,
	 * the count x price cell, then column_3 to column_11. Headings and separators span all of
	 * them, so changing it means changing every row builder and both footers.
	 */
	private static final int SPAN = 11;
	private static final Color highlightColor = GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
	
	/** Sum cells, connected to the totals in the footer */
	private List<CTextLabel> money = new ArrayList<CTextLabel>();
	/**
	 * Paid and invoiced cells of every row, filled by column_8 and column_7 and summed by the
	 * footer.
	 */
	private List<CTextLabel> payments = new ArrayList<CTextLabel>();
	private List<CTextLabel> invoices = new ArrayList<CTextLabel>();
	/**
	 * Subsets of the three lists above, holding only cells of rows that belong to highlightTeam;
	 * the team footer sums these.
	 */
	private List<CTextLabel> team_money = new ArrayList<CTextLabel>();
	private List<CTextLabel> team_payments = new ArrayList<CTextLabel>();
	private List<CTextLabel> team_invoices = new ArrayList<CTextLabel>();
	/**
	 * Grid that clear empties and refresh fills again.
	 */
	private Composite body;	
	/**
	 * Refreshed after a row's payments are balanced or cleared, so the whole view picks up the
	 * change.
	 */
	private PostViewer<?> viewer;
	/**
	 * Per top-level group pivot, whether that group is shown per team; a group with no entry
	 * counts as not per team. clear does not touch it, so the choice survives a refresh.
	 */
	private Map<Object, Boolean> byTeam = new HashMap<Object,Boolean>();
	/**
	 * Pivot of the one player group currently expanded per player, or null; expanding another
	 * group replaces it.
	 */
	private Object showPerPlayer;
	private PostWrapper post;
	/**
	 * Only applied while its parent equals the current post.
	 */
	private TeamSubPostWrapper teamFilter;
	/**
	 * When set, rows of other teams are drawn gray, and rows of this team are drawn black and feed
	 * the team_ lists.
	 */
	private TeamSubPostWrapper highlightTeam;
	/**
	 * Last receipt built by refresh, after filtering and grouping.
	 */
	private FormattedReceipt receipt;
	/**
	 * Read only while building, so it must be set before setPost or refresh to take effect. It
	 * forces per-team grouping, hides the toggle links, grays the main footer and adds the team
	 * footer.
	 */
	private boolean alwaysShowPerTeam;
	/**
	 * Null until a team footer has been built; refresh uses it to name the highlighted team.
	 */
	private CLabel totalForHighlightTeam;
	private Color black, gray;
	
	/**
	 * Builds the column header first, then the body grid of SPAN columns with its margins removed,
	 * so rows line up under the header.
	 */
	public CostsTable(Composite parent, int style) {
		super(parent, style | 0x2000000 | 0x1000000);
		createHeader();
		body = createBody(Composite.class, 0);
		GridLayout layout = new GridLayout(SPAN,false);
		GUI.removeMargings(layout);
		body.setLayout(layout);
		
		black = GUI.SWTColor(GUI.RGB_BLACK);
		gray = GUI.SWTColor(GUI.RGB_GRAY_DARK);
	}
	
	/**
	 * The blank cell spanning 3 columns plus the label spanning 2 fill columns 1 to 5, so the
	 * three sums land in columns 6, 7 and 8, under the cells made by column_6, column_7 and
	 * column_8.
	 */
	private void createFooter() {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = SPAN;
		data.heightHint = 2;
		new GradientComposite(body, 0).setLayoutData(data);
		
		data = new GridData();
		data.horizontalSpan = 3;
		new Label(body, 0).setLayoutData(data);
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.horizontalSpan = 2;
		CLabel label = new CLabel(body, 0);
		GUI.setBold(label);
		label.setText(common.T.T("Totalt:"));
		label.setLayoutData(data);
		if (alwaysShowPerTeam)
			label.setForeground(gray);
		
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		SumText text = new SumText(body, SWT.RIGHT);
		// connect gets an array taken now, so cells added later would not be summed; rows must
		// already be built.
		text.connect(money.toArray(new CTextLabel[0]));
		text.setLayoutData(data);
		if (alwaysShowPerTeam)
			text.setForeground(gray);
		
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			text = new SumText(body, SWT.RIGHT);
			text.connect(invoices.toArray(new CTextLabel[0]));
			text.setLayoutData(data);
			if (alwaysShowPerTeam)
				text.setForeground(gray);
		} else {
			// Zero-size placeholder that keeps the payments sum in column 8 when the invoices
			// module is off.
			new CLabel(body, 0)
				.setLayoutData(new GridData(0,0));
		}
		
		text = new SumText(body, SWT.RIGHT);
		text.connect(payments.toArray(new CTextLabel[0]));
		text.setLayoutData(data);
		if (alwaysShowPerTeam)
			text.setForeground(gray);
		
		if (alwaysShowPerTeam)
			createTeamFooter();
	}
	
	/**
	 * Second footer row that totals only the highlighted team. A blank cell of span 1 plus the
	 * label of span 4 again place the sums in columns 6 to 8; then come a blank cell in column 9
	 * and a balance label in column 10.
	 */
	private void createTeamFooter() {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = SPAN;
		data.heightHint = 0;
		new GradientComposite(body, 0).setLayoutData(data);
		
		data = new GridData();
		data.horizontalSpan = 1;
		new Label(body, 0).setLayoutData(data);
		
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.horizontalSpan = 4;
		totalForHighlightTeam = new CLabel(body, 0);
		GUI.setBold(totalForHighlightTeam);
		totalForHighlightTeam.setText(String.format(common.T.T("Totalt för valt lag:")));
		totalForHighlightTeam.setLayoutData(data);
		
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		final SumText costText = new SumText(body, SWT.RIGHT);
		costText.connect(team_money.toArray(new CTextLabel[0]));
		costText.setLayoutData(data);
		SumText invoicedText = null;
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			invoicedText = new SumText(body, SWT.RIGHT);
			invoicedText.connect(team_invoices.toArray(new CTextLabel[0]));
			invoicedText.setLayoutData(data);
		} else {
			new CLabel(body, 0)
				.setLayoutData(new GridData(0,0));
		}
		
		final SumText payedText = new SumText(body, SWT.RIGHT);
		payedText.connect(team_payments.toArray(new CTextLabel[0]));
		payedText.setLayoutData(data);
		
		data = new GridData();
		data.horizontalSpan = 1;
		new Label(body, 0).setLayoutData(data);

		data = new GridData();
		data.horizontalSpan = 1;
		final Label l = new Label(body,0);
		l.setLayoutData(data);
		GUI.setGray(l);
		GUI.setSmall(l);
		l.setText("-");
		
		// Shows cost minus paid for the highlighted team. For example, cost 1200 and paid 1000
		// give diff 200 and "Att betala: 200". Paid 1300 gives diff -100, which is passed as -100
		// to "Att få tillbaka". Equal sums show "-". The invoiced sum fires this listener too but
		// is not part of the difference.
		ModifyListener ml = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int diff = costText.getIntValue() - payedText.getIntValue();
				if (diff == 0)
					l.setText("-");
				else if (diff>0)
					l.setText(common.T.T("Att betala: X",diff));
				else
					l.setText(common.T.T("Att få tillbaka: X",diff));
			}
		};
		costText.addModifyListener(ml);
		payedText.addModifyListener(ml);
		if (invoicedText != null)
			invoicedText.addModifyListener(ml);
		// Run once with a null event so the label matches the starting sums; the listener never
		// reads the event.
		ml.modifyText(null);
	}

	/**
	 * Column titles with fixed widths. The invoiced title is added only when the cup uses
	 * invoices, matching the zero-width invoiced column in the rows. The last cell grabs the
	 * remaining width.
	 */
	private void createHeader() {
		setHeaderText(common.T.T("Kostnader:"));
		
		//spacer
		createHeaderControl(CLabel.class,SWT.CENTER, false,56);
		
		CLabel label = createHeaderControl(CLabel.class,SWT.CENTER, false, 130);
		GUI.setBold(label);
		label.setText(common.T.T("Antal x pris:"));
		
		label = createHeaderControl(CLabel.class,SWT.CENTER, false, 75);
		GUI.setBold(label);
		label.setText(common.T.T("Rabatt:"));

		//spacer
		createHeaderControl(CLabel.class,SWT.CENTER, false,24);
		
		label = createHeaderControl(CLabel.class,SWT.CENTER, false, 75);
		GUI.setBold(label);
		label.setText(common.T.T("Summa:"));

		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			label = createHeaderControl(CLabel.class,SWT.CENTER, false, 90);
			GUI.setBold(label);
			label.setText(common.T.T("Fakturerat:"));
		}
		
		label = createHeaderControl(CLabel.class,SWT.CENTER, false, 75);
		GUI.setBold(label);
		label.setText(common.T.T("Betalt:"));
		
		createHeaderControl(CLabel.class,SWT.CENTER, true);
		refreshHeaderBackground();
	}

	/**
	 * Disposes every row and footer control and empties all sum lists, so SumTexts from the next
	 * footer only see new cells.
	 */
	private void clear() {
		for (Control c : body.getChildren()) {
			c.dispose();
		}
		money.clear();
		payments.clear();
		invoices.clear();
		
		team_money.clear();
		team_payments.clear();
		team_invoices.clear();
	}

	/**
	 * Adds a full-width row with a bold group title and, when link text is given and
	 * alwaysShowPerTeam is off, a hyperlink. It returns null otherwise, so callers must check the
	 * result.
	 */
	private Hyperlink createHeader(String text, String linkText) {
		GridData data = new GridData();
		data.horizontalSpan = SPAN;
		data.grabExcessHorizontalSpace = true;
		RowGrid rg = new RowGrid(body, 0);
		rg.setPack(false);
		rg.setLayoutData(data);
		CLabel label = rg.createControl(CLabel.class, 0,false);
		GUI.setBold(label);
		label.setText(text);
		Hyperlink link = null;
		if (linkText != null && !alwaysShowPerTeam) {
			link = rg.createControl(Hyperlink.class,0,false);
			GUI.makeLinky(link);
			link.setText(linkText);
			((GridData)link.getLayoutData()).verticalIndent = 2;
		}
		rg.pack();
		return link;
	}
		
	/**
	 * Handles each top-level child, which after refresh's grouping is one form group. It adds its
	 * heading and toggle link, then its rows.
	 */
	private void createReceipt(FormattedReceipt receipt) {
		for (final FormattedReceipt fr : receipt.getChildren()) {
			new SyncRunnable<Object>() {

				@Override
				public Object run() {
					// Falls back to false when the group has no entry in byTeam; alwaysShowPerTeam
					// overrides either value.
					boolean showPerTeam = Util.coalesce(new Boolean[]{byTeam.get(fr.getPivotObject()),false});
					if (alwaysShowPerTeam)
						showPerTeam = true;
					Hyperlink link = null;
					String title = ReceiptUtil.getDescription(fr.getPivotObject());
					// The link text names the view a click switches to, so it shows the opposite
					// of the current mode. Player groups use the separate showPerPlayer toggle
					// instead of byTeam.
					if (fr.getPivotObject() instanceof TeamSubFormImpl) {
						link = createHeader(title,
								showPerTeam?
										common.T.T("Visa per klass"):
											common.T.T("Visa per lag"));
					} else if (fr.getPivotObject() instanceof ShoppingSubFormImpl) {
						link = createHeader(title,
								showPerTeam?
										common.T.T("Visa per produkt"):
											common.T.T("Visa per lag"));
					} else if (fr.getPivotObject() instanceof LodgingSubFormImpl) {
						link = createHeader(title,
								showPerTeam?
										common.T.T("Visa per deltagaravgift"):
											common.T.T("Visa per lag"));
					} else if (fr.getPivotObject() instanceof TeamCostSubFormImpl) {
						link = createHeader(title,
								showPerTeam?
										common.T.T("Visa per kostnad"):
											common.T.T("Visa per lag"));
					} else if (fr.getPivotObject() instanceof LodgingExtraSubFormImpl) {
						link = createHeader(title,
								showPerTeam?
										common.T.T("Visa per tilläggstyp"):
											common.T.T("Visa per lag"));
					} else if (fr.getPivotObject() instanceof TeamPlayerSubFormImpl) {
						link = createHeader(title,
								showPerPlayer == fr.getPivotObject()?
										common.T.T("Visa summerat"):
											common.T.T("Visa per spelare"));
					} else {
						link = createHeader(title,null);
					}
					if (link != null) {
						if (!(fr.getPivotObject() instanceof TeamPlayerSubFormImpl)) {
							link.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseDown(MouseEvent e) {
									setRedraw(false);
									// Flips the stored mode of this group; the refresh then
									// rebuilds the grid with the new grouping.
									byTeam.put(fr.getPivotObject(), !Util.coalesce(new Boolean[]{byTeam.get(fr.getPivotObject()),false}));
									refresh();
									setRedraw(true);
								}
							});
						} else {
							link.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseDown(MouseEvent e) {
									setRedraw(false);
									// Clicking the expanded group again collapses it; clicking
									// another one moves the expansion there.
									if (showPerPlayer ==  fr.getPivotObject())
										showPerPlayer = null;
									else
										showPerPlayer = fr.getPivotObject();
									refresh();
									setRedraw(true);
								}
							});
						}
					}
					createPosts(fr, showPerTeam, showPerPlayer == fr.getPivotObject());
					return null;
				}
				
			}.start();
		}
	}

	/**
	 * In per-team or per-player mode, builds a new FormattedReceipt from the group's receipt and
	 * regroups it with the team or player level first. It then chooses the rows. A group already
	 * at money-type level becomes one createPost row. Outside per-team mode, more than 9 children
	 * collapse into one summary row. Otherwise each child gets its own row.
	 */
	private void createPosts(FormattedReceipt receipt, boolean showPerTeam, boolean showPerPlayer) {
		if (showPerTeam) {
			receipt = new FormattedReceipt(receipt.getReceipt());
			receipt.groupBy(TeamSubPostWrapper.class, TeamPlayerSubPostWrapper.class,
					LodgingAlternative.class, LodgingAlternativeExtra.class,ShopProduct.class, TeamCostSubPostWrapper.class,
					Category.class, TransportMoneyWrapper.TransportDirections.class, Money.MoneyType.class);
		} else if (showPerPlayer) {
			receipt = new FormattedReceipt(receipt.getReceipt());
			receipt.groupBy(TeamPlayerSubPostWrapper.class, TeamSubPostWrapper.class, Money.MoneyType.class);
		}
		// For example, in the default mode a form with 12 categories becomes a single "X (12
		// olika)" row, while one with 5 categories gives five createPost rows.
		if (receipt.getPivotClass().equals(Money.MoneyType.class))
			createPost(receipt);
		else if (!showPerTeam && receipt.getChildCount()>9)
			createCompositepost(receipt);
		else {
			for (FormattedReceipt fr : receipt.getChildren()) {
				if (showPerTeam || showPerPlayer) {
					// A team or player with more than one subgroup gets one row per subgroup,
					// labelled with both names; otherwise it gets one summary row.
					if (fr.getChildCount()>1) {
						for (FormattedReceipt fr_child : fr.getChildren())
							createCompositepost(fr, fr_child);
					} else
						createCompositepost(fr);
				} else
					createPost(fr);
			}
		}
	}

	private String getLabel(Object object) {
		return ReceiptUtil.getDescription(object);
	}

	/**
	 * One summary row for all children of the receipt
	 * @param receipt
	 */
	private void createCompositepost(final FormattedReceipt receipt) {
		int count = receipt.getChildCount();
		String string = getLabel(receipt.getPivotObject());
		Color color = black;
		boolean highlight = false;
		if (highlightTeam != null) {
			color = gray;
			if (receipt.getPivotObject() instanceof TeamSubPostWrapper) {
				TeamSubPostWrapper tspw = (TeamSubPostWrapper)receipt.getPivotObject();
				if (tspw.equals(highlightTeam)) {
					highlight = true;
					color =  black;
				}
			}			
		}
		// Finds the lowest and highest single price over the children. A child without a Money
		// subgroup uses its own receipt's price and adds only blank space to the label list;
		// otherwise its name is added to the list.
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		String labels = "";
		for (FormattedReceipt fr : receipt.getChildren()) {
			FormattedReceipt ffr = fr.getChild(Money.MoneyType.Money);
			if (ffr == null) {
				double amount = fr.getReceipt().singleAmount();
				if (amount > max)
					max = amount;
				if (amount < min)
					min = amount;
				labels+="  ";
			} else {
				double amount = ffr.getReceipt().singleAmount();
				if (amount > max)
					max = amount;
				if (amount < min)
					min = amount;
				labels += getLabel(fr.getPivotObject()) + ", ";
			}
		}
		// Each child appends exactly two separator characters, so removing the last two drops the
		// trailing ", " or blank pair.
		labels = labels.substring(0, labels.length() - 2);

		GridData data = new GridData();
		data.widthHint = 200;
		data.horizontalIndent = 12;
		data.grabExcessHorizontalSpace = false;
		CLabel label = new CLabel(body, 0);
		// With several children the name and the count go on the label and the child names go into
		// the tooltip; with one child they are shown inline.
		if (count>1) {
			label.setText(common.T.T("X (Y olika)",string, count));
			label.setToolTipText(labels);
		}
		else
			label.setText(string+", "+labels);
		label.setForeground(color);
		label.setLayoutData(data);
		

		// Regroups by money type so the Money and Discount subgroups can be fetched; either is
		// null when the receipt has none.
		receipt.groupBy(Money.MoneyType.class);
		FormattedReceipt money = receipt.getChildren(Money.MoneyType.Money);
		FormattedReceipt discounts = receipt.getChildren(Money.MoneyType.Discount);
		
		data = new GridData();
		data.widthHint = 130;
		// Count of money entries, or "0" when there is no Money subgroup.
		String c = ""+(money!=null?money.getReceipt().count():0);
		label = new CLabel(body, SWT.CENTER);
		label.setForeground(color);
		Currency curr = ((RegClubPostWrapper)post).getJavaCurrency();
		String maxStr = common.T.money(max,curr);
		String minStr = common.T.money(min,curr);
		// The formatted strings are compared, so prices that look the same once formatted show as
		// one price. Example: min 100, max 150 show "c x (100..150)" with a tooltip, while min
		// 150, max 150 show "c x 150".
		if (StringUtils.equals(maxStr, minStr))
			label.setText(c+" x "+ maxStr);
		else {
			label.setText(c+" x ("+minStr + ".." + maxStr+")");
			label.setToolTipText(common.T.T("Varierar mellan X och Y",minStr,maxStr));
		}
		label.setLayoutData(data);
		
		// The calls must follow column order, because the grid places cells in the order they are
		// created.
		column_3(discounts, curr);
		column_4();
		column_5();
		column_6(receipt, curr, highlight, color);
		double payments = 0;
		double invoiced = 0;
		String payers = "";
		// Payments and payer names are only read when the money subgroup has payments. The set
		// keeps each payer name once. The invoiced amount is read whenever a money subgroup
		// exists.
		if (money != null) {
			if (! money.getReceipt().getPayments().isEmpty()) {
				Set<String> persons = new HashSet<String>();
				for (Payment p : money.getReceipt().getPayments()) {
					persons.add(p.getPayerName());
				}
				payments = money.getReceipt().payed();
				payers = common.T.T("Betalat av X", persons);
			}
			invoiced = money.getReceipt().invoiced();
		}
		column_7(invoiced, highlight, color,curr);
		column_8(payments, highlight, color,curr);
		column_9(payments, receipt);
		column_10(payments, receipt);
		column_11(payers);
	}

	/**
	 * One row for a child receipt, labelled with its parent
	 * @param receipt
	 */
	private void createCompositepost(FormattedReceipt parent, final FormattedReceipt receipt) {
		Color color = black;
		boolean highlight = false;
		if (highlightTeam != null) {
			color = gray;
			Object pivot = parent.getPivotObject() instanceof TeamSubPostWrapper ?
					parent.getPivotObject() : receipt.getPivotObject();
			if (pivot instanceof TeamSubPostWrapper) {
				TeamSubPostWrapper tspw = (TeamSubPostWrapper)pivot;
				if (tspw.equals(highlightTeam)) {
					highlight = true;
					color =  black;
				}
			}			
		}
		// Same price range as the one-argument variant, but prices are formatted without a
		// currency symbol.
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		for (FormattedReceipt fr : receipt.getChildren()) {
			FormattedReceipt ffr = fr.getChild(Money.MoneyType.Money);
			if (ffr == null) {
				double amount = fr.getReceipt().singleAmount();
				if (amount > max)
					max = amount;
				if (amount < min)
					min = amount;
			} else {
				double amount = ffr.getReceipt().singleAmount();
				if (amount > max)
					max = amount;
				if (amount < min)
					min = amount;
			}
		}

		GridData data = new GridData();
		data.widthHint = 200;
		data.horizontalIndent = 12;
		data.grabExcessHorizontalSpace = false;
		CLabel label = new CLabel(body, 0);
		// The label joins both levels, for example the team and then the category.
		label.setText(getLabel(parent.getPivotObject())+", "+getLabel(receipt.getPivotObject()));
		label.setForeground(color);
		label.setLayoutData(data);

		receipt.groupBy(Money.MoneyType.class);
		FormattedReceipt money = receipt.getChildren(Money.MoneyType.Money);
		FormattedReceipt discounts = receipt.getChildren(Money.MoneyType.Discount);
		
		data = new GridData();
		data.widthHint = 130;
		String c = ""+(money!=null?money.getReceipt().count():0);
		label = new CLabel(body, SWT.CENTER);
		label.setForeground(color);
		Currency curr = ((RegClubPostWrapper)post).getJavaCurrency();
		String maxStr = common.T.moneyNoSymbol(max,curr);
		String minStr = common.T.moneyNoSymbol(min,curr);
		if (StringUtils.equals(maxStr, minStr))
			label.setText(c+" x "+ maxStr);
		else {
			label.setText(c+" x ("+minStr + ".." + maxStr+")");
			label.setToolTipText(common.T.T("Varierar mellan X och Y",minStr,maxStr));
		}
		label.setLayoutData(data);
		column_3(discounts, curr);
		column_4();
		column_5();
		column_6(receipt, curr, highlight, color);
		double payments = 0;
		double invoiced = 0;
		String payers = "";
		if (money != null) {
			if (! money.getReceipt().getPayments().isEmpty()) {
				Set<String> persons = new HashSet<String>();
				for (Payment p : money.getReceipt().getPayments()) {
					persons.add(p.getPayerName());
				}
				payments = money.getReceipt().payed();
				payers = common.T.T("Betalat av X", persons);
			}
			invoiced = money.getReceipt().invoiced();
		}
		column_7(invoiced, highlight, color, curr);
		column_8(payments, highlight, color, curr);
		column_9(payments, receipt);
		column_10(payments, receipt);
		column_11(payers);
	}
	
	/**
	 * Make a 1 line post in the form
	 * count x single amount
	 * @param receipt
	 */
	private void createPost(final FormattedReceipt receipt) {
		Currency curr = ((RegClubPostWrapper)post).getJavaCurrency();

		GridData data = new GridData();
		data.widthHint = 200;
		data.horizontalIndent = 12;
		data.grabExcessHorizontalSpace = false;
		CLabel label = new CLabel(body, 0);
		String title = ReceiptUtil.getDescription(receipt.getPivotObject());
		label.setText(title);
		label.setLayoutData(data);
		
		FormattedReceipt money = receipt.getChildren(Money.MoneyType.Money);
		FormattedReceipt discounts = receipt.getChildren(Money.MoneyType.Discount);

		data = new GridData();
		data.widthHint = 130;
		// Without a Money subgroup both bounds are 0, so the row reads "0 x" followed by zero.
		double min = money != null ? Double.MAX_VALUE : 0;
		double max = money != null ? Double.MIN_VALUE : 0;
		if (money != null)
			for (Money m : money.getReceipt().getMoneyLeaves()) {
				if (m.singleAmount() > max)
					max = m.singleAmount();
				if (m.singleAmount() < min)
					min = m.singleAmount();
			}
		label = new CLabel(body, SWT.CENTER);
		String maxStr = common.T.moneyNoSymbol(max,curr);
		String minStr = common.T.moneyNoSymbol(min,curr);
		// When the bounds format the same, the price shown is the money receipt's own single
		// amount rather than min or max.
		if (StringUtils.equals(minStr, maxStr)) {
			String cost = common.T.moneyNoSymbol(
					money != null?money.getReceipt().singleAmount():0,
							curr);
			label.setText(
					(money!=null?money.getReceipt().count():0)+" x "+ cost);
		} else {
			label.setText(
					(money!=null?money.getReceipt().count():0)+
					" x (" +minStr + ".." + maxStr+")");
			label.setToolTipText(common.T.T("Varierar mellan X och Y kr",minStr,maxStr));
		}
		label.setLayoutData(data);

		column_3(discounts, curr);
		column_4();
		column_5();
		column_6(receipt, curr, false, black);
		double payments = 0;
		double invoiced = 0;
		String payers = "";
		if (money != null) {
			if (! money.getReceipt().getPayments().isEmpty()) {
				Set<String> persons = new HashSet<String>();
				for (Payment p : money.getReceipt().getPayments()) {
					persons.add(p.getPayerName());
				}
				payments = money.getReceipt().payed();
				payers = common.T.T("Betalat av X", persons);
			}
			invoiced = money.getReceipt().invoiced();
		}
		column_7(invoiced, false,black,curr);
		column_8(payments, false,black,curr);
		column_9(payments, receipt);
		column_10(payments, receipt);
		column_11(payers);
	}

	/**
	 * Total discount of the row, or "-" when it has none.
	 */
	private void column_3(FormattedReceipt discounts, Currency curr) {
		GridData data = new GridData();
		data.widthHint = 60;
		CLabel label = new CLabel(body, SWT.RIGHT);
		label.setText(""+
				(discounts != null?
						common.T.moneyNoSymbol(
								discounts.getReceipt().amount(),
								curr):
									"-"));
		label.setLayoutData(data);
	}
	/**
	 * Spacer cell for column 4, so the grid stays at SPAN cells per row.
	 */
	private void column_4() {
		GridData data = new GridData();
		data.widthHint = 10;
		CLabel label = new CLabel(body, SWT.CENTER);
		label.setLayoutData(data);
	}
	/**
	 * Spacer cell for column 5, filling the row before the amount columns.
	 */
	private void column_5() {
		GridData data = new GridData();
		data.widthHint = 10;
		new Label(body,0).setLayoutData(data);
	}
	/**
	 * Total amount of the row. The cell goes into the money list for the main footer and, when
	 * highlighted, into team_money.
	 */
	private void column_6(FormattedReceipt receipt, Currency curr, boolean highlight, Color color) {
		GridData data;
		CTextLabel text;
		data = new GridData();
		data.widthHint = 60;
		text = new CTextLabel(body, SWT.RIGHT);
		double amount = receipt.getReceipt().amount();
		
		text.setText(common.T.moneyNoSymbol(amount,curr));
		text.setLayoutData(data);
		text.setForeground(color);
		money.add(text);
		if (highlight)
			team_money.add(text);
	}
	/**
	 * Always creates the cell and registers it, even when invoices are off, where it gets zero
	 * width. This keeps eleven cells per row and a stable column 7. The module check reads the cup
	 * through the post's form edition.
	 */
	private void column_7(double invoiced, boolean highlight, Color color, Currency curr) {
		CTextLabel text = new CTextLabel(body, SWT.RIGHT);
		GridData data = new GridData();
		if (((RegClubPostWrapper)post).getForm().getEdition().getCup().uses(Cup.Modules.invoices)) {
			data.widthHint = 100;
			text.setText(common.T.moneyNoSymbol(invoiced,curr));
		} else
			data.widthHint = 0;
		text.setLayoutData(data);
		text.setForeground(color);
		invoices.add(text);
		if (highlight)
			team_invoices.add(text);
	}

	/**
	 * Paid amount of the row, collected for the paid totals in both footers.
	 */
	private void column_8(double payments, boolean highlight, Color color,Currency curr) {
		GridData data;
		CTextLabel text;
		data = new GridData();
		data.widthHint = 60;
		text = new CTextLabel(body, SWT.RIGHT);
		text.setText(common.T.moneyNoSymbol(payments,curr));
		text.setLayoutData(data);
		text.setForeground(color);
		this.payments.add(text);
		if (highlight)
			team_payments.add(text);
	}
	/**
	 * The balance button is shown only when the row is overpaid and invoices are off. For example,
	 * amount 800 and paid 1000 show it, while 1000 and 1000 hide it. An answer of 0, the first
	 * button "Ja", balances the receipt and refreshes the whole viewer.
	 */
	private void column_9(final double payments, final FormattedReceipt receipt) {
		ImageButton button = new ImageButton(body, 0);
		button.setImageSync("images/scale.png");
		button.setToolTipText(common.T.T("Kvitta rest"));
		double amount = receipt.getReceipt().amount();
		if (amount<payments &&
				!((RegClubPostWrapper)post).getForm().getEdition().getCup().uses(Cup.Modules.invoices)) {
			button.setVisible(true);
			button.setEnabled(true);
		} else {
			button.setVisible(false);
			button.setEnabled(false);
		}
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int res = QuestionDialog.openQuestion(
						common.T.T("Kvitta rest?"),
						common.T.T("Återför överskottet från denna posten till betalningen så ni kan omfördela pengarna till andra poster?"),
						common.T.T("Ja"),common.T.T("Nej"));
				if (0 == res) {
					receipt.getReceipt().balance();
					viewer.refresh();
				}
			}
		});
	}
	/**
	 * The button that moves the row's payments back is hidden when the row is tagged as from an
	 * external source, when nothing is paid, or when invoices are on. Confirming clears the
	 * payments and refreshes the viewer.
	 */
	private void column_10(final double payments, final FormattedReceipt receipt) {
		ImageButton clear = new ImageButton(body, 0);
		clear.setImageSync("images/silk/coins_delete.png");
		clear.setToolTipText(common.T.T("Återför pengarna från denna posten till betalningen så ni kan omfördela pengarna"));
		clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int res = QuestionDialog.openQuestion(
						common.T.T("Återför pengar?"),
						common.T.T("Återför pengarna från denna posten till betalningen så ni kan omfördela pengarna till andra poster?"),
						common.T.T("Ja"),common.T.T("Nej"));
				if (0 == res) {
					receipt.getReceipt().clearPayments();
					viewer.refresh();
				}
			}
		});
		if (receipt.hasTag(TeamCostSubPostWrapper.ExternalSource.class) ||
				payments == 0 ||
				(((RegClubPostWrapper)post).getForm().getEdition().getCup().uses(Cup.Modules.invoices))) {
			clear.setVisible(false);
			clear.setEnabled(false);
		}
	}
	/**
	 * Payer names of the row in small gray text; this last cell takes any spare width.
	 */
	private void column_11(String payers) {
		GridData data = new GridData(GridData.GRAB_HORIZONTAL);
		CLabel label = new CLabel(body, 0);
		label.setLayoutData(data);
		label.setText(payers);
		GUI.setGray(label);
		GUI.setSmall(label);
	}	
	/**
	 * A null post is ignored and the current content stays. The viewer is stored before refresh
	 * because the row buttons call it.
	 */
	public void setPost(PostWrapper post, PostViewer<?> viewer) {
		if (post==null)
			return;
		this.viewer = viewer;
		this.post = post;
		refresh();
	}
	
	/**
	 * Rebuilds at once; the filter has no effect unless the team's parent is the current post.
	 */
	public void setTeamFilter(TeamSubPostWrapper tspw) {
		this.teamFilter = tspw;
		refresh();
	}

	/**
	 * Redraw stays off around the rebuild so the grid is not painted half built.
	 */
	public void highlightTeam(TeamSubPostWrapper tspw) {
		this.highlightTeam = tspw;
		setRedraw(false);
		refresh();
		setRedraw(true);
	}
	
	/**
	 * Steps run in a fixed order: clear and stop redraw, fetch and group the receipt, build
	 * headings and rows, then build the footer last, because it connects to the cells the rows
	 * collected. Redraw is turned back on in the final step.
	 */
	private void refresh() {
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				setRedraw(false);
				clear();
				return null;
			}
		}.start();
					
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper)post));
		receipt = result.getReceipt();
		// Keeps only the entries of teamFilter, and only when that team belongs to this post.
		if ((teamFilter!=null) &&
				teamFilter.getParent().equals(post)) {
			receipt =  receipt.getFiltered(TeamSubPostWrapper.class, teamFilter);
		}
		// Group order decides the levels: the top-level children are forms, then categories and
		// the other cost types, with money type last.
		receipt.groupBy(Form.class, Category.class,
				LodgingAlternative.class,LodgingAlternativeExtra.class,ShopProduct.class, TeamCostSubPostWrapper.class,
				TransportMoneyWrapper.TransportDirections.class,Money.MoneyType.class);
		createReceipt(receipt);
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				// The control can be disposed before this step runs; then nothing is built.
				if (isDisposed())
					return null;
				createFooter();
				// The team footer label names the highlighted team, or "valt lag" when there is
				// none.
				if (highlightTeam != null && totalForHighlightTeam != null) {
					totalForHighlightTeam.setText(
							common.T.T("Totalt för X:",
									getLabel(highlightTeam)));
				} else if (totalForHighlightTeam != null)
					totalForHighlightTeam.setText(
							common.T.T("Totalt för X:","valt lag"));
				body.layout();
				fixLayout();
				setRedraw(true);
				return null;
			}
		}.start();
	}
	/**
	 * Null until the first refresh.
	 */
	public FormattedReceipt getReceipt() {
		return receipt;
	}

	/**
	 * Does not rebuild; the new value applies from the next refresh.
	 */
	public void setAlwaysShowPerTeam(boolean b) {
		this.alwaysShowPerTeam = b;
	}
}
