/*
 * Holds a match number either as text or as four two-digit parts (day, month, arena rank, match
 * rank), converting lazily to whichever form is asked for. Each conversion runs at most once,
 * after which a flag marks that form as filled.
 */
package modules.cup.wrap;

import java.io.Serializable;

public class MatchNumber implements Serializable {
  
  private static final long serialVersionUID = -5343492934149487870L;

  private String matchNr;
  private int day;
  private int month;
  private int arenaRank;
  private int matchRank;
  
  /**
   * After either constructor at least one flag is true; getters convert only when their form's
   * flag is false.
   */
  private boolean stringMode = false;
  private boolean intMode = false;
  
  public MatchNumber(String matchNr) {
    this.matchNr = matchNr;
    stringMode = true;
  }
  
  public MatchNumber(int day, int month, int arenaRank, int matchRank) {
    this.day = day;
    this.month = month;
    this.arenaRank = arenaRank;
    this.matchRank = matchRank;
    intMode = true;
  }
  
  public String getMatchNr() {
    toStringMode();
    return matchNr;
  }
  
  public int getDay() {
    toIntMode();
    return day;
  }
  
  public int getMonth() {
    toIntMode();
    return month;
  }

  public int getArenaRank() {
    toIntMode();
    return arenaRank;
  }
  
  public int getMatchRank() {
    toIntMode();
    return matchRank;
  }

  public String toString() {
    return getMatchNr();
  }
  
  private void toIntMode() {
    if (intMode) {
      return;
    }
    // A slash at index 2 picks the slashed layout: "05/06/0312" gives day 5, month 6, arena 3,
    // match 12, exactly as the compact "05060312" does. Shorter strings throw
    // StringIndexOutOfBoundsException.
    if (matchNr.charAt(2) == '/') {  // dd/MM/ARMA - Arena rank, Match rank
      day = Integer.parseInt(matchNr.substring(0, 2));
      month = Integer.parseInt(matchNr.substring(3, 5));
      arenaRank = Integer.parseInt(matchNr.substring(6, 8));
      matchRank = Integer.parseInt(matchNr.substring(8, 10));
    } else {                  // ddMMARMA - Arena rank, Match rank
      day = Integer.parseInt(matchNr.substring(0, 2));
      month = Integer.parseInt(matchNr.substring(2, 4));
      arenaRank = Integer.parseInt(matchNr.substring(4, 6));
      matchRank = Integer.parseInt(matchNr.substring(6, 8));
    }
    intMode = true;
  }
  
  private void toStringMode() {
    if (stringMode) {
      return;
    }
    // Always emits the compact layout, zero-padding each part to two digits, so 5, 6, 3, 12
    // becomes "05060312".
    StringBuilder b = new StringBuilder();
    b.append(String.format("%02d", day));
    b.append(String.format("%02d", month));
    b.append(String.format("%02d", arenaRank));
    b.append(String.format("%02d", matchRank));
    matchNr = b.toString();
    stringMode = true;
  }

}
