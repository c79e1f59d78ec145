/*
 * Looks up postal code data by nation code and postal code in the postalCodeRegister table. The
 * table is filled by insert, which stamps each row with the current time, or by a bulk import of a
 * tab-separated geonames dump. A lookup strips whitespace from the postal code and returns null
 * when no row matches. No other source is consulted. hasNation accepts only the codes se, no and
 * dk, ignoring case.
 */
package common;

import common.cache.NoTaint;

import db.DataSet;
import db.Query;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import modules.common.iface.Nation;

public class PostalCodeRegister
{
	public static class PostalCodeInfo {
		public final String nationCode;
		public final String postalCode;
		public final String placeName;
		public final String adminName1;
		public final String adminName2;
		public final Double lat;
		public final Double lng;
		public final long lastUpdatedAt;
		/**
		 * lastUpdatedAt holds milliseconds since the epoch, as written by insert.
		 */
		public PostalCodeInfo(DataSet ds) {
			this.nationCode = ds.getString("nationCode");
			this.postalCode = ds.getString("postalCode");
			this.placeName = ds.getString("placeName");
			this.adminName1 = ds.getString("adminName1");
			this.adminName2 = ds.getString("adminName2");
			this.lat = ds.getDouble("lat");
			this.lng = ds.getDouble("lng");
			this.lastUpdatedAt = ds.getLong("lastUpdatedAt");
		}
	}
	
	/**
	 * The two %s placeholders are filled from the arguments to runQuery, in order: nation code,
	 * then postal code.
	 */
	private static final Query query_get = new Query(PostalCodeRegister.class, 0,
			"SELECT * FROM postalCodeRegister WHERE nationCode='%s' AND postalCode='%s'");
	
	@NoTaint
	private static final Query query_insert = new Query(PostalCodeRegister.class, 1,
			"INSERT INTO postalCodeRegister (nationCode, postalCode, placeName, adminName1, adminName2, lat, lng, lastUpdatedAt)\t\tVALUES ('%s', '%s', '%s', '%s', '%s', %f, %f, %d)");
	
	private static PostalCodeInfo getFromCache(String nationCode, String postalCode) {
		DataSet ds = query_get.runQuery(nationCode, postalCode);
		if (ds.next()) {
			return new PostalCodeInfo(ds);
		}
		return null;
	}

	public static void insert(String nationCode, String postalCode, String placeName, String adminName1, String adminName2, Double lat, Double lng) {
		long lastUpdatedAt = System.currentTimeMillis();
		query_insert.executeQuery(nationCode, postalCode, placeName, adminName1, adminName2, lat, lng, lastUpdatedAt);
	}
	
	public static PostalCodeInfo get(Nation nation, String postalCode) {
		// Only this overload upper-cases the nation code. The String overload passes it through
		// unchanged.
		return get(nation.getCode().toUpperCase(), postalCode);
	}
	
	public static PostalCodeInfo get(String nationCode, String postalCode) {
		
		if (postalCode == null)
			return null;
		
		// Example: "123 45" becomes "12345", matching the space removal done during import.
		postalCode = postalCode.replaceAll("\\s", "").trim();

		PostalCodeInfo pci = getFromCache(nationCode, postalCode);
		
		if (pci == null) {
			return null;	
		}
		
		return pci;
	}

	public static void _importFromGeonamesDump(String filename) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(filename));
        String line = null;
        // Each line must have at least 12 tab-separated fields, or the import stops with an index
        // exception. A coordinate that can't be parsed also stops it. Only failures inside insert
        // are printed and skipped. Several fields are read but not stored.
        while ((line = br.readLine()) != null) {

            String[] parts = line.split("\t");

            String nationCode = parts[0];
            String postalCode = parts[1].replace(" ", "");
            String placename = parts[2];
            String adminname1 = parts[3];
            String admincode1 = parts[4];
            String adminname2 = parts[5];
            String admincode2 = parts[6];
            String nothing = parts[7];
            String nothingmore = parts[8];
            String _lat = parts[9];
            String _lng = parts[10];
            String something = parts[11];

            double lat = Double.parseDouble(_lat);
            double lng = Double.parseDouble(_lng);

            try {
                insert(nationCode, postalCode, placename, adminname1, adminname2, lat, lng);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        br.close();

    }

	public static boolean hasNation(Nation nation) {
		return nation.getCode().equalsIgnoreCase("se") ||
				nation.getCode().equalsIgnoreCase("no") ||
				nation.getCode().equalsIgnoreCase("dk");
	}

}
