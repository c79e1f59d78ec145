/*
 * Builds a pipeline of string transformations from a spec such as roman..limit(10). The spec is
 * split on "..", and in each part the first token selects a RealFormatter while the remaining
 * tokens become its arguments. format then passes the value through each step in spec order, with
 * each step's output feeding the next. A name that matches no branch adds nothing to the pipeline.
 */
package common.name;

import common.Util;
import common.log.Logga;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import modules.EntityFactory;
import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.impl.ColorImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;

public class Formatter {

  private List<RealFormatter> formatter = new ArrayList<RealFormatter>();

  private Formatter() {
    super();
  }

  public Formatter(String format) {
    this();
    // Step names that take an argument (limit, add, pad, source, count, place, translate, color,
    // md5, final, date) read strings[1], so they need a parenthesized argument or construction
    // throws ArrayIndexOutOfBoundsException.
    String[] functions = format.split("\\.\\.");
    for( int i = 0; i < functions.length; i++) {
      // Opening parentheses become commas and closing ones are dropped before splitting; for
      // example "limit(10)" becomes "limit,10" and then ["limit","10"]. Because of this, arguments
      // cannot contain commas or parentheses.
      String[] strings = functions[i].replace('(', ',').replaceAll("\\)", "").split(",");
      if(strings[0].equals("roman"))
        formatter.add(new Roman());
      else if(strings[0].equals("ALPHA"))
        formatter.add(new UpperAlpha());
      else if(strings[0].equals("alpha"))
        formatter.add(new LowerAlpha());
      else if(strings[0].equals("lugim"))
        formatter.add(new LUGIMotion(strings.length < 2 ? "" : strings[1]));
      else if(strings[0].equals("final"))
        formatter.add(new FinalRound(strings));
      else if(strings[0].equals("limit"))
        formatter.add(new Limit(strings[1]));
      else if(strings[0].equals("date"))
        formatter.add(new DateFormatter(strings));
      else if(strings[0].equals("UP"))
        formatter.add(new ToUppercase());
      else if(strings[0].equals("DOWN"))
        formatter.add(new ToLowercase());
      else if(strings[0].equals("up"))
        formatter.add(new FirstUppercase());
      else if(strings[0].equals("add"))
        formatter.add(new Add(strings[1]));
      else if(strings[0].equals("pad"))
        formatter.add(new Pad(strings[1]));
      else if(strings[0].equals("remove"))
        formatter.add(new Remove());
      else if(strings[0].equals("fixDate"))
        formatter.add(new FixDate());
      else if(strings[0].equals("source"))
        formatter.add(new Source(strings[1], functions, i));
      else if(strings[0].equals("count"))
        formatter.add(new Count(strings[1]));
      else if(strings[0].equals("place"))
        formatter.add(new Place(strings[1]));
      else if(strings[0].equals("minute"))
        formatter.add(new MinuteTime());
      else if(strings[0].equals("translate"))
        formatter.add(new Translate(strings[1]));
      else if(strings[0].equals("64"))
        formatter.add(new Radix64());
      else if(strings[0].equals("short"))
        formatter.add(new Short());
      else if(strings[0].equals("first"))
        formatter.add(new First());
      else if(strings[0].equals("single"))
        formatter.add(new Single());
      else if(strings[0].equals("last"))
        formatter.add(new Last());
      else if(strings[0].equals("color"))
        formatter.add(new Colorer(strings[1]));
      else if(strings[0].equals("md5"))
        formatter.add(new MD5(strings[1]));
    }
  }

  /**
   * A NumberFormatException from a step makes that step run again on "0" and logs the exception;
   * if that retry also throws, the exception propagates.
   */
  public String format(String value) {
    String result = value;
    for(RealFormatter f : formatter)
      try {
        result = f.format(result);
      } catch(NumberFormatException e) {
        result = f.format("0");
        Logga.Crash(e);
      }
    return result;
  }


  /**
   * Parses with new Integer, so input that is not an integer throws NumberFormatException and is
   * handled by format's retry.
   */
  private static class Radix64 implements RealFormatter {
    @Override
    public String format(String string) {
      return Util.to64Radix(new Integer(string));
    }
  }

  /**
   * Keeps the first character of each word, separated by spaces; "Ann  Lee" gives "A L", because
   * empty parts from repeated whitespace are skipped, and the trailing space is cut off.
   */
  private static class Short implements RealFormatter {
    @Override
    public String format(String string) {
      String result = "";
      String[] parts = string.split("\\s");
      for(String part : parts)
        result += part.isEmpty() ? "" : part.charAt(0) + " ";
      return result.isEmpty() ? result : result.substring(0, result.length() - 1);
    }
  }

  /**
   * Trims first so that leading blanks do not produce an empty first part; "  Ann Lee " gives
   * "Ann".
   */
  private static class First implements RealFormatter {
    @Override
    public String format(String string) {
      String[] parts = string.trim().split("\\s");
      return parts[0];
    }
  }
  
  /**
   * The prefix comes from the md5(...) argument and is prepended before hashing.
   */
  private static class MD5 implements RealFormatter {
    private String prefix;
    public MD5(String string) {
      prefix = string;
    }
    @Override
    public String format(String string) {
      return Util.md5(prefix + string);
    }
  }


  /**
   * Returns the first character, and returns empty input unchanged.
   */
  private static class Single implements RealFormatter {
    @Override
    public String format(String string) {
      if(string.isEmpty())
        return string;
      return string.substring(0, 1);
    }
  }

  /**
   * Splits only on the last plain space, not on tabs; "Ann Lee" gives "Lee", and a trailing space
   * gives "".
   */
  private static class Last implements RealFormatter {
    @Override
    public String format(String string) {
      if(string.contains(" "))
        return string.substring(string.lastIndexOf(' ') + 1, string.length());
      else
        return string;
    }
  }

  private static class ToUppercase implements RealFormatter {
    @Override
    public String format(String string) {
      return string.toUpperCase();
    }
  }

  /**
   * Adds a count suffix chosen by language code. For en only exact 1, 2 and 3 get st, nd and rd
   * (so 21 gives "21:th"); sv always appends ":an"; de, da, no and fi append a period; any other
   * code returns the value unchanged.
   */
  private static class Count implements RealFormatter {
    private String lang;

    public Count(String lang) {
      this.lang = lang;
    }

    @Override
    public String format(String string) {
      if(lang.equals("sv")) {
        return string + ":an";
      } else if(lang.equals("en")) {
        int number = Util.toInt(string);
        if(number == 1)
          return "1:st";
        else if(number == 2)
          return "2:nd";
        else if(number == 3)
          return "3:rd";
        else
          return string + ":th";
      } else if(lang.equals("de") || lang.equals("da") || lang.equals("no") || lang.equals("fi"))
        return string + '.';
      return string;
    }
  }

  /**
   * Maps a 1-based number to a color entity's name, translated into the argument's language. For
   * example "1" uses colorIds[0]. Out-of-range or non-positive input is returned unchanged.
   */
  private static class Colorer implements RealFormatter {
    private String lang;

    public Colorer(String lang) {
      // Any ".up" text in the argument is removed before it is used as a language code.
      this.lang = lang.replaceAll("\\.up", "");
    }

    /**
     * Position n-1 holds the id used for input n.
     */
    private static int[] colorIds = {266, 267, 268, 269, 271, 272, 273, 274, 275, 276, 270, 289822, 289823, 289824, 3180498};

    @Override
    public String format(String string) {
      int index = Util.toInt(string) - 1;
      if(index < colorIds.length && index > -1) {
        Language l = (Language) LanguageImpl.getByCode.getEntity(lang); 
        return TextImpl.getStatic(((Color) EntityFactory.get(colorIds[index], ColorImpl.class)).getNameString()).get(l);
      }
      return string;
    }
  }

  /**
   * Adds a place suffix chosen by language code. For sv, values below 3 get ":a" and the rest
   * ":e", so "1" gives "1:a" and "5" gives "5:e". For en, non-numeric input counts as 1 and gives
   * "1:st". de and da append a period.
   */
  private static class Place implements RealFormatter {
    private String lang;

    public Place(String lang) {
      this.lang = lang;
    }

    @Override
    public String format(String string) {
      if(lang.equals("sv")) {
        int number = Util.toInt(string);
        return string + (number < 3 ? ":a" : ":e");
      } else if(lang.equals("en")) {
        int number = Util.isNumeric(string) ? Util.toInt(string) : 1;
        if(number == 1)
          return "1:st";
        else if(number == 2)
          return "2:nd";
        else if(number == 3)
          return "3:rd";
        else
          return string + ":th";
      } else if(lang.equals("de") || lang.equals("da"))
        return string + '.';
      return string;
    }
  }
  
  /**
   * Rewrites tags in a nested template so that their keys resolve under the source name; with
   * source(team), <'name' becomes <'team.name'. Starred tags gain format='source(team)' so the
   * prefix carries into deeper templates, and an existing source( chain is prefixed in turn.
   */
  private static class Source implements RealFormatter {
    private String source;
    private int i;
    private String[] functions;
    
    public Source(String source, String[] functions, int i) {
      this.source = source;
    }

    @Override
    public String format(String string) {
      string = string.replaceAll("<\\s*'", "<'" + source + '.');
      string = string.replaceAll("<\\s*key\\s*=\\s*'", "<key='" + source + '.');
      string = string.replaceAll("<\\*\\s*format='source\\(", "<\\*format='source(" + source + '.');
      string = string.replaceAll("<\\*\\s*'", "<\\*format='source(" + source + ")' '");
      string = string.replaceAll("<\\*\\s*key\\s*=\\s*'", "<\\*format='source(" + source + ")' key='");
      return string;
    }
  }

  /**
   * Treats the value as a text key and returns its text in the language whose code was given.
   */
  private static class Translate implements RealFormatter {
    private String code;

    public Translate(String code) {
      this.code = code;
    }

    @Override
    public String format(String string) {
      return TextImpl.getStatic(string).get((Language) LanguageImpl.getByCode.getEntity(code));
    }
  }

  /**
   * Turns milliseconds into mm:ss; 125000 gives minute 2 and second 5, so "02:05". Minutes do not
   * wrap at 60, so 3600000 gives "60:00".
   */
  private static class MinuteTime implements RealFormatter {
    @Override
    public String format(String string) {
      long time = Util.toLong(string);
      int minute = (int) (time / 60000);
      int second = (int) (time / 1000) % 60;
      return Util.pad(minute, "0", 2) + ":" + Util.pad(second, "0", 2);
    }
  }

  /**
   * Uppercases the first character and lowercases the rest, so "aNN" gives "Ann".
   */
  private static class FirstUppercase implements RealFormatter {
    @Override
    public String format(String string) {
      if(string.equals(""))
        return "";
      return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }
  }

  private static class ToLowercase implements RealFormatter {
    @Override
    public String format(String string) {
      return string.toLowerCase();
    }
  }

  /**
   * Cuts to limit characters, trims, then appends "...", so the result can be up to three
   * characters longer than limit; "Hello world" with limit 6 gives "Hello...".
   */
  private static class Limit implements RealFormatter {
    private int limit;

    public Limit(String limit) {
      this.limit = Util.toInt(limit);
    }

    @Override
    public String format(String string) {
      if(string.length() > limit)
        return string.substring(0, limit).trim() + "...";
      return string;
    }
  }

  /**
   * Uses strings[1] as a SimpleDateFormat pattern and strings[2], when present, as the locale; the
   * value is read as epoch milliseconds, and 0 gives "".
   */
  private static class DateFormatter implements RealFormatter {
    private DateFormat format;

    public DateFormatter(String... strings) {
      if(strings.length > 2)
        format = new SimpleDateFormat(strings[1], new Locale(strings[2]));
      else
        format = new SimpleDateFormat(strings[1]);
    }

    @Override
    public String format(String string) {
      long time = Util.toLong(string);
      if(time == 0)
        return "";
      return format.format(new Date(time));
    }
  }

  /**
   * Greedy subtraction from the largest value downward; 1994 gives M, CM, XC, IV, so "MCMXCIV".
   * Zero or negative input gives "".
   */
  private static class Roman implements RealFormatter {
    @Override
    public String format(String string) {
      int n = Util.toInt(string);
      int[] numbers = new int[] {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
      String[] letters = new String[] {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
      String roman = "";
      for( int i = 0; i < numbers.length; i++)
        while(n >= numbers[i]) {
          roman += letters[i];
          n -= numbers[i];
        }
      return roman;
    }
  }

  /**
   * Bijective base 26, like spreadsheet columns: 1 gives A and 26 gives Z. For 27, i is 1 and
   * (27-1)%26 is 0, so format("1") + 'A' gives "AA". 0 gives "", and negative input is returned
   * unchanged.
   */
  private static class UpperAlpha implements RealFormatter {
    @Override
    public String format(String string) {
      int n = Util.toInt(string);
      if(n == 0)
        return "";
      if(n < 1)
        return string;
      int i = (n - 1) / 26;
      char c = (char) ('A' + (n - 1) % 26);
      if(i == 0)
        return String.valueOf(c);
      else
        return format("" + i) + c;
    }
  }

  /**
   * The same scheme as UpperAlpha with lowercase letters; 28 gives "ab".
   */
  private static class LowerAlpha implements RealFormatter {
    @Override
    public String format(String string) {
      int n = Util.toInt(string);
      if(n == 0)
        return "";
      if(n < 1)
        return string;
      int i = (n - 1) / 26;
      char c = (char) ('a' + (n - 1) % 26);
      if(i == 0)
        return String.valueOf(c);
      else
        return format("" + i) + c;
    }
  }

  /**
   * Labels item n as a Roman numeral equal to log2(n)+1 truncated, followed by a lowercase letter
   * for n + 1 - 2^floor(log2 n). The letter is omitted when that offset is 1 and n equals the
   * total argument. 0 gives "", and 1 gives "I".
   */
  private static class LUGIMotion implements RealFormatter {

    private int total;

    public LUGIMotion(String total) {
      this.total = Util.toInt(total);
    }

    @Override
    public String format(String string) {
      int n = Util.toInt(string);
      if(n == 0)
        return "";
      if(n == 1)
        return "I";
      int n2 = (int) (n + 1 - Math.pow(2, (int) Util.log2(n)));
      return (new Roman().format("" + (int) (Util.log2(n) + 1)) + ((n2 == 1 && total == n) ? "" : " " + new LowerAlpha().format("" + n2)));
    }
  }

  /**
   * Names a knockout round. The value v becomes n = v+1, where n 0 is the bronze match, 1 the
   * final and 2 the semifinal. The first argument sets how many rounds get named labels, and the
   * optional second argument sets the language, defaulting to sv.
   */
  private static class FinalRound implements RealFormatter {

    private int nbr;
    private String language;

    public FinalRound(String... strings) {
      if(strings.length > 2) {
        nbr = Util.toInt(strings[1]);
        language = strings[2];
      } else {
        nbr = Util.toInt(strings[1]);
        language = "sv";
      }
    }

    /**
     * Round names per language, indexed by n.
     */
    private static final String[] namn = {"Bronsmatch", "Final", "Semifinal", "Kvartsfinal", "Åttondelsfinal", "Sextondelsfinal"};
    private static final String[] names = {"Bronze match", "Final", "Semi final", "Quarter final", "1/8 Final", "1/16 Final"};
    private static final String[] namen = {"Bronze-Spiel", "Finale", "Halbfinale", "Viertelfinale", "Achtelfinale", "1/16-Finale"};
    private static final String[] names_es = {"Partido Bronce", "Final", "Semi final", "1/4 final", "1/8 Final", "1/16 Final"};
    private static final String[] names_dk = {"Bronze match", "Final", "Semifinal", "Kvartfinal", "1/8 Final", "1/16 Final"};
    private static final String[] names_fi = {"Pronssiottelu", "Loppuottelu", "Välierä", "Puolivälierä", "Neljännesvälierä", "1/16 Final"};

    @Override
    public String format(String string) {
      String[] ns = null;
      // The recognized codes are sv, de, es, dk and fi; any other code uses the English names.
      if(language.equals("sv"))
        ns = namn;
      else if(language.equals("de"))
        ns = namen;
      else if(language.equals("es"))
        ns = names_es;
      else if(language.equals("dk"))
        ns = names_dk;
      else if(language.equals("fi"))
        ns = names_fi;
      else
        ns = names;
      int n = Util.toInt(string) + 1;
      // With nbr 0, short labels are used: n 0 gives "Brz", n 1 gives "Fin", and otherwise "1/"
      // plus 2^(n-1), so input 2 gives "1/4".
      if(nbr == 0)
        if(n == 0)
          return "Brz";
        else if(n == 1)
          return "Fin";
        else
          return "1/" + (int) Math.pow(2, n - 1);
      // For example, with nbr 3, input 1 gives n 2 and the semifinal name, while input 2 gives n
      // 3, which is not below nbr, so "1/4 Final" (or "1/4-Finale" for de).
      if(n < nbr && n < ns.length)
        return ns[n];
      if(language.equals("de"))
        return "1/" + (int) Math.pow(2, n - 1) + "-Finale";
      return "1/" + (int) Math.pow(2, n - 1) + " Final";
    }

  }

  /**
   * Adds the argument as an integer; "4" with add(1) gives "5".
   */
  private static class Add implements RealFormatter {
    int term;

    public Add(String n) {
      this.term = Util.toInt(n);
    }

    @Override
    public String format(String string) {
      return "" + (Util.toInt(string) + term);
    }
  }

  /**
   * Pads the value to the given length with "0" through Util.pad.
   */
  private static class Pad implements RealFormatter {
    int length;

    public Pad(String n) {
      this.length = Util.toInt(n);
    }

    @Override
    public String format(String string) {
      return Util.pad(string, "0", length);
    }
  }

  /**
   * Adds the millisecond time of the calendar that Util.createFromMillis(0) returns to the value.
   */
  private static class FixDate implements RealFormatter {
    @Override
    public String format(String string) {
      Calendar cal = Util.createFromMillis(0);
      return "" + (Util.toLong(string) + cal.getTimeInMillis());
    }
  }

  /**
   * Empties the value, so later steps in the pipeline receive "".
   */
  private static class Remove implements RealFormatter {
    @Override
    public String format(String string) {
      return "";
    }
  }

  /**
   * One step of the pipeline; it takes the previous step's output and returns the next value.
   */
  private interface RealFormatter {
    public String format(String string);
  }

}
