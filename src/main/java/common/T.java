/*
 * Turns translation keys and values into display text for the locale that TranslationManager
 * reports. T and T_pure look up a format entry for a key. Before formatting, they rewrite Integer,
 * Double, Collection and Date arguments through the number, list and date helpers here, so the
 * template receives strings that are already localized. Each number, money and date helper builds
 * a fresh formatter from TranslationManager.getLocale() on every call, so a locale change applies
 * to the next call. The list helpers pick a Swedish or English conjunction from the same locale.
 */
package common;

import common.translation.TranslationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class T {

  /**
   * Calls T_pure with an empty argument array, so the entry is formatted with no substitutions and
   * the RETURN_ORIGINAL check in T never runs.
   */
  public static String simpleT(String key) {
    return T_pure(key, new Object[0]);
  }

  /**
   * Marker that T compares by reference. Passing it as the only argument makes T return the key
   * itself with no TranslationManager lookup.
   */
  public static final Object RETURN_ORIGINAL = "RETURN_ORIGINAL";

  public static String T(String key, Object... params) {
    // The shortcut fires only when there is exactly one argument and it is this same object. With
    // more arguments, the marker is passed on to formatting like any other value.
    if (params.length == 1 && params[0] == RETURN_ORIGINAL)
      return key;
    return T_pure(key, params);
  }

  /**
   * The entry is looked up even when params is empty. Converted values are written back into
   * params, so an array passed directly as the varargs argument holds the formatted strings
   * afterwards.
   */
  public static String T_pure(String key, Object... params) {
    TranslationManager.FormatEntry entry = TranslationManager.get(key);
    for (int i = 0; i < params.length; i++) {
      Object param = params[i];
      // param still holds the original object, so an Integer cannot also match the Double test
      // below. Other numeric types, such as Long or Float, pass through unconverted.
      if (param instanceof Integer) {
        params[i] = nr(((Number) param).intValue());
      }
      if (param instanceof Double) {
        params[i] = nr(((Number) param).doubleValue());
      }
      // Any Collection becomes a plain comma-separated string through list, never the and/or
      // forms.
      if (param instanceof Collection) {
        params[i] = list((Collection<?>) param);
      }
      // Dates always get the dd MMM yyyy HH:mm pattern, e.g. 12 Jul 2015 12:45 under an English
      // locale.
      if (param instanceof Date) {
        params[i] = date_12jul2015_1245((Date) param);
      }
    }
    String str = entry.format(params);
    return str;
  }

  // ------------------------- Number Formatting ---------------------------

  public static String nr(int i) {
    Locale locale = TranslationManager.getLocale();
    NumberFormat fmt = NumberFormat.getInstance(locale);
    // Removing U+00A0 drops the grouping separator in locales that render it as a non-breaking
    // space, leaving e.g. 1234567. Locales that group with commas keep them, as in 1,234,567.
    return fmt.format(i).replace("\u00A0", "");
  }

  public static String nr(double i) {
    Locale locale = TranslationManager.getLocale();
    // The locale's default NumberFormat caps fraction digits at three, so 1.23456 gives 1.235
    // under an English locale.
    NumberFormat fmt = NumberFormat.getInstance(locale);
    return fmt.format(i).replace("\u00A0", "");
  }

  // ------------------------- Money Formatting -----------------------------

  // 2000.00 SEK
  public static String money(double money, Currency currency) {
    NumberFormat fmt = NumberFormat.getCurrencyInstance(TranslationManager.getLocale());
    // setCurrency overrides the locale's own currency. The amount keeps the locale's layout but
    // takes the given currency's symbol and default number of decimals.
    fmt.setCurrency(currency);
    String str = fmt.format(money);
    return str;
  }

  // 2000 SEK - decimals only if needed
  public static String moneyNice(double money, Currency currency) {
    NumberFormat fmt = NumberFormat.getCurrencyInstance(TranslationManager.getLocale());
    fmt.setCurrency(currency);
    // Only the minimum is lowered; the maximum stays at the currency's decimals. With a
    // two-decimal currency, 2000.0 prints with no decimals, 2000.5 prints as .5 and 2000.456
    // rounds to .46.
    fmt.setMinimumFractionDigits(0);
    String str = fmt.format(money);
    return str;
  }

  // 2000 with two decimals if needed
  public static String moneyNoSymbol(double money, Currency currency) {
    NumberFormat fmt = NumberFormat.getCurrencyInstance(TranslationManager.getLocale());
    fmt.setCurrency(currency);
    DecimalFormat df = (DecimalFormat) fmt;
    // getDecimalFormatSymbols hands back a copy, so the emptied symbol takes effect only once it
    // is set back. This must happen after setCurrency, which resets the currency symbol in the
    // format's symbols.
    DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
    symbols.setCurrencySymbol("");
    df.setDecimalFormatSymbols(symbols);
    fmt.setMinimumFractionDigits(0);
    // trim removes the ordinary whitespace that the currency layout left where the symbol used to
    // be.
    String str = fmt.format(money).trim();
    return str;
  }

  // ---------------------------- List Formatting ----------------------------

  public static String list(Collection<?> list) {
    // Passes ", " as the separator to Util.join.
    return Util.join(list, ", ");
  }

  public static String and(Collection<?> list) {
    // Util.join gets the localized conjunction, padded with spaces, as its third argument: " och "
    // when the locale's language is Swedish and " and " otherwise.
    return Util.join(list, ", ", " " + and(TranslationManager.getLocale()) + " ");
  }

  public static String or(Collection<?> list) {
    // Same as and, with " eller " for Swedish and " or " otherwise.
    return Util.join(list, ", ", " " + or(TranslationManager.getLocale()) + " ");
  }

  // ---------------------------- Date Formatting ----------------------------

  // uses the local timezone

  public static String time_1245(long time) {
    // Each wrapper maps to one SimpleDateFormat pattern in the current locale: MMM is the
    // abbreviated month, MMMM the full month name, EEE the abbreviated weekday and EEEE the full
    // weekday name.
    return formatDate("HH:mm", time);
  }

  public static String date_12slash07(long time) {
    return formatDate("dd/MM", time);
  }

  public static String date_12july(long time) {
    return formatDate("dd MMM", time);
  }

  public static String date_12jul_1245(long time) {
    return formatDate("dd MMM HH:mm", time);
  }

  public static String date_12jul2015(long time) {
    return formatDate("dd MMM yyyy", time);
  }

  public static String date_12jul2015_1245(long time) {
    return formatDate("dd MMM yyyy HH:mm", time);
  }

  public static String date_12july_1245(long time) {
    return formatDate("dd MMMM HH:mm", time);
  }

  public static String date_12july2015(long time) {
    return formatDate("dd MMMM yyyy", time);
  }

  public static String date_12july2015_1245(long time) {
    return formatDate("dd MMMM yyyy HH:mm", time);
  }

  public static String date_mon(long time) {
    return formatDate("EEE", time);
  }

  public static String date_mon_12jul_1245(long time) {
    return formatDate("EEE dd MMM HH:mm", time);
  }

  public static String date_mon_12jul2015(long time) {
    return formatDate("EEE dd MMM yyyy", time);
  }

  public static String date_mon_12jul2015_1245(long time) {
    return formatDate("EEE dd MMM yyyy HH:mm", time);
  }

  public static String date_mon_12july_1245(long time) {
    return formatDate("EEE dd MMMM HH:mm", time);
  }

  public static String date_mon_12july2015(long time) {
    return formatDate("EEE dd MMMM yyyy", time);
  }

  public static String date_mon_12july2015_1245(long time) {
    return formatDate("EEE dd MMMM yyyy HH:mm", time);
  }

  public static String date_monday(long time) {
    return formatDate("EEEE", time);
  }

  public static String date_monday_12jul_1245(long time) {
    return formatDate("EEEE dd MMM HH:mm", time);
  }

  public static String date_monday_12jul2015(long time) {
    return formatDate("EEEE dd MMM yyyy", time);
  }

  public static String date_monday_12jul2015_1245(long time) {
    return formatDate("EEEE dd MMM yyyy HH:mm", time);
  }

  public static String date_monday_12july_1245(long time) {
    return formatDate("EEEE dd MMMM HH:mm", time);
  }

  public static String date_monday_12july2015(long time) {
    return formatDate("EEEE dd MMMM yyyy", time);
  }

  public static String date_monday_12july2015_1245(long time) {
    return formatDate("EEEE dd MMMM yyyy HH:mm", time);
  }

  public static String time_1245(Date date) {
    // The Date overloads mirror the millisecond overloads pattern for pattern and end in the same
    // kind of SimpleDateFormat call.
    return formatDate("HH:mm", date);
  }

  public static String date_12slash07(Date date) {
    return formatDate("dd/MM", date);
  }

  public static String date_12july(Date date) {
    return formatDate("dd MMM", date);
  }

  public static String date_12jul_1245(Date date) {
    return formatDate("dd MMM HH:mm", date);
  }

  public static String date_12jul2015(Date date) {
    return formatDate("dd MMM yyyy", date);
  }

  public static String date_12jul2015_1245(Date date) {
    return formatDate("dd MMM yyyy HH:mm", date);
  }

  public static String date_12july_1245(Date date) {
    return formatDate("dd MMMM HH:mm", date);
  }

  public static String date_12july2015(Date date) {
    return formatDate("dd MMMM yyyy", date);
  }

  public static String date_12july2015_1245(Date date) {
    return formatDate("dd MMMM yyyy HH:mm", date);
  }

  public static String date_mon(Date date) {
    return formatDate("EEE", date);
  }

  public static String date_mon_12jul_1245(Date date) {
    return formatDate("EEE dd MMM HH:mm", date);
  }

  public static String date_mon_12jul2015(Date date) {
    return formatDate("EEE dd MMM yyyy", date);
  }

  public static String date_mon_12jul2015_1245(Date date) {
    return formatDate("EEE dd MMM yyyy HH:mm", date);
  }

  public static String date_mon_12july_1245(Date date) {
    return formatDate("EEE dd MMMM HH:mm", date);
  }

  public static String date_mon_12july2015(Date date) {
    return formatDate("EEE dd MMMM yyyy", date);
  }

  public static String date_mon_12july2015_1245(Date date) {
    return formatDate("EEE dd MMMM yyyy HH:mm", date);
  }

  public static String date_monday(Date date) {
    return formatDate("EEEE", date);
  }

  public static String date_monday_12jul_1245(Date date) {
    return formatDate("EEEE dd MMM HH:mm", date);
  }

  public static String date_monday_12jul2015(Date date) {
    return formatDate("EEEE dd MMM yyyy", date);
  }

  public static String date_monday_12jul2015_1245(Date date) {
    return formatDate("EEEE dd MMM yyyy HH:mm", date);
  }

  public static String date_monday_12july_1245(Date date) {
    return formatDate("EEEE dd MMMM HH:mm", date);
  }

  public static String date_monday_12july2015(Date date) {
    return formatDate("EEEE dd MMMM yyyy", date);
  }

  public static String date_monday_12july2015_1245(Date date) {
    return formatDate("EEEE dd MMMM yyyy HH:mm", date);
  }

  private static String formatDate(String format, long time) {
    // A new SimpleDateFormat is made per call because instances hold mutable state and must not be
    // shared between threads. The long is boxed, and DateFormat.format(Object) reads a Number as
    // milliseconds since the epoch.
    return new SimpleDateFormat(format, TranslationManager.getLocale()).format(time);
  }

  private static String formatDate(String format, Date date) {
    return new SimpleDateFormat(format, TranslationManager.getLocale()).format(date);
  }

  // -------------------------- Other ----------------------------------------

  private static String and(Locale locale) {
    // Only the language code counts, compared without regard to case, so sv_SE and sv_FI both give
    // the Swedish word. Every other language, including an empty code, falls back to English.
    if (locale.getLanguage().equalsIgnoreCase("sv"))
      return "och";
    else
      return "and";
  }

  private static String or(Locale locale) {
    if (locale.getLanguage().equalsIgnoreCase("sv"))
      return "eller";
    else
      return "or";
  }

}
