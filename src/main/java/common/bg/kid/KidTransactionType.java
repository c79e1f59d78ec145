/*
 * Wraps a two-digit transaction type code and maps it to a Norwegian description.
 */
package common.bg.kid;

import common.Util;

public class KidTransactionType {
	public final int type;
	public KidTransactionType(String type) {
		this.type = Util.toInt(type);
	}

	@Override public String toString() {
		// Only codes 10 to 21, the same range KidRecordFactory accepts for transaction lines, have
		// a label; any other value gives "-".
		switch(type) {
			case 10 : return "giro belastet konto";
			case 11 : return "Faste Oppdrag"; 
			case 12 : return "Direkte Remittering"; 
			case 13 : return "BTG (Bedrifts Terminal Giro)";
			case 14 : return "SkrankeGiro"; 
			case 15 : return "AvtaleGiro"; 
			case 16 : return "TeleGiro";
			case 17 : return "Giro - betalt kontant";
			case 18 : return "Reversering med KID";
			case 19 : return "Kjøp med KID"; 
			case 20 : return "Reversering med fritekst";
			case 21 : return "Kjøp med fritekst "; 
		}
		return "-";
	}
}
