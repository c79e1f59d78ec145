/*
 * Builds the line items of an invoice: each priced post is mapped to a group path, posts are
 * grouped and sorted by path, and the result is flattened into formatted rows with an indentation
 * depth. getGroup derives a post's path from its wrapper type, ListComparator orders paths element
 * by element, and make walks the sorted paths, emitting heading rows only where a path departs
 * from the one before. Each RenderedInvoiceRow holds preformatted strings, where a null column is
 * omitted in print; amounts are formatted by nr with no currency symbol.
 */
package modules.regman.invoice;

import common.FieldObject;
import common.HashListMap;
import common.Util;
import common.name.Format;
import common.name.Name;
import common.sort.Weight;
import common.sort.WeightUtil;
import common.translation.TranslationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.TextImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CategoryImpl;
import modules.regman.iface.economy.Money.MoneyType;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.ObjectUtils;

public class RenderedInvoiceRow {
   /**
    * Orders lists lexicographically: elements are compared pairwise, and when one list is a prefix
    * of the other the shorter sorts first, so [A, B] comes before [A, B, C]. Every element is
    * called with compareTo, so none may be null.
    */
   public static class ListComparator implements Comparator<List<? extends Comparable>> {
      @Override
      @SuppressWarnings("unchecked")
      public int compare(final List<? extends Comparable> a1, final List<? extends Comparable> a2) {
         final int m = Math.min(a1.size(), a2.size());
         for (int i = 0; i < m; ++i) {
            final Comparable c1 = a1.get(i);
            final Comparable c2 = a2.get(i);
            final int res = c1.compareTo(c2);
            if (res != 0) {
               return res;
            }
         }
         return new Integer(a1.size()).compareTo(a2.size());
      }
   }

   /**
    * Turns priced posts into display rows. Each post's group path becomes nested heading rows, and
    * the last path element names the priced row itself. A heading is written at every depth from
    * the first one where the path differs from the previous group's path.
    */
   public static List<RenderedInvoiceRow>
   make(final Map<InvoiceRowKey, PostInvoiceRow> rowss, final Cup cup, final Language lang, final Currency cmCurrency) {
      final java.util.Currency currency = cmCurrency.getJavaCurrency();
      final List<RenderedInvoiceRow> result = new ArrayList<RenderedInvoiceRow>();
      // Posts with equal paths share one entry, so several priced rows can sit under the same
      // headings.
      final HashListMap<List<RenderedInvoiceGroupKey>, InvoiceRowKey> grouped =
            new HashListMap<List<RenderedInvoiceGroupKey>, InvoiceRowKey>();
      for (final InvoiceRowKey key : rowss.keySet()) {
         final List<RenderedInvoiceGroupKey> group = getGroup(cup, lang, key);
         grouped.add(group, key);
      }
      // Order the groups by their keys
      final HashListMap<List<RenderedInvoiceGroupKey>, InvoiceRowKey> sorted =
            new HashListMap<List<RenderedInvoiceGroupKey>, InvoiceRowKey>();
      // Paths are sorted and re-inserted in that order; since headings are emitted only where a
      // path differs from the previous one, this order decides which headings are written once and
      // which repeat.
      final List<List<RenderedInvoiceGroupKey>> keys = new ArrayList<List<RenderedInvoiceGroupKey>>(grouped.keySet());
      Collections.sort(keys, new ListComparator());
      for (final List<RenderedInvoiceGroupKey> key : keys) {
         sorted.put(key, grouped.get(key));
      }
      // An empty previous path makes every key of the first group differ, so the first group gets
      // all its headings but no leading blank row.
      List<RenderedInvoiceGroupKey> lastGroup = Collections.emptyList();
      for (final Map.Entry<List<RenderedInvoiceGroupKey>, List<InvoiceRowKey>> entry : sorted.entrySet()) {
         final List<RenderedInvoiceGroupKey> group = entry.getKey();
         final List<InvoiceRowKey> rowKeys = entry.getValue();
         // A post that getGroup did not recognise has an empty path; it gets one fallback key,
         // which then names the row itself at depth 0.
         if (group.isEmpty()) {
            group.add(new RenderedInvoiceGroupKey(new Weight(0), "Okänd kostnad"));
         }
         // Headings cover every path element except the last, which names the priced row; once one
         // depth differs, all deeper headings are written again. Example: after [T1, L1, Deposit],
         // the path [T2, L1, Deposit] yields a blank row, T2 at depth 0 and L1 at depth 1, then
         // its rows at depth 2.
         boolean headingChanged = false;
         for (int i = 0; i < group.size() - 1; ++i) {
            final RenderedInvoiceGroupKey key = group.get(i);
            final RenderedInvoiceGroupKey lastKey = Util.listGet(lastGroup, i);
            if (headingChanged || !ObjectUtils.equals(key, lastKey)) {
               headingChanged = true;
               if (i == 0 && !lastGroup.isEmpty()) {
                  // Vi byter *kategori*; lämna en tom rad för estetik.
                  result.addAll(makeIndentationRow(i, ""));
               }
               result.addAll(makeIndentationRow(i, key.name));
            }
         }
         final Locale locale = new EntityAddressWrapper(cup).getNation().getLocale();
         for (final InvoiceRowKey rowKey : rowKeys) {
            final PostInvoiceRow row = rowss.get(rowKey);
            // Priced rows sit one level below the deepest heading, at the index of the path's last
            // element.
            final int indentation = group.size() - 1;
            // A changed row becomes a heading with the item name plus up to three detail rows one
            // level deeper: new count and price when there was an old count and the new count is
            // non-zero, old count and price when an old price exists, and the discount when
            // non-zero. Example: newCount 3 at newSingleAmount 100 gives a total of 300.
            if (row.isChanged()) {
               result.addAll(makeIndentationRow(indentation, Util.last(group).name));
               if (row.oldCount > 0 && row.newCount != 0) {
                  result.add(new RenderedInvoiceRow(indentation + 1, // new
                        TextImpl.getStatic("Regman.Invoice.ChangedAmount").get(lang), nr(row.newCount, locale, currency),
                        nr(row.newSingleAmount, locale, currency), null,
                        nr(row.newCount * row.newSingleAmount, locale, currency)));
               }
               if (row.oldSingleAmount != 0.0) {
                  result.add(new RenderedInvoiceRow(indentation + 1,
                        TextImpl.getStatic("Regman.Invoice.ChangedPrice").get(lang), nr(row.oldCount, locale, currency),
                        nr(row.oldSingleAmount, locale, currency), null,
                        nr(row.oldCount * row.oldSingleAmount, locale, currency)));
               }
               // The discount row fills only the discount and total columns, both with the
               // discount value.
               if (row.discounts != 0.0) {
                  result.add(new RenderedInvoiceRow(indentation + 1,
                        TextImpl.getStatic("Regman.Invoice.ChangedDiscount").get(lang), null, null,
                        nr(row.discounts, locale, currency), nr(row.discounts, locale, currency)));
               }
            } else {
               result.addAll(make(group, row, locale, currency));
            }
         }
         // Kept so the next group's headings start from the first depth where its path differs.
         lastGroup = group;
      }
      return result;
   }

   /**
    * Formats a locale currency amount with the symbol blanked. setCurrency sets the fraction
    * digits to the currency's default; dropping only the minimum to 0 lets 1250 print without
    * decimals. The symbols object is a copy, so it has to be written back.
    */
   public static String nr(final int n, final Locale locale, final java.util.Currency currency) {
      final NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
      fmt.setCurrency(currency);
      final DecimalFormat df = (DecimalFormat) fmt;
      final DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
      symbols.setCurrencySymbol("");
      df.setDecimalFormatSymbols(symbols);
      fmt.setMinimumFractionDigits(0);
      return fmt.format(n);
   }

   /**
    * With a two-digit currency, 12.5 keeps one decimal, 12.0 shows none, and longer fractions are
    * rounded to two digits.
    */
   public static String nr(final double n, final Locale locale, final java.util.Currency currency) {
      final NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
      fmt.setCurrency(currency);
      final DecimalFormat df = (DecimalFormat) fmt;
      final DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
      symbols.setCurrencySymbol("");
      df.setDecimalFormatSymbols(symbols);
      fmt.setMinimumFractionDigits(0);
      return fmt.format(n);
   }

   /**
    * Formats the money in the given currency, using the current translation locale.
    */
   public static String money(final double money, final java.util.Currency currency) {
      // Unlike nr, this keeps the currency symbol and the full fraction digits, and takes its
      // locale from the translation manager rather than the cup's nation.
      final NumberFormat fmt = NumberFormat.getCurrencyInstance(TranslationManager.getLocale());
      fmt.setCurrency(currency);
      return fmt.format(money);
   }

   /**
    * Heading or spacer row: only indentation and name are set, so no count or amount columns are
    * printed for it.
    */
   private static List<RenderedInvoiceRow> makeIndentationRow(final int indentation, final String name) {
      final RenderedInvoiceRow rir = new RenderedInvoiceRow(indentation, name, null, null, null, null);
      return Collections.singletonList(rir);
   }

   /**
    * The single row for an unchanged post: depth and name from the path's last element, with
    * count, unit price, discount and total formatted by nr.
    */
   private static List<RenderedInvoiceRow>
   make(final List<RenderedInvoiceGroupKey> group, final PostInvoiceRow row, final Locale locale,
      final java.util.Currency currency) {
      try {
         final RenderedInvoiceRow rir =
               new RenderedInvoiceRow(group.size() - 1, Util.last(group).name, nr(row.newCount, locale, currency),
                     nr(row.newSingleAmount, locale, currency), nr(row.discounts, locale, currency),
                     nr(row.amount, locale, currency));
         return Collections.singletonList(rir);
      } catch (final NullPointerException e) {
         throw e;
      }
   }

   /**
    * One element of a group path. Ordering uses only sortBy, so keys with equal weights but
    * different names compare as equal in ListComparator, while make detects heading changes with
    * equals.
    */
   public static class RenderedInvoiceGroupKey extends FieldObject implements Comparable<RenderedInvoiceGroupKey> {
      public final Weight sortBy;
      public final String name;

      public RenderedInvoiceGroupKey(final Weight sortBy, final String name) {
         this.sortBy = sortBy;
         this.name = name;
      }

      @Override
      public int compareTo(final RenderedInvoiceGroupKey o) {
         return sortBy.compareTo(o.sortBy);
      }

      @Override
      public String toString() {
         return name;
      }
   }

   /**
    * Skapar grupperingsnycklarna för en fakturarad utifrån dess post.
    */
   private static List<RenderedInvoiceGroupKey> getGroup(final Cup cup, final Language lang, final InvoiceRowKey key) {
      // The cup's format object is switched to the invoice language before any tspw_cat name is
      // formatted with it.
      final Format format = cup.getFormats();
      format.setLang(lang);
      // The path is built outermost first, usually starting with the team category key, and its
      // last element names the priced row. The wrapper checks are separate ifs; a wrapper matching
      // none, or a team post whose money type is neither Money nor WithdrawalFee, yields an empty
      // path.
      final List<RenderedInvoiceGroupKey> group = new ArrayList<RenderedInvoiceGroupKey>();
      final PostWrapper pw = PostWrapper.byId(key.postId);
      final MoneyType moneyType = key.type;
      if (pw instanceof TeamSubPostWrapper) {
         final TeamSubPostWrapper tspw = (TeamSubPostWrapper) pw;
         if (moneyType == MoneyType.Money) {
            final MoneyImpl money = EntityFactory.get(key.moneyId, MoneyImpl.class);
            // When the money's context parses to a positive category id other than the team's own,
            // the heading is a translated title plus that category's short name instead of the
            // team name.
            final int categoryId = Util.toInt(money.getContext());
            if (categoryId > 0 && !Util.equals(tspw.getCategoryId(), categoryId)) {
               final CategoryImpl category = EntityFactory.get(categoryId, CategoryImpl.class);
               group.add(new RenderedInvoiceGroupKey(
                     WeightUtil.tspw(tspw),
                     Name.translate("Web.Edit.EconomyTask.MovedTeamTitle").get(lang) + " "
                           + category.getShortName()));
            } else {
               group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw),
                     tspw.getName().format(format.format("<*'tspw_cat'*>"))));
            }
            final String title = Name.translate("Web.Edit.EconomyTask.TeamsTitle").get(lang);
            // The title key is the last element, so it names the priced row under the team
            // heading.
            group.add(new RenderedInvoiceGroupKey(Weight.FIRST, title));
         } else if (moneyType == MoneyType.WithdrawalFee) {
            group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw),
                  tspw.getName().format(format.format("<*'tspw_cat'*>"))));
            final String title = Name.translate("Web.Edit.EconomyTask.WithdrawalFeeTitle").get(lang);
            group.add(new RenderedInvoiceGroupKey(Weight.FIRST, title));
         }
      }
      if (pw instanceof LodgingSubPostWrapper) {
         final LodgingSubPostWrapper lspw = (LodgingSubPostWrapper) pw;
         final TeamSubPostWrapper tspw = lspw.getParent();
         final String tspwCat = tspw.getName().format(format.format("<*'tspw_cat'*>"));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw), tspwCat));
         group.add(new RenderedInvoiceGroupKey(
               WeightUtil.lodgingAlternative(lspw.getLodgingAlternative()),
               lspw.getLodgingAlternative().getCompleteNameString(lang)));
         // Only a deposit adds a third element; otherwise the lodging alternative itself names the
         // row.
         if (moneyType == MoneyType.Deposit) {
            final String title = Name.translate("Economy.Lodging.Deposit").get(lang);
            group.add(new RenderedInvoiceGroupKey(Weight.FIRST, title));
         }
      }
      if (pw instanceof LodgingExtraSubPostWrapper) {
         final LodgingExtraSubPostWrapper lespw = (LodgingExtraSubPostWrapper) pw;
         final LodgingSubPostWrapper lspw = lespw.getParent();
         final TeamSubPostWrapper tspw = lspw.getParent();
         final String tspwCat = tspw.getName().format(format.format("<*'tspw_cat'*>"));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw), tspwCat));
         group.add(new RenderedInvoiceGroupKey(
               WeightUtil.lodgingAlternative(lspw.getLodgingAlternative()),
               lspw.getLodgingAlternative().getCompleteNameString(lang)));
         group.add(new RenderedInvoiceGroupKey(
               WeightUtil.lodgingAlternativeExtra(lespw.getLodgingAlternativeExtra()),
               EntityDescriptionWrapper.laExtraName(lespw.getLodgingAlternativeExtra(), lang)));
      }
      if (pw instanceof ShoppingSubPostWrapper) {
         final ShoppingSubPostWrapper sspw = (ShoppingSubPostWrapper) pw;
         final TeamSubPostWrapper tspw = sspw.getParent();
         final ShopProductVariant variant = sspw.getVariant();
         final String name = variant.getNameString();
         final String tspwCat = tspw.getName().format(format.format("<*'tspw_cat'*>"));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw), tspwCat));
         // The product heading is weighted by its name, and the variant, weighted by WeightUtil,
         // names the row.
         group.add(new RenderedInvoiceGroupKey(
               new Weight(variant.getProduct().getNameString()),
               variant.getProduct().getNameString()));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.productVariant(variant), name));
      }
      if (pw instanceof TeamCostSubPostWrapper) {
         final TeamCostSubPostWrapper tcspw = (TeamCostSubPostWrapper) pw;
         final TeamSubPostWrapper tspw = tcspw.getParent();
         final String tspwCat = tspw.getName().format(format.format("<*'tspw_cat'*>"));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw), tspwCat));
         group.add(new RenderedInvoiceGroupKey(
               new Weight(tcspw.getDescription(lang)),
               tcspw.getDescription(lang)));
      }
      if (pw instanceof TeamPlayerSubPostWrapper) {
         final TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) pw;
         final TeamSubPostWrapper tspw = tpspw.getParent();
         final String title = Name.translate("Web.Edit.EconomyTask.OverageRequestTitle").get(lang);
         final String tspwCat = tspw.getName().format(format.format("<*'tspw_cat'*>"));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw), tspwCat));
         group.add(new RenderedInvoiceGroupKey(new Weight(title), title));
         group.add(new RenderedInvoiceGroupKey(new Weight(tpspw.getNameString()), tpspw.getNameString()));
      }
      if (pw instanceof TeamArrivalSubPostWrapper) {
         final TeamArrivalSubPostWrapper taspw = (TeamArrivalSubPostWrapper) pw;
         // The money's context is appended to a translation key to pick the direction title, which
         // names the row under the transport heading.
         final MoneyImpl money = (MoneyImpl) MoneyImpl.SQL.getEntity(key.moneyId);
         final String title = Name.translate("Web.Edit.EconomyTask.TransportTitle").get(lang);
         final String directionTitle =
               Name.translate("Web.Edit.EconomyTask.TransportTitle." + money.getContext()).get(lang);
         final TeamSubPostWrapper tspw = taspw.getParent();
         final String tspwCat = tspw.getName().format(format.format("<*'tspw_cat'*>"));
         group.add(new RenderedInvoiceGroupKey(WeightUtil.tspw(tspw), tspwCat));
         group.add(new RenderedInvoiceGroupKey(new Weight(title), title));
         group.add(new RenderedInvoiceGroupKey(new Weight(directionTitle), directionTitle));
      }
      return group;
   }

   /**
    * Depth in the heading hierarchy, 0 being outermost.
    */
   public final int indentation;
   public final String articleName;
   /**
    * Amount columns are preformatted strings; null means the column is left out of the printed
    * row.
    */
   public final String articleCount;
   public final String singleAmount;
   public final String discountAmount;
   public final String totalAmount;

   public RenderedInvoiceRow(
      final int indentation,
      final String articleName,
      final String articleCount,
      final String singleAmount,
      final String discountAmount,
      final String totalAmount) {
      this.indentation = indentation;
      this.articleName = articleName;
      this.articleCount = articleCount;
      this.singleAmount = singleAmount;
      this.discountAmount = discountAmount;
      this.totalAmount = totalAmount;
   }
}
