/*
 * Builds the itemised price charged for a tournament from the single price template in its
 * settings models, and can write that price into a spreadsheet sheet. Each constructor only
 * resolves a SuperModel and its template. getCustomerPrice then adds rows from the template,
 * actual usage counts and each team's fees not paid by card. getEstimatedCustomerPrice uses the
 * template's estimated team and phone counts instead, and both methods end by appending the custom
 * extra rows. insertSheet calls getCustomerPrice and lays out a header, an invoice address and one
 * row per price row with POI.
 */
package common.intercom;

import common.T;
import common.Util;

import modules.common.iface.Currency;
import modules.common.impl.AppImpl;
import modules.common.impl.DeviceImpl;
import modules.common.impl.messages.SMSImpl;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Organizer;
import modules.cup.iface.Tournament;
import modules.notify.impl.TeamSubscriptionImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.CustomerPriceSettingsExtraModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.SubCupModel;
import renterio.settings.dialog.models.SuperModel;

public class CustomerPriceCalculator {

	private SuperModel supermodel;

	/**
	 * Price settings read once at construction; every calculation below takes its prices, limits
	 * and flags from here.
	 */
	private CustomerPriceSettingsModel.CustomerPriceSettingsTemplate template;

	/**
	 * Builds the SuperModel from the tournament's cup, edition, sub-cup and the cup's organizer,
	 * then takes the only template of the price settings model.
	 */
	public CustomerPriceCalculator(Tournament t) {
		this.supermodel = new SuperModel(t.getCup(), t.getEdition(), t.getSubCup(), t.getCup().getOrganizer());
		CustomerPriceSettingsModel priceModel = supermodel
				.builtModel(CustomerPriceSettingsModel.class);
		template = priceModel.getOnlyTemplate();
	}

	public CustomerPriceCalculator(SuperModel supermodel) {
		this.supermodel = supermodel;
		CustomerPriceSettingsModel priceModel = supermodel
				.builtModel(CustomerPriceSettingsModel.class);
		template = priceModel.getOnlyTemplate();
	}

	/**
	 * Same as the tournament constructor, using the tournament that the settings belong to.
	 */
	public CustomerPriceCalculator(CustomerPriceSettings settings) {
		Tournament t = settings.getTournament();
		this.supermodel = new SuperModel(t.getCup(), t.getEdition(), t.getSubCup(), t.getCup().getOrganizer());
		CustomerPriceSettingsModel priceModel = supermodel
				.builtModel(CustomerPriceSettingsModel.class);
		template = priceModel.getOnlyTemplate();
	}

	/**
	 * Rows are added in a fixed order: base fee, per-team fee, app, subscriptions, custom SMS,
	 * fixed and per-phone live fees, transaction fees, then custom rows. Most of these rows are
	 * added only when both their count and their price are positive.
	 */
	public CustomerPrice getCustomerPrice() {
		CustomerPrice price = new CustomerPrice(template.currency);
		price.comment = template.comments;

		// Fixed price
		if (template.fixedPrice != 0) {
			// With a positive limit, the base fee covers that many teams and only the teams beyond
			// it are charged per team below; otherwise the base fee is flat.
			if (template.fixedPriceLimit > 0) {
				price.addRow(T.T("Licensavgift upp till X lag", template.fixedPriceLimit), template.fixedPrice);
			} else {
				price.addRow(T.T("Licensavgift"), template.fixedPrice);
			}
		}

		Tournament t = supermodel.getTournament();
		CupStripeSettings css = CupStripeSettingsImpl.byCup(t.getCup());
		int subscriptions = TeamSubscriptionImpl.countSubscriptions(t.getEdition());
		SMSImpl.SMSCount ds = SMSImpl.countSMS(t.getEdition());
		// SMS sent for subscriptions are subtracted, so only the remaining SMS are billed as
		// custom SMS.
		int customSMSCount = ds.total - ds.subscription_sent;
		int livePhoneCount = DeviceImpl.getPhoneCount(t.getEdition());

		// Per-mille fees come from the cup's Stripe settings. With no settings both stay 0, and
		// any transaction fee rows are added at zero cost.
		int transactionFeeRegistrationFee = 0;
		int transactionFeeOther = 0;
		if (css != null) {
			transactionFeeRegistrationFee = css.getRegistrationTransactionFee();
			transactionFeeOther = css.getOtherTransactionFee();
		}

		// These int totals take double amounts through +=, which Java narrows back to int, so the
		// fraction of the running sum is dropped; for example, 0 += 99.6 leaves 99.
		int registrationCostsNotCard = 0;
		int otherCostsNotCard = 0;

		int totalTeamCount = 0;

		int teamsWithRegCosts = 0;
		int teamsWithOtherCosts = 0;

		RegClubForm<?> form = RegClubFormImpl.getForm(t.getEdition(), t.getSubCup());
		// Registration posts marked removed are skipped. Within each club, only teams that are not
		// removed and are marked manifest are priced and counted.
		PostCollection<?> regposts = form.getFormPosts().without("removed");
		for (PostWrapper pw : regposts) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed").where("manifest");
			for (TeamSubPostWrapper tspw : teams) {
				Receipt team_r = tspw.getMoneyWrapper().getReceipt();
				FormattedReceipt team_fr = team_r.getFormatted();
				FormattedReceipt team_regReceipt = team_fr.getRegistrationCosts();
				// A missing registration or other-costs section counts as 0.
				double team_regcosts = team_regReceipt == null ? 0 : team_regReceipt.getReceipt().amount();
				FormattedReceipt team_otherReceipt = team_fr.getOtherCosts();
				double team_othercosts = team_otherReceipt == null ? 0 : team_otherReceipt.getReceipt().amount();

				double team_regPaidByCard = 0;
				double team_otherPaidByCard = 0;
				double team_restPaidByCard = 0;

				// Payments are read from the club's money wrapper, not the team's, and only Stripe
				// payments count as paid by card. For each such payment, the team's receipt
				// amounts filtered to that payment are summed, plus the payment's rest.
				for (Payment p : rcpw.getMoneyWrapper().getPayments()) {
					if (p.getPaymentMethod() == Payment.PaymentMethod.Stripe) {
						if (team_regReceipt != null) {
							Receipt rr = team_regReceipt.getReceipt();
							team_regPaidByCard += rr.filterBy(p).payed();
						}
						if (team_otherReceipt != null) {
							Receipt or = team_otherReceipt.getReceipt();
							team_otherPaidByCard += or.filterBy(p).payed();
						}
						team_restPaidByCard += p.rest();
					}
				}

				// Clamped at 0 so that overpayment never lowers the totals. The payment rest is
				// deducted only here, not from other costs. Example: costs of 1000, with 600 paid
				// by card and a rest of 100, give 300.
				double team_reg_notcard = Math.max(team_regcosts - team_regPaidByCard - team_restPaidByCard, 0);
				if (team_reg_notcard > 0) {
					teamsWithRegCosts++;
					registrationCostsNotCard += team_reg_notcard;
				}
				double team_other_notcard = Math.max(team_othercosts - team_otherPaidByCard, 0);
				if (team_other_notcard > 0) {
					teamsWithOtherCosts++;
					otherCostsNotCard += team_other_notcard;
				}
			}
			// Counts every priced team of the club, whether or not it has unpaid fees.
			totalTeamCount += teams.size();
		}

		// Example: a limit of 20, 26 teams and 100 per team add a row of 6 extra teams costing
		// 600; with a limit of 0, all 26 teams are charged, giving 2600.
		if (totalTeamCount > template.fixedPriceLimit && template.pricePerTeam > 0) {
			if (template.fixedPriceLimit > 0) {
				int teamsOverLimit = totalTeamCount - template.fixedPriceLimit;
				price.addRow(teamsOverLimit, T.T("Extra lag"), T.T("Licensavgift"), template.pricePerTeam
						* teamsOverLimit);
			} else {
				price.addRow(totalTeamCount, T.T("Lag"), T.T("Licensavgift"), template.pricePerTeam * totalTeamCount);
			}
		}
		// The app fee applies only when the cup has an app.
		if (template.appPrice > 0 && AppImpl.byCup(t.getCup()) != null) {
			price.addRow(T.T("Licensavgift turneringsapp"), template.appPrice);
		}
		if (subscriptions > 0 && template.pricePerSMSSubscription > 0) {
			price.addRow(subscriptions, T.T("Prenumerationer"), T.T("SMS Prenumerationer"), template.pricePerSMSSubscription
					* subscriptions);
		}
		// The product is divided by 100; for example, a price of 50 and 30 SMS give 1500 / 100 =
		// 15.
		if (customSMSCount > 0 && template.pricePerCustomSMS > 0) {
			price.addRow(customSMSCount, T.T("SMS"), T.T("Skickade SMS"), template.pricePerCustomSMS * customSMSCount
					/ 100);
		}
		if (livePhoneCount > 0 && template.fixedLivePrice > 0) {
			price.addRow(T.T("Fast avgift live-telefoner"), template.fixedLivePrice);
		}
		if (livePhoneCount > 0 && template.pricePerPhone > 0) {
			price.addRow(livePhoneCount, T.T("Telefoner"), T.T("Rörlig avgift live-telefoner"), livePhoneCount
					* template.pricePerPhone);
		}
		// The fee is per mille of the amount not paid by card, scaled by 0.8; for example, a fee
		// of 25 on 10000 gives 25 * 10000 * 0.8 / 1000 = 200. The row count is the number of teams
		// with such unpaid amounts.
		if (template.includeTransactionFee) {
			if (registrationCostsNotCard > 0) {
				price.addRow(
						teamsWithRegCosts,
						T.T("Lag"),
						T.T("Transaktionsavgift anm. avgifter X‰ av Y", transactionFeeRegistrationFee,
								T.moneyNoSymbol(registrationCostsNotCard, price.currency.getJavaCurrency())),
						transactionFeeRegistrationFee * registrationCostsNotCard * 0.8
								/ 1000d);
			}
			if (otherCostsNotCard > 0) {
				price.addRow(
						teamsWithOtherCosts,
						T.T("Lag"),
						T.T("Transaktionsavgift övriga avgifter X‰ av Y", transactionFeeOther,
								T.moneyNoSymbol(otherCostsNotCard, price.currency.getJavaCurrency())),
						transactionFeeOther * otherCostsNotCard * 0.8 / 1000d);
			}
		}
		getCustomRows(supermodel, price);
		return price;
	}

	/**
	 * Appends every current extra-price entry as a row, using its name, price and description as
	 * the comment. These rows come after all computed rows and are included in the total.
	 */
	private void getCustomRows(SuperModel sm, CustomerPrice price) {
		CustomerPriceSettingsExtraModel extramodel = sm
				.builtModel(CustomerPriceSettingsExtraModel.class);
		for (CustomerPriceSettingsExtraModel.CustomerPriceSettingsExtraTemplate cd : extramodel.getCurrent(true)) {
			price.addRow(cd.name, cd.price, cd.description);
		}
	}

	/**
	 * Same structure as getCustomerPrice, but the template's estimated team and phone counts
	 * replace the registered teams and devices, while subscriptions and SMS are still counted from
	 * the edition. The template comment is not copied, and the app row comes after the phone rows.
	 */
	public CustomerPrice getEstimatedCustomerPrice() {
		Tournament t = supermodel.getTournament();
		CustomerPrice price = new CustomerPrice(template.currency);

		// Fixed price
		if (template.fixedPrice != 0) {
			if (template.fixedPriceLimit > 0) {
				price.addRow(T.T("Licensavgift upp till X lag", template.fixedPriceLimit), template.fixedPrice);
			} else {
				price.addRow(T.T("Licensavgift"), template.fixedPrice);
			}
		}

		CupStripeSettings css = CupStripeSettingsImpl.byCup(t.getCup());
		int subscriptions = TeamSubscriptionImpl.countSubscriptions(t.getEdition());
		SMSImpl.SMSCount ds = SMSImpl.countSMS(t.getEdition());
		int customSMSCount = ds.total - ds.subscription_sent;
		int livePhoneCount = template.estimatedPhoneCount;

		int transactionFeeRegistrationFee = 0;
		int transactionFeeOther = 0;
		if (css != null) {
			transactionFeeRegistrationFee = css.getRegistrationTransactionFee();
			transactionFeeOther = css.getOtherTransactionFee();
		}

		int registrationCosts = 0;
		int otherCosts = 0;

		int totalTeamCount = template.estimatedTeamCount;

		if (totalTeamCount > template.fixedPriceLimit && template.pricePerTeam > 0) {
			if (template.fixedPriceLimit > 0) {
				int teamsOverLimit = totalTeamCount - template.fixedPriceLimit;
				price.addRow(teamsOverLimit, T.T("Extra lag"), T.T("Licensavgift"), template.pricePerTeam
						* teamsOverLimit);
			} else {
				price.addRow(totalTeamCount, T.T("Lag"), T.T("Licensavgift"), template.pricePerTeam * totalTeamCount);
			}
		}
		if (subscriptions > 0 && template.pricePerSMSSubscription > 0) {
			price.addRow(subscriptions, T.T("Prenumerationer"), T.T("SMS Prenumerationer"), template.pricePerSMSSubscription
					* subscriptions);
		}
		if (customSMSCount > 0 && template.pricePerCustomSMS > 0) {
			price.addRow(customSMSCount, T.T("SMS"), T.T("Skickade SMS"), template.pricePerCustomSMS * customSMSCount
					/ 100);
		}
		if (livePhoneCount > 0 && template.fixedLivePrice > 0) {
			price.addRow(T.T("Fast avgift live-telefoner"), template.fixedLivePrice);
		}
		if (livePhoneCount > 0 && template.pricePerPhone > 0) {
			price.addRow(livePhoneCount, T.T("Telefoner"), T.T("Rörlig avgift live-telefoner"), livePhoneCount
					* template.pricePerPhone);
		}
		if (template.appPrice > 0 && AppImpl.byCup(t.getCup()) != null) {
			price.addRow(T.T("Licensavgift turneringsapp"), template.appPrice);
		}
		if (template.includeTransactionFee && registrationCosts > 0) {
			price.addRow(T.T("Transaktionsavgift anm. avgifter X‰ av Y", transactionFeeRegistrationFee,
					T.moneyNoSymbol(registrationCosts, price.currency.getJavaCurrency())), transactionFeeRegistrationFee
					* registrationCosts * 0.8 / 1000d);
		}
		getCustomRows(supermodel, price);
		return price;
	}

	/**
	 * Writes the actual customer price as a new sheet in the given workbook and returns that
	 * price, so callers can also use its total. The edition, sub-cup and cup templates are the
	 * first current entries of their models, so each model needs at least one entry.
	 */
	public CustomerPrice insertSheet(Workbook workbook) {
		EditionModel.EditionTemplate e = supermodel.builtModel(EditionModel.class)
				.getCurrent(true).get(0);
		SubCupModel.SubCupTemplate sc = supermodel.builtModel(SubCupModel.class)
				.getCurrent(true).get(0);
		CupModel.CupTemplate c = supermodel.builtModel(CupModel.class).getCurrent(true).get(0);
		Sheet sheet = null;
		// When the edition has more than one sub-cup, the sport name is added so that sheets for
		// different sub-cups get distinct names. createSafeSheetName turns the text into a name
		// that Excel accepts.
		if (e.edition.getSubCups().size() > 1) {
			sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(c.name + " " + " " + sc.sport.getAlphaName() + " " + e.name));
		} else {
			sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(c.name + " " + e.name));
		}
		// index is the next free row number. Each createRow(index++) uses it and then moves it on,
		// so index - 1 is the row just created.
		int index = 0;
		CustomerPrice price = getCustomerPrice();
		Row row = sheet.createRow(index++);
		row.createCell(0).setCellValue(c.name + " " + e.name);
		row = sheet.createRow(index++);
		row.createCell(0).setCellValue("Kundtyp: " + template.customerType);
		// This organizer line uses the cup template's organizer, while the invoice block below
		// reads the organizer from the SuperModel's cup.
		if (c.organizer != null) {
			row = sheet.createRow(index++);
			if (!Util.isNullOrEmpty(c.organizer.getOrgNumberSuffix())) {
				row.createCell(0).setCellValue(
						"Organisatör: " + c.organizer.getNameString() + " (" + c.organizer.getOrgNumber() + "-"
								+ c.organizer.getOrgNumberSuffix() + ")");
			} else {
				row.createCell(0).setCellValue(
						"Organisatör: " + c.organizer.getNameString() + " (" + c.organizer.getOrgNumber() + ")");
			}
		}

		// This row is always left empty as a spacer, because the next row is created at a new
		// index.
		row = sheet.createRow(index++);
		Organizer o = this.supermodel.getCup().getOrganizer();
		if (o != null) {
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Fakturaadress:");
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Att:");
			row.createCell(1).setCellValue(o.getInvoiceAtt());
			// Merges columns 1 to 4 of the row just written so that the value can span the table's
			// width; the same merge follows each invoice line.
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));

			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Fakturera med:");
			row.createCell(1).setCellValue("" + o.getInvoiceBy());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));

			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Adress 1:");
			row.createCell(1).setCellValue(o.getInvoiceAddressLine1());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Adress 2:");
			row.createCell(1).setCellValue(o.getInvoiceAddressLine2());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Gatuadress:");
			row.createCell(1).setCellValue(o.getInvoiceStreet());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Postkod:");
			row.createCell(1).setCellValue(o.getInvoicePostal());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("Stad:");
			row.createCell(1).setCellValue(o.getInvoiceCity());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue("E-postadress:");
			row.createCell(1).setCellValue(o.getInvoiceEmail());
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 1, 4));

			row = sheet.createRow(index++);
		}

		// Table header; its five columns match the cells of each price row below.
		row = sheet.createRow(index++);
		row.createCell(0).setCellValue("Beskrivning");
		row.createCell(1).setCellValue("Antal");
		row.createCell(2).setCellValue("Enhet");
		row.createCell(3).setCellValue("Kostnad");
		row.createCell(4).setCellValue("");
		for (CustomerPrice.CustomerPricePart part : price.rows) {
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue(part.description);
			// Rows without a count get blank count and unit cells, matching
			// CustomerPricePart.describe.
			if (part.count > 0)
				row.createCell(1).setCellValue(part.count);
			else
				row.createCell(1).setCellValue("");
			if (part.count > 0)
				row.createCell(2).setCellValue(part.unit);
			else
				row.createCell(2).setCellValue("");
			// Util.coalesce picks between the price currency and the cup's default currency. Rows
			// are formatted without a symbol, while the total below uses moneyNice.
			row.createCell(3).setCellValue(
					T.moneyNoSymbol(part.cost, Util.coalesce(new Currency[] { price.currency,
							supermodel.getCup().getDefaultCurrency() }).getJavaCurrency()));
			if (part.comment != null) {
				row.createCell(4).setCellValue(part.comment);
			}
		}
		row = sheet.createRow(index++);
		row.createCell(0).setCellValue("Totalt:");
		row.createCell(3).setCellValue(
				T.moneyNice(price.total, Util.coalesce(new Currency[] { price.currency,
						supermodel.getCup().getDefaultCurrency() }).getJavaCurrency()));
		// The comment goes after one blank row and is merged across all five columns.
		if (price.comment != null) {
			sheet.createRow(index++);
			row = sheet.createRow(index++);
			row.createCell(0).setCellValue(price.comment);
			sheet.addMergedRegion(new CellRangeAddress(index - 1, index - 1, 0, 4));
		}

		// Autosizing runs after all cells are filled, because it measures the existing contents.
		sheet.autoSizeColumn(0);
		sheet.autoSizeColumn(1);
		sheet.autoSizeColumn(2);
		sheet.autoSizeColumn(3);
		sheet.autoSizeColumn(4);

		sheet.getPrintSetup().setLandscape(true);
		return price;
	}
}
