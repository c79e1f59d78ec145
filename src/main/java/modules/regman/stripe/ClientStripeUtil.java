/*
 * Builds Excel (HSSF) bookkeeping reports of card payments, refunds and Stripe payouts for an
 * organizer, cup or edition. Each public report method first fixes the data set, often a calendar
 * month. It then loads payments, refunds or transfers through the Impl lookup classes and writes
 * sheet after sheet into the given or a new workbook. Shared helpers do the cell work: money
 * writes numeric amounts, rounding through Currency.floor when a currency is known, and small
 * factories build header and fill styles. getGreenStyle fills with palette slot 59, which
 * setPallete redefines, so each report that styles headers calls setPallete on the same workbook
 * first.
 */
package modules.regman.stripe;

import com.google.common.base.Predicate;

import common.CountMap;
import common.ProgressListener;
import common.SumMap;
import common.T;
import common.Util;
import common.context.Context;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Currency;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.Tournament;
import modules.regman.ReceiptProduct;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerBookkeepingSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.OrganizerBookkeepingSettingsImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.StripeTransferImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Holds only static report builders and has no state of its own; every method reads through the
 * Impl lookups and writes only into the workbook it is given or creates.
 */
public class ClientStripeUtil {

	/**
	 * Stripe payments of the cup in the current Context, so a context with a cup must be active on
	 * this thread of work.
	 */
	public static List<Payment> getStripePayments() {
		return PaymentImpl.query_byCupAndMethod
				.getEntities(Payment.class, Context.getContext().getCup(), Payment.PaymentMethod.Stripe);
	}
	
	/**
	 * All Stripe transfers for the organizer of the current context's cup, with no date limit.
	 */
	public static List<StripeTransfer> getStripeTransfers() {
		return StripeTransferImpl.byOrganizer(Context.getContext().getCup().getOrganizer());
	}

	/**
	 * Each payment counts by its order's amount after fee, not by the payment's own amount.
	 * Example: two payments whose orders give 500 and 300 after fee add up to 800. An empty list
	 * gives 0.
	 */
	private static double sumPayments(List<Payment> payments) {
		double sum = 0;
		for (Payment p : payments) {
			Order order = OrderImpl.byPayment(p);
			double amount = order.amountAfterFee();
			sum += amount;
		}
		return sum;
	}
	
	/**
	 * Looks up the order each refund belongs to and adds only the refunded amount after fee that
	 * the order attributes to this one refund payment, so several refunds on one order each add
	 * their own share.
	 */
	private static double sumRefunds(List<Payment> payments) {
		double sum = 0;
		for (Payment p : payments) {
			Order order = OrderImpl.byRefund(p);
			sum += order.getRefundedAfterFee(p);
		}
		return sum;
	}
	
	/**
	 * Monthly card-payment report for an organizer. month is zero-based as in Calendar, so 0 is
	 * January. It writes five sheets in a fixed order: summary, payouts, orders, refunds split by
	 * whether the refunded order lies in the period, and totals per cup. The summary amounts take
	 * their currency from organizer.getCups().get(0), so the organizer needs at least one cup.
	 */
	public static Workbook getPaymentWorkbook(HSSFWorkbook workbook, Organizer organizer, final int year, final int month, final ProgressListener listener) {
		Calendar calendar = Util.createFromDate(new Date());
		Util.cleanSmallTimes(calendar);
		// Day 1 is set before year and month so the current day of month cannot spill over: if
		// today were the 31st and month were February, keeping day 31 would push the date into
		// March.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		// to is the exclusive end, the first day of the next month; month 11 rolls it to January
		// of year + 1.
		final Calendar to = (Calendar) calendar.clone();
		to.add(Calendar.MONTH, 1);
		final List<Cup> organizerCups = organizer.getCups();
		final List<Payment> payments = OrderImpl.paymentsByOrganizer(organizer, calendar.getTime(), to.getTime());
		List<Payment> refundsInPeriod = OrderImpl.refundsByOrganizerRefundDate(organizer, calendar.getTime(), to.getTime());
		// Keeps the refunds made in the period whose refunded order is dated strictly between
		// start and end. The anonymous class reads calendar and to, so neither may be reassigned;
		// to is final and calendar stays effectively final.
		List<Payment> refundsOrderInPeriod = Util.filter(refundsInPeriod, new Predicate<Payment>() {
			@Override
			public boolean apply(Payment payment) {
				Order order = OrderImpl.byRefund(payment);
				Date date = order.getDate();
				return date.after(calendar.getTime()) && date.before(to.getTime());
			}
		});
		List<StripeTransfer> payoutsInPeriod = StripeTransferImpl.byOrganizer(organizer, calendar.getTime(), to.getTime());
		
		// The rest are refunds made in the period on orders dated outside it; removeAll matches
		// entries through Payment equality.
		List<Payment> refundsOrderNotInPeriod = new ArrayList<>(refundsInPeriod);
		refundsOrderNotInPeriod.removeAll(refundsOrderInPeriod);		
		
		
		// Must run before any getGreenStyle cell is shown, or slot 59 keeps its default colour.
		setPallete(workbook.getCustomPalette());
		HSSFSheet summary = workbook.createSheet(T.T("Sammanfattning"));
		
		HSSFRow logoRow = summary.createRow(0);
		// Row height is in twentieths of a point: 1000 gives 50 points, room for the logo.
		logoRow.setHeight((short)1000);
		logoRow.createCell(0);
		// add image
		HSSFPatriarch patriarch = summary.createDrawingPatriarch();
		// Reads the PNG into a buffer sized by the file length. Any failure, such as a missing
		// file, is logged and the report continues without the logo.
		try {
			File pic = new File("images/cupman-large.png");
			long length = pic.length();
			byte[] picData = new byte[(int)length];
			FileInputStream picIn = new FileInputStream(pic);
			picIn.read(picData);
			picIn.close();
			int index = workbook.addPicture(picData, Workbook.PICTURE_TYPE_PNG);
			// HSSF anchor offsets run 0 to 1023 across and 0 to 255 down inside a cell. Both
			// corners sit in cell A1, so the picture spans A1's width and most of its height.
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 250, (short) 0, 0, (short) 0, 0);
			anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
			patriarch.createPicture(anchor, index);
		} catch (Exception e) {
			Logga.Crash(e);
		}  
		
		HSSFRow row = summary.createRow(1);
		HSSFCell cell = row.createCell(0);
		cell.setCellValue(T.T("Periodisk rapport, kortbetalningar"));
		cell.setCellStyle(getHeaderStyle(workbook));
		
		row = summary.createRow(3);
		row.createCell(0).setCellValue(T.T("Gäller för månad"));
		// month + 1 is padded to two digits: month 2 shows as "03 / " followed by the year.
		row.createCell(1).setCellValue(Util.pad(month+1, "0", 2) + " / " + year);
		
		row = summary.createRow(5);
		cell = row.createCell(0);
		cell.setCellValue("Cup Manager");
		cell.setCellStyle(getBoldStyle(workbook));

		// Three totals feed the summary: payments in the period, refunds on in-period orders, and
		// refunds in the period on older orders.
		double in = sumPayments(payments);
		double outInPeriod = sumRefunds(refundsOrderInPeriod);
		double outNotInPeriod = sumRefunds(refundsOrderNotInPeriod);
		
		row = summary.createRow(6);		
		row.createCell(0).setCellValue(T.T("Ingående belopp vald månad:"));
		money(row.createCell(1), in, organizer.getCups().get(0).getDefaultCurrency());
		
		row = summary.createRow(7);		
		row.createCell(0).setCellValue(T.T("Återbetalningar på transaktioner i vald period:"));
		money(row.createCell(1), outInPeriod, organizer.getCups().get(0).getDefaultCurrency());
		
		row = summary.createRow(8);		
		row.createCell(0).setCellValue(T.T("Återbetalningar i vald period, men på ordrar utanför perioden:"));
		money(row.createCell(1), outNotInPeriod, organizer.getCups().get(0).getDefaultCurrency());
		
		row = summary.createRow(9);		
		row.createCell(0).setCellValue(T.T("Ingående saldo för vald period:"));
		// The balance is a plain sum, so refunds lower it only as far as getRefundedAfterFee
		// returns negative values.
		money(row.createCell(1), in + outInPeriod + outNotInPeriod, organizer.getCups().get(0).getDefaultCurrency());
		
		summary.autoSizeColumn(0);
		summary.autoSizeColumn(1);
		
		HSSFSheet payouts = workbook.createSheet(T.T("Uttag"));
		row = payouts.createRow(0);
		row.createCell(0).setCellValue(T.T("Transaktionsdatum"));
		row.createCell(1).setCellValue(T.T("Överfört belopp"));
		row.createCell(2).setCellValue(T.T("Beskrivning"));		
		// One row per transfer in the period, each appended below getLastRowNum.
		for (StripeTransfer payout : payoutsInPeriod) {			
			row = payouts.createRow(payouts.getLastRowNum()+1);
			row.createCell(0).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payout.getDate()));
			money(row.createCell(1), payout.getAmount(), payout.getCurrency());
			// A null description is shown as "-".
			row.createCell(2).setCellValue(Util.coalesceString(payout.getDescription(), "-"));
		}
		payouts.autoSizeColumn(0);
		payouts.autoSizeColumn(1);
		payouts.autoSizeColumn(2);

		HSSFSheet orders = workbook.createSheet(T.T("Ordrar"));
		row = orders.createRow(0);
		row.createCell(0).setCellValue(T.T("Order ID"));
		row.createCell(1).setCellValue(T.T("Turnering"));
		row.createCell(2).setCellValue(T.T("Anmälnings-ID"));
		row.createCell(3).setCellValue(T.T("Förening"));
		row.createCell(4).setCellValue(T.T("Namn Betalare"));
		row.createCell(5).setCellValue(T.T("Epost Betalare"));
		row.createCell(6).setCellValue(T.T("Transaktionsdatum"));
		row.createCell(7).setCellValue(T.T("Rabatt"));
		row.createCell(8).setCellValue(T.T("Föreningen mottager"));
		row.createCell(9).setCellValue(T.T("Återbetalt i vald period"));
		row.createCell(10).setCellValue(T.T("Netto"));
		// Extra column for one nation code with the order's gross amount. The same check appears
		// at header, style, data and autosize. All four must agree, or getCell(11) returns null
		// when it is styled.
		if (organizer.getNation().getCode().equalsIgnoreCase("au")) {
			row.createCell(11).setCellValue(T.T("Customer payed"));
		}
		// Each getGreenStyle call creates a new style object in the workbook; they all look the
		// same.
		row.getCell(0).setCellStyle(getGreenStyle(workbook));
		row.getCell(1).setCellStyle(getGreenStyle(workbook));
		row.getCell(2).setCellStyle(getGreenStyle(workbook));
		row.getCell(3).setCellStyle(getGreenStyle(workbook));
		row.getCell(4).setCellStyle(getGreenStyle(workbook));
		row.getCell(5).setCellStyle(getGreenStyle(workbook));
		row.getCell(6).setCellStyle(getGreenStyle(workbook));
		row.getCell(7).setCellStyle(getGreenStyle(workbook));
		row.getCell(8).setCellStyle(getGreenStyle(workbook));
		row.getCell(9).setCellStyle(getGreenStyle(workbook));
		row.getCell(10).setCellStyle(getGreenStyle(workbook));
		if (organizer.getNation().getCode().equalsIgnoreCase("au")) {
			row.getCell(11).setCellStyle(getGreenStyle(workbook));
		}
		
		// One row per payment, with most columns taken from the order the payment belongs to.
		for (Payment payment : payments) {
			Order order = OrderImpl.byPayment(payment);
			Tournament tournament = order.getTournament();			
			
			row = orders.createRow(orders.getLastRowNum()+1);
			row.createCell(0).setCellValue(order.getId());
			row.createCell(1).setCellValue(
					tournament.getName().format("<'edition.cup.name'> <'edition.name'>"));
			// The cast assumes the order's post wraps to RegClubPostWrapper; any other wrapper
			// throws ClassCastException here.
			row.createCell(2).setCellValue(((RegClubPostWrapper)order.getPost().wrap()).getRegistrationNumber());
			row.createCell(3).setCellValue(((RegClubPostWrapper)order.getPost().wrap()).getNameString());
			row.createCell(4).setCellValue(order.getPayerName());
			row.createCell(5).setCellValue(order.getPayerEmail());
			row.createCell(6).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(order.getDate()));
			
			// The receipt is grouped by money type. Only the Discount group's amount is shown, and
			// 0 is written when there is none.
			Receipt r = payment.getReceipt();		
			FormattedReceipt fr = new FormattedReceipt(r);
			fr.groupBy(Money.MoneyType.class);
			fr = fr.getChild(Money.MoneyType.Discount);
			if (fr != null) {
				money(row.createCell(7), fr.getReceipt().amount(), order.getCurrency());
			} else {
				money(row.createCell(7), 0, order.getCurrency());
			} 
			money(row.createCell(8), order.amountAfterFee(), order.getCurrency());
			// Only refunds on this order made inside the period count here. The net column adds
			// this to amountAfterFee, so a refund made in a later month leaves this row's net
			// untouched.
			money(row.createCell(9), order.getRefundedAfterFee(calendar.getTime(), to.getTime()), order.getCurrency());
			money(row.createCell(10), order.amountAfterFee() + order.getRefundedAfterFee(calendar.getTime(), to.getTime()), order.getCurrency());
			if (organizer.getNation().getCode().equalsIgnoreCase("au")) {
				money(row.createCell(11), order.amount(), order.getCurrency());
			}
		}
		orders.autoSizeColumn(0);
		orders.autoSizeColumn(1);
		orders.autoSizeColumn(2);
		orders.autoSizeColumn(3);
		orders.autoSizeColumn(4);
		orders.autoSizeColumn(5);
		orders.autoSizeColumn(6);
		orders.autoSizeColumn(7);
		orders.autoSizeColumn(8);
		orders.autoSizeColumn(9);
		orders.autoSizeColumn(10);
		if (organizer.getNation().getCode().equalsIgnoreCase("au")) {
			orders.autoSizeColumn(11);
		}
		
		HSSFSheet refunds = workbook.createSheet(T.T("Återbetalningar"));
		row = refunds.createRow(0);

		// Row 0 is merged across columns 0 to 6 so the section title can run wider than the data
		// columns.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0,0,0,6);
		refunds.addMergedRegion(cellRangeAddress);
		
		HSSFCell header = row.createCell(0);
		header.setCellValue(T.T("Återbetalningar på transaktioner i vald period"));
		header.setCellStyle(getHeaderStyleSmall(workbook));
		
		
		row = refunds.createRow(1);
		row.createCell(0).setCellValue(T.T("Turnering"));
		row.createCell(1).setCellValue(T.T("Order ID"));
		row.createCell(2).setCellValue(T.T("Återbetalningsdatum"));
		row.createCell(3).setCellValue(T.T("Summa refunderat"));
		row.getCell(0).setCellStyle(getGreenStyle(workbook));
		row.getCell(1).setCellStyle(getGreenStyle(workbook));
		row.getCell(2).setCellStyle(getGreenStyle(workbook));
		row.getCell(3).setCellStyle(getGreenStyle(workbook));
		
		// First section: refunds whose order lies in the period, each amount being this refund's
		// own share.
		for (Payment payment : refundsOrderInPeriod) {
			Order order = OrderImpl.byRefund(payment);
			Tournament tournament = order.getTournament();
			
			row = refunds.createRow(refunds.getLastRowNum()+1);
			row.createCell(0).setCellValue(
					tournament.getName().format("<'edition.cup.name'> <'edition.name'>"));
			row.createCell(1).setCellValue(order.getId());
			row.createCell(2).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payment.getDate()));
			money(row.createCell(3), order.getRefundedAfterFee(payment), order.getCurrency());
		}
		
		// The second title goes two rows below the last one, leaving a blank row. Both the merged
		// region and createRow compute getLastRowNum() + 2 before the new row exists, so they name
		// the same row. With no in-period refunds the last row is 1, and the title lands on row 3.
		cellRangeAddress = new CellRangeAddress(refunds.getLastRowNum()+2,refunds.getLastRowNum()+2,0,6);
		refunds.addMergedRegion(cellRangeAddress);
		
		row = refunds.createRow(refunds.getLastRowNum()+2);
		header = row.createCell(0);
		header.setCellValue(T.T("Återbetalningar i vald period, men på på transaktioner utanför vald period"));
		header.setCellStyle(getHeaderStyleSmall(workbook));
		
		row = refunds.createRow(refunds.getLastRowNum()+1);
		row.createCell(0).setCellValue(T.T("Turnering"));
		row.createCell(1).setCellValue(T.T("Order ID"));
		row.createCell(2).setCellValue(T.T("Återbetalningsdatum"));
		row.createCell(3).setCellValue(T.T("Summa refunderat"));
		row.getCell(0).setCellStyle(getGreenStyle(workbook));
		row.getCell(1).setCellStyle(getGreenStyle(workbook));
		row.getCell(2).setCellStyle(getGreenStyle(workbook));
		row.getCell(3).setCellStyle(getGreenStyle(workbook));
		
		// Second section: refunds made in the period on orders dated outside it.
		for (Payment payment : refundsOrderNotInPeriod) {
			Order order = OrderImpl.byRefund(payment);
			Tournament tournament = order.getTournament();
			
			row = refunds.createRow(refunds.getLastRowNum()+1);
			row.createCell(0).setCellValue(
					tournament.getName().format("<'edition.cup.name'> <'edition.name'>"));
			row.createCell(1).setCellValue(order.getId());
			row.createCell(2).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payment.getDate()));
			money(row.createCell(3), order.getRefundedAfterFee(payment), order.getCurrency());
		}
		refunds.autoSizeColumn(0);
		refunds.autoSizeColumn(1);
		refunds.autoSizeColumn(2);
		refunds.autoSizeColumn(3);
		
		
		HSSFSheet cups = workbook.createSheet(T.T("Turneringar summerat"));
		row = cups.createRow(0);
		row.createCell(0).setCellValue(T.T("Turnering"));
		row.createCell(1).setCellValue(T.T("Belopp in"));
		row.createCell(2).setCellValue(T.T("Återbetalt i vald period"));
		row.getCell(0).setCellStyle(getGreenStyle(workbook));
		row.getCell(1).setCellStyle(getGreenStyle(workbook));
		row.getCell(2).setCellStyle(getGreenStyle(workbook));
		
		// One row per organizer cup, including cups with no activity, which show zeros. The refund
		// column filters refundsInPeriod, so it covers every refund made in the period, whatever
		// the order date.
		for (final Cup cup : organizerCups) {			
			row = cups.createRow(cups.getLastRowNum()+1);
			List<Payment> cupPayments = Util.filter(payments, new Predicate<Payment>() {												
				@Override
				public boolean apply(Payment p) {
					return Util.equals(p.getCup(), cup);
				}
			});
			List<Payment> cupRefunds = Util.filter(refundsInPeriod, new Predicate<Payment>() {									
				@Override
				public boolean apply(Payment p) {
					return Util.equals(p.getCup(), cup);
				}
			});
			row.createCell(0).setCellValue(cup.getNameString());
			money(row.createCell(1), sumPayments(cupPayments), cup.getDefaultCurrency());
			money(row.createCell(2), sumRefunds(cupRefunds), cup.getDefaultCurrency());
		}
		
		cups.autoSizeColumn(0);
		cups.autoSizeColumn(1);
		cups.autoSizeColumn(2);
	
		return workbook;
	}
	
	
			
	
	/**
	 * Always writes a number. With a currency the amount goes through Currency.floor first, and
	 * with a null currency the raw double is written.
	 */
	private static void money(HSSFCell cell, double amount, Currency currency) {
		if (currency == null) {
			cell.setCellValue(amount);
		} else {
			cell.setCellValue(currency.floor(amount));
		}
		cell.setCellType(CellType.NUMERIC);
	}
	
	/**
	 * Font height is in twentieths of a point: 18 * 20 = 360, which is 18 points.
	 */
	private static HSSFCellStyle getHeaderStyle(HSSFWorkbook workbook) {
		HSSFCellStyle header = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);		
		font.setFontHeight((short)(18 * 20));
		header.setFont(font);
		return header;
	}
	/**
	 * Same bold header as getHeaderStyle, at 12 * 20 = 240, or 12 points.
	 */
	private static HSSFCellStyle getHeaderStyleSmall(HSSFWorkbook workbook) {
		HSSFCellStyle header = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);		
		font.setFontHeight((short)(12 * 20));
		header.setFont(font);
		return header;
	}
	private static HSSFCellStyle getBoldStyle(HSSFWorkbook workbook) {
		HSSFCellStyle header = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		header.setFont(font);
		return header;
	}
	/**
	 * Solid fill from palette slot 59, which shows the custom colour only after setPallete has run
	 * on the same workbook.
	 */
	private static HSSFCellStyle getGreenStyle(HSSFWorkbook workbook) {		
		HSSFCellStyle header = workbook.createCellStyle();		
	    header.setFillForegroundColor((short) 59);
	    header.setFillPattern(FillPatternType.SOLID_FOREGROUND); 	    
	    return header;
	}
	
	/**
	 * Overwrites slot 59 of the workbook's custom palette with an RGB value; this changes every
	 * cell that uses that index.
	 */
	private static void setPallete(HSSFPalette pallete) {
		pallete.setColorAtIndex((short) 59, (byte)161, (byte)214, (byte)30);		
	}
	

	/**
	 * Counts units per ReceiptProduct across the receipts of all given payments. A child whose
	 * pivot is still the ReceiptProduct class itself means grouping found no concrete product. In
	 * that case the whole call throws and lists that receipt's money leaves.
	 */
	private static CountMap<ReceiptProduct> mapReceipts(List<Payment> payments) {
		CountMap<ReceiptProduct> productCounts = new CountMap<>();
		for (Payment p : payments) {
			Receipt r = p.getReceipt();
			FormattedReceipt fr = new FormattedReceipt(r);
			fr.groupBy(ReceiptProduct.class);
			for (FormattedReceipt child : fr.getChildren()) {
				if (child.getPivotObject() == ReceiptProduct.class) {
					throw new RuntimeException("Could not understand what product a fr had: " + child.getReceipt().getMoneyImplLeaves());
				}				
				productCounts.add((ReceiptProduct) child.getPivotObject(), child.getReceipt().count());
			}
		}
		return productCounts;		
	}
	
	/**
	 * Whole edition with no date limit. The empty transfer list means the summary shows no payout
	 * section.
	 */
	public static HSSFWorkbook getAllPaymentsWorkbook(HSSFWorkbook workbook, Edition edition, ProgressListener pl) {
		List<Payment> payments = PaymentImpl.byEdition(edition);
		return getAllPaymentsWorkbook(workbook, edition.getCup(), payments, new ArrayList<StripeTransfer>(), T.T("Hela turneringen X", edition.getNameString()), pl);
	}
	
	/**
	 * One calendar year of the cup. The label is built as year-01-01 - year-12-31 and no payouts
	 * are listed.
	 */
	public static HSSFWorkbook getAllPaymentsWorkbook(HSSFWorkbook workbook, Cup cup, int year, ProgressListener pl) {
		List<Payment> payments = PaymentImpl.byCupAndYear(cup, year);
		return getAllPaymentsWorkbook(workbook, cup, payments, new ArrayList<StripeTransfer>(), year + "-01-01 - " + year + "-12-31", pl);
	}
	
	/**
	 * One month of an edition, with the period computed the same way as in getPaymentWorkbook.
	 * Payouts are taken for the whole organizer in that month and are not narrowed to the edition.
	 */
	public static HSSFWorkbook getAllPaymentsWorkbook(HSSFWorkbook workbook, Edition edition, int year, int month, ProgressListener pl) {

		Calendar calendar = Util.createFromDate(new Date());
		Util.cleanSmallTimes(calendar);
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		Calendar to = (Calendar) calendar.clone();
		to.add(Calendar.MONTH, 1);
		
		List<Payment> payments = PaymentImpl.byEdition(edition, calendar.getTime(), to.getTime());
		List<StripeTransfer> payouts = StripeTransferImpl.byOrganizer(edition.getCup().getOrganizer(), calendar.getTime(), to.getTime());
		
		return getAllPaymentsWorkbook(workbook, edition.getCup(), payments, payouts, T.T("Månad X Y", month+1, year), pl);
	}
		
	/**
	 * Works in two passes. The first pass collects the set of bookkeeping accounts and payment
	 * methods and sums amounts per account and per method. The second pass writes a summary sheet
	 * and a per-payment sheet. The per-payment sheet has one column per sorted method and account,
	 * and each row finds its cells through indexOf in those same lists.
	 */
	public static HSSFWorkbook getAllPaymentsWorkbook(HSSFWorkbook workbook, Cup cup, List<Payment> payments, List<StripeTransfer> payouts, String name, ProgressListener pl) {
		OrganizerBookkeepingSettings obs = OrganizerBookkeepingSettingsImpl.byOrganizer(cup.getOrganizer());
		
		
		Set<BookkeepingAccount> _accounts = new HashSet<>();
		Set<Payment.PaymentMethod> _methods = new HashSet<>();
				
		SumMap<BookkeepingAccount> sum = new SumMap<>();
		SumMap<Payment.PaymentMethod> paySum = new SumMap<>();
		
		for (Payment payment : payments) {
			// When the payment has an order and the organizer has bookkeeping settings, the
			// card-fee account gets the negated order fee put into this map before it is added to
			// the account totals.
			Map<BookkeepingAccount, Double> _ps = payment.getCostPerBookkeepingAccount();
			_accounts.addAll(_ps.keySet());
			Order o = OrderImpl.byPayment(payment);
			Order ro = OrderImpl.byRefund(payment);
			
			if (o != null && obs != null) {
				_accounts.add(obs.getBookkeepingAccountCardFee());
				_ps.put(obs.getBookkeepingAccountCardFee(), -o.getFeeAmount());
			}
			
			// Per-method net. Order payments count net of the fee, refund payments count their
			// refunded amount after fee, and anything else counts at full amount. Example: a 200
			// payment with a 6 fee adds 194.
			if (o != null) {
				paySum.add(payment.getPaymentMethod(), payment.amount() - o.getFeeAmount());
			} else if (ro != null) {
				paySum.add(payment.getPaymentMethod(), ro.getRefundedAfterFee(payment));
			} else {		
				paySum.add(payment.getPaymentMethod(), payment.amount());
			}
			
			// A null method counts as BgMax when the method columns are built. paySum keeps the
			// null key, and the summary labels that key as unknown.
			_methods.add(Util.coalesce(payment.getPaymentMethod(), Payment.PaymentMethod.BgMax));
			sum.addAll(_ps);
			
		}
		
		// Sorting fixes the column order and needs BookkeepingAccount to be Comparable; payment
		// methods sort in enum order.
		List<BookkeepingAccount> accounts = new ArrayList<>(_accounts);
		Collections.sort(accounts);
		
		List<Payment.PaymentMethod> methods = new ArrayList<>(_methods);
		Collections.sort(methods);
		
		
		
		setPallete(workbook.getCustomPalette());
		HSSFSheet summary = workbook.createSheet(T.T("Totalt"));
		
		HSSFRow logoRow = summary.createRow(0);
		logoRow.setHeight((short)1000);
		logoRow.createCell(0);
		// add image
		HSSFPatriarch patriarch = summary.createDrawingPatriarch();
		try {
			File pic = new File("images/cupman-large.png");
			long length = pic.length();
			byte[] picData = new byte[(int)length];
			FileInputStream picIn = new FileInputStream(pic);
			picIn.read(picData);
			picIn.close();
			int index = workbook.addPicture(picData, Workbook.PICTURE_TYPE_PNG);
			// This logo anchor's second corner is in column 3, so the picture stretches over the
			// first four columns.
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 250, (short) 0, 0, (short) 3, 0);
			anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
			patriarch.createPicture(anchor, index);
		} catch (Exception e) {
			Logga.Crash(e);
		}
		
		// Title rows 0 and 1 are merged across columns 0 to 4; the regions can be added before
		// their rows are created.
		summary.addMergedRegion(new CellRangeAddress(0, 0, 0, 4));
		summary.addMergedRegion(new CellRangeAddress(1, 1, 0, 4));		
		
		HSSFRow row = summary.createRow(1);
		HSSFCell cell = row.createCell(0);
		cell.setCellValue(T.T("Periodisk rapport X", cup.getNameString()));
		cell.setCellStyle(getHeaderStyle(workbook));
		
		row = summary.createRow(3);
		row.createCell(0).setCellValue(T.T("Gäller för"));
		row.createCell(1).setCellValue(name);
		
		row = summary.createRow(5);
		cell = row.createCell(0);
		cell.setCellValue(T.T("Bokföring konton"));
		cell.setCellStyle(getBoldStyle(workbook));
		
		row = summary.createRow(6);		
		row.createCell(0).setCellValue(T.T("Konto"));
		row.createCell(1).setCellValue(T.T("Kontonamn"));
		row.createCell(2).setCellValue(T.T("Totalt"));	
		// One row per account with its summed amount, appended under the column headings.
		for (BookkeepingAccount account : sum.keySet()) {
			row = summary.createRow(summary.getLastRowNum()+1);
			row.createCell(0).setCellValue(account.account);
			row.createCell(1).setCellValue(account.name);
			money(row.createCell(2), sum.get(account), cup.getDefaultCurrency());
			
		}
		
		// The +2 leaves a blank row. The merge after createRow uses getLastRowNum, which by then
		// is this new row.
		row = summary.createRow(summary.getLastRowNum()+2);
		cell = row.createCell(0);
		cell.setCellValue(T.T("Netto till turneringen (ex. kortavgift)"));
		summary.addMergedRegion(new CellRangeAddress(summary.getLastRowNum(), summary.getLastRowNum(), 0, 4));
		cell.setCellStyle(getBoldStyle(workbook));
		
		row = summary.createRow(summary.getLastRowNum()+1);
		row.createCell(0).setCellValue(T.T("Betalningsmetod"));
		row.createCell(1).setCellValue(T.T("Totalt"));
		for (Payment.PaymentMethod method: paySum.keySet()) {
			row = summary.createRow(summary.getLastRowNum()+1);
			row.createCell(0).setCellValue(method == null ? T.T("Okänt") : method.human());
			money(row.createCell(1), paySum.get(method), cup.getDefaultCurrency());
		}
				
		// Shown only when transfers were passed in, so the edition-wide and yearly overloads never
		// show it.
		if (!payouts.isEmpty()) {
			row = summary.createRow(summary.getLastRowNum()+2);
			cell = row.createCell(0);
			cell.setCellValue(T.T("Utbetalningar från Stripe-konto"));
			summary.addMergedRegion(new CellRangeAddress(summary.getLastRowNum(), summary.getLastRowNum(), 0, 4));
			cell.setCellStyle(getBoldStyle(workbook));
			
			row = summary.createRow(summary.getLastRowNum()+1);
			row.createCell(0).setCellValue(T.T("Transaktionsdatum"));
			row.createCell(1).setCellValue(T.T("Överfört belopp"));
			row.createCell(2).setCellValue(T.T("Beskrivning"));		
			for (StripeTransfer payout : payouts) {			
				row = summary.createRow(summary.getLastRowNum()+1);
				row.createCell(0).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payout.getDate()));
				money(row.createCell(1), payout.getAmount(), payout.getCurrency());
				row.createCell(2).setCellValue(Util.coalesceString(payout.getDescription(), "-"));
			}
		}
		summary.autoSizeColumn(0);
		summary.autoSizeColumn(1);
		summary.autoSizeColumn(2);

		
		HSSFSheet orders = workbook.createSheet(T.T("Betalningar"));
		row = orders.createRow(0);
		
		row.createCell(0).setCellValue(T.T("Betalnings ID"));
		row.createCell(1).setCellValue(T.T("Anmälnings-ID"));
		row.createCell(2).setCellValue(T.T("Förening"));
		row.createCell(3).setCellValue(T.T("Namn Betalare"));
		row.createCell(4).setCellValue(T.T("Epost Betalare"));
		row.createCell(5).setCellValue(T.T("Transaktionsdatum"));
		row.createCell(6).setCellValue(T.T("Rabatt"));
		row.createCell(7).setCellValue(T.T("Inbetalt"));
		row.getCell(0).setCellStyle(getGreenStyle(workbook));
		row.getCell(1).setCellStyle(getGreenStyle(workbook));
		row.getCell(2).setCellStyle(getGreenStyle(workbook));
		row.getCell(3).setCellStyle(getGreenStyle(workbook));
		row.getCell(4).setCellStyle(getGreenStyle(workbook));
		row.getCell(5).setCellStyle(getGreenStyle(workbook));
		row.getCell(6).setCellStyle(getGreenStyle(workbook));
		row.getCell(7).setCellStyle(getGreenStyle(workbook));
		
		// Columns 0 to 7 are fixed, one column per method follows from 8, and then one per
		// account. Example: two methods take columns 8 and 9, and the accounts start at 10.
		int column = 8;
		for (int i = 0; i < methods.size(); i++) {
			row.createCell(column).setCellValue(methods.get(i).human());
			row.getCell(column++).setCellStyle(getGreenStyle(workbook));
		}		
		for (int i = 0; i < accounts.size(); i++) {
			row.createCell(column).setCellValue(accounts.get(i).account);
			row.getCell(column++).setCellStyle(getGreenStyle(workbook));
		}
		
		for (Payment payment : payments) {
			row = orders.createRow(orders.getLastRowNum()+1);
			RegClubPostWrapper rcpw = (RegClubPostWrapper) payment.getPost().wrap();
			row.createCell(0).setCellValue(payment.getId());
			row.createCell(1).setCellValue(((RegClubPostWrapper)payment.getPost().wrap()).getRegistrationNumber());
			// The sport name is appended to the club name unless the cup's latest edition has
			// exactly one sub-cup.
			if (cup.getLatestEdition().getSubCups().size() == 1) {
				row.createCell(2).setCellValue(rcpw.getNameString());	
			} else {
				row.createCell(2).setCellValue(rcpw.getNameString() + " (" + rcpw.getForm().getSubCup().getSport().getNameString() + ")");
			}			
			row.createCell(3).setCellValue(payment.getPayerName());
			row.createCell(4).setCellValue(payment.getPayerEmail());
			row.createCell(5).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payment.getDate()));
			
			Receipt r = payment.getReceipt();		
			FormattedReceipt fr = new FormattedReceipt(r);
			fr.groupBy(Money.MoneyType.class);
			fr = fr.getChild(Money.MoneyType.Discount);
			if (fr != null) {
				money(row.createCell(6), fr.getReceipt().amount(), payment.getCurrency());
			} else {				
				// With no discount, 0 is written with no currency.
				money(row.createCell(6), 0, null);
			} 
			Order o = OrderImpl.byPayment(payment);
			Order ro = OrderImpl.byRefund(payment);
			
			// The same BgMax substitution used when building methods, so indexOf finds the column
			// and _c is never below 8.
			int _c = 8 + methods.indexOf(Util.coalesce(payment.getPaymentMethod(), Payment.PaymentMethod.BgMax));		
			
			// Same three-way split as paySum. The amount goes in the paid column 7 and again in
			// this payment's method column; the other method columns stay empty.
			if (o != null) {
				money(row.createCell(7), payment.amount() - o.getFeeAmount(), payment.getCurrency());
				money(row.createCell(_c), payment.amount() - o.getFeeAmount(), payment.getCurrency());
			} else if (ro != null) {
				money(row.createCell(7), ro.getRefundedAfterFee(payment), payment.getCurrency());
				money(row.createCell(_c), ro.getRefundedAfterFee(payment), payment.getCurrency());
			} else {
				money(row.createCell(7), payment.amount(), null);
				money(row.createCell(_c), payment.amount(), null);
			}
			
			Map<BookkeepingAccount, Double> book = payment.getCostPerBookkeepingAccount();
			
			// Account columns start right after the method columns.
			column = 8 + methods.size();
			for (int i = 0; i < accounts.size(); i++) {
				// The payment's own account amount wins. Otherwise the card-fee account is filled
				// from the order fee, or for a refund from the difference: amount 100 with 97
				// refunded after fee gives -3. Other accounts stay blank.
				if (book.containsKey(accounts.get(i))) {
					row.createCell(column + i).setCellValue(book.get(accounts.get(i)));
				} else if (obs != null && accounts.get(i).equals(obs.getBookkeepingAccountCardFee())) {
					if (o != null) {
						row.createCell(column + i).setCellValue(-o.getFeeAmount());
					} else if (ro != null) {
						row.createCell(column + i).setCellValue(-(payment.amount() - ro.getRefundedAfterFee(payment)));
					}
				}
			}
		}
		
		orders.autoSizeColumn(0);		
		orders.autoSizeColumn(1);
		orders.autoSizeColumn(2);
		orders.autoSizeColumn(3);
		orders.autoSizeColumn(4);
		orders.autoSizeColumn(5);
		orders.autoSizeColumn(6);
		orders.autoSizeColumn(7);
		 
		// Autosizes the dynamic columns in the same order they were created.
		column = 8;
		for (int i = 0; i < methods.size(); i++) {
			orders.autoSizeColumn(column++);
		}
		for (int i = 0; i < accounts.size(); i++) {
			orders.autoSizeColumn(column++);
		}
		
		return workbook;
	}
	
	/**
	 * Monthly payout report written into the given workbook, and nothing is returned. One sheet
	 * lists transfers with per-account cost columns. The other lists every order in each transfer,
	 * tied to it by the Stripe id.
	 */
	public static void getPayoutWorkbook(HSSFWorkbook workbook, Organizer organizer, final int year, final int month, final ProgressListener pl) {
		setPallete(workbook.getCustomPalette());

		Calendar calendar = Util.createFromDate(new Date());
		Util.cleanSmallTimes(calendar);
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		Calendar to = (Calendar) calendar.clone();
		to.add(Calendar.MONTH, 1);

		List<StripeTransfer> transfers = StripeTransferImpl
				.byOrganizer(organizer, calendar.getTime(), to.getTime());
		// The progress total is the number of transfers found for the month.
		pl.begin(T.T("Hämtar utbetalningar..."), T.T("Hämtar utbetalningar..."), transfers.size());

		HSSFSheet transferSheet = workbook.createSheet(T.T("Utbetalningar"));
		HSSFSheet orderSheet = workbook.createSheet(T.T("Ordrar"));

		// The account columns are the sorted union of account keys across all transfers, placed
		// from column 4.
		Set<String> _accounts = new HashSet<String>();
		for (StripeTransfer transfer : transfers) {
			_accounts.addAll(transfer.getCostsPerBookkeepingAccount().keySet());
		}
		List<String> accounts = new ArrayList<String>(_accounts);
		Collections.sort(accounts);

		HSSFRow header = transferSheet.createRow(0);
		header.createCell(0).setCellValue(T.T("Datum"));
		header.createCell(1).setCellValue(T.T("Turneringen till godo"));
		header.createCell(2).setCellValue(T.T("Kund betalt"));
		header.createCell(3).setCellValue(T.T("ID"));
		header.getCell(0).setCellStyle(getGreenStyle(workbook));
		header.getCell(1).setCellStyle(getGreenStyle(workbook));
		header.getCell(2).setCellStyle(getGreenStyle(workbook));
		header.getCell(3).setCellStyle(getGreenStyle(workbook));
		for (int i = 0; i < accounts.size(); i++) {
			header.createCell(4 + i).setCellValue(accounts.get(i));
			header.getCell(4 + i).setCellStyle(getGreenStyle(workbook));
		}

		HSSFRow row = orderSheet.createRow(0);
		row.createCell(0).setCellValue(T.T("Order ID"));
		row.createCell(1).setCellValue(T.T("Utbetalning ID"));
		row.createCell(2).setCellValue(T.T("Turnering"));
		row.createCell(3).setCellValue(T.T("Anmälnings-ID"));
		row.createCell(4).setCellValue(T.T("Förening"));
		row.createCell(5).setCellValue(T.T("Namn Betalare"));
		row.createCell(6).setCellValue(T.T("Epost Betalare"));
		row.createCell(7).setCellValue(T.T("Transaktionsdatum"));
		row.createCell(8).setCellValue(T.T("Rabatt"));
		row.createCell(9).setCellValue(T.T("Föreningen mottager"));
		row.createCell(10).setCellValue(T.T("Återbetalt i vald period"));
		row.createCell(11).setCellValue(T.T("Netto"));

		row.getCell(0).setCellStyle(getGreenStyle(workbook));
		row.getCell(1).setCellStyle(getGreenStyle(workbook));
		row.getCell(2).setCellStyle(getGreenStyle(workbook));
		row.getCell(3).setCellStyle(getGreenStyle(workbook));
		row.getCell(4).setCellStyle(getGreenStyle(workbook));
		row.getCell(5).setCellStyle(getGreenStyle(workbook));
		row.getCell(6).setCellStyle(getGreenStyle(workbook));
		row.getCell(7).setCellStyle(getGreenStyle(workbook));
		row.getCell(8).setCellStyle(getGreenStyle(workbook));
		row.getCell(9).setCellStyle(getGreenStyle(workbook));
		row.getCell(10).setCellStyle(getGreenStyle(workbook));
		row.getCell(11).setCellStyle(getGreenStyle(workbook));

		for (StripeTransfer transfer : transfers) {
			row = transferSheet.createRow(transferSheet.getLastRowNum() + 1);
			row.createCell(0).setCellValue(new SimpleDateFormat("yyyy-MM-dd").format(transfer.getDate()));
			money(row.createCell(1), transfer.getAmount(), transfer.getCurrency());
			money(row.createCell(2), transfer.getOrdersTotal(), transfer.getCurrency());
			row.createCell(3).setCellValue(transfer.getStripeId());

			Map<String, Double> total = transfer.getCostsPerBookkeepingAccount();
			for (String account : total.keySet()) {
				// The account list was built from these same transfers' keys, so indexOf is
				// expected to find each one.
				row.createCell(accounts.indexOf(account) + 4).setCellValue(total.get(account));
			}

			// One order row per order in the transfer, so the order sheet is grouped by transfer
			// in transfer order.
			for (Order order : transfer.getOrders()) {
				Tournament tournament = order.getTournament();

				row = orderSheet.createRow(orderSheet.getLastRowNum() + 1);
				row.createCell(0).setCellValue(order.getId());
				row.createCell(1).setCellValue(transfer.getStripeId());
				row.createCell(2).setCellValue(tournament.getName().format("<'edition.cup.name'> <'edition.name'>"));
				row.createCell(3).setCellValue(((RegClubPostWrapper) order.getPost().wrap()).getRegistrationNumber());
				row.createCell(4).setCellValue(((RegClubPostWrapper) order.getPost().wrap()).getNameString());
				row.createCell(5).setCellValue(order.getPayerName());
				row.createCell(6).setCellValue(order.getPayerEmail());
				row.createCell(7).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(order.getDate()));

				// The discount is read from the receipt of the order's payment, grouped by money
				// type as in the other reports.
				Receipt r = order.getPayment().getReceipt();
				FormattedReceipt fr = new FormattedReceipt(r);
				fr.groupBy(Money.MoneyType.class);
				fr = fr.getChild(Money.MoneyType.Discount);
				if (fr != null) {
					money(row.createCell(8), fr.getReceipt().amount(), order.getCurrency());
				} else {
					money(row.createCell(8), 0, order.getCurrency());
				}
				money(row.createCell(9), order.amountAfterFee(), order.getCurrency());
				// Only refunds on the order made inside the month reduce the net column.
				money(row.createCell(10), order.getRefundedAfterFee(calendar.getTime(), to.getTime()),
						order.getCurrency());
				money(row.createCell(11),
						order.amountAfterFee() + order.getRefundedAfterFee(calendar.getTime(), to.getTime()),
						order.getCurrency());
			}
		}
		transferSheet.autoSizeColumn(0);
		transferSheet.autoSizeColumn(1);
		transferSheet.autoSizeColumn(2);
		transferSheet.autoSizeColumn(3);
		for (int j = 0; j < accounts.size(); j++) {
			transferSheet.autoSizeColumn(4 + j);
		}

		orderSheet.autoSizeColumn(0);
		orderSheet.autoSizeColumn(1);
		orderSheet.autoSizeColumn(2);
		orderSheet.autoSizeColumn(3);
		orderSheet.autoSizeColumn(4);
		orderSheet.autoSizeColumn(5);
		orderSheet.autoSizeColumn(6);
		orderSheet.autoSizeColumn(7);
		orderSheet.autoSizeColumn(8);
		orderSheet.autoSizeColumn(9);
		orderSheet.autoSizeColumn(10);
		orderSheet.autoSizeColumn(11);
	}

	/**
	 * New workbook of all transfers for the current context's organizer, one sheet per month.
	 * Sheets are named with the month pattern in the default locale, so transfers of the same
	 * month share a sheet whatever order they come in. Amounts are written raw rather than through
	 * money.
	 */
	public static Workbook getPayoutWorkbook(final ProgressListener pl) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		List<StripeTransfer> transfers = StripeTransferImpl
				.byOrganizer(Context.getContext().getCup().getOrganizer());
		pl.begin(T.T("Hämtar utbetalningar..."), T.T("Hämtar utbetalningar..."), transfers.size());
		Set<String> _accounts = new HashSet<>();
		for (StripeTransfer transfer : transfers) {
			_accounts.addAll(transfer.getCostsPerBookkeepingAccount().keySet());
		}
		List<String> accounts = new ArrayList<>(_accounts);
		Collections.sort(accounts);
		
		for (StripeTransfer transfer : transfers) {
			String sheetName = new SimpleDateFormat("MMMM yyyy").format(transfer.getDate());
			HSSFSheet sheet = workbook.getSheet(sheetName);
			HSSFRow row;
			if (sheet == null) {
				sheet = workbook.createSheet(sheetName);
			}
			// A new sheet has no last row, so getRow yields null and the header is written once.
			// Later transfers in that month find a row and skip it.
			row = sheet.getRow(sheet.getLastRowNum());
			if (row == null) {
				HSSFRow header = sheet.createRow(0);				
				header.createCell(0).setCellValue(T.T("Datum"));
				header.createCell(1).setCellValue(T.T("Turneringen till godo"));
				header.createCell(2).setCellValue(T.T("Kund betalt"));
				// Account columns start at 3 here because this sheet has no id column.
				for (int i = 0; i < accounts.size(); i++) {
					header.createCell(3 + i).setCellValue(accounts.get(i));
				}
			}
			row = sheet.createRow(sheet.getLastRowNum()+1);
			row.createCell(0).setCellValue(new SimpleDateFormat("yyyy-MM-dd").format(transfer.getDate()));
			row.createCell(1).setCellValue(transfer.getAmount());
			row.createCell(2).setCellValue(transfer.getOrdersTotal());
			Map<String, Double> total = transfer.getCostsPerBookkeepingAccount();
			for (String account : total.keySet()) {
				row.createCell(accounts.indexOf(account)+3).setCellValue(total.get(account));
			}
			// Advances progress by one per transfer, matching the total given to begin.
			pl.work(1);
		}
		// Every month sheet is autosized over the same fixed and account columns.
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			HSSFSheet sheet = workbook.getSheetAt(i);
			sheet.autoSizeColumn(0);
			sheet.autoSizeColumn(1);
			sheet.autoSizeColumn(2);
			for (int j = 0; j < accounts.size(); j++) {
				sheet.autoSizeColumn(3+j);
			}
		}
		return workbook;
	}
}
