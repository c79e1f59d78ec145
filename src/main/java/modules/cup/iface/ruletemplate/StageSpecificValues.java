/*
 * Stores one value per stage as a single delimited string, with rank 1 as the first segment; a
 * string without the delimiter stands for one value shared by every stage. Reads split the string
 * and parse a segment through the converter, and writes format a value and join the segments back,
 * so the string is the only state. Equality and hashing treat a uniform string such as "5,5" like
 * the single value "5".
 */
package modules.cup.iface.ruletemplate;

import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class StageSpecificValues<T> {
	private String setting;
	/**
	 * Turns a segment into a value and back; the setters store its toString output, so parse must
	 * read that output back or a stored value will not round-trip.
	 */
	private ValueConverter<T> converter;
	
	/**
	 * Stages are separated by ';' because each entry is itself a comma-joined list; with the
	 * default ',' the entry "1,2" would be read as two stages.
	 */
	public static StageSpecificValues<List<Integer>> makeWithIntLists(String value) {
		return new StageSpecificValues<>(value, new ValueConverter<List<Integer>>() {
			public List<Integer> parse(String s) {
				return Util.toIntList(s);
			}

			public String toString(List<Integer> v) {
				return Util.join(v, ",");
			}
		}).withDelimiter(";");
	}

	public static StageSpecificValues<Integer> makeWithInts(String value) {
		return new StageSpecificValues<>(value, new ValueConverter<Integer>() {
			public Integer parse(String s) {
				return Util.toInt(s);
			}

			public String toString(Integer v) {
				return v.toString();
			}
		});
	}

	/**
	 * Passed to String.split, so it is read as a regular expression.
	 */
	private String delimiter = ",";
	
	/**
	 * A null setting becomes the empty string, so contains and split never see null.
	 */
	public StageSpecificValues(String value, ValueConverter<T> converter) {
		setting = Util.coalesce(value, "");
		this.converter = converter;
	}
	
	public StageSpecificValues(ValueConverter<T> converter) {
		this("", converter);
	}
	
	/**
	 * The delimiter is copied after the chained constructor, which leaves the default ','.
	 */
	public StageSpecificValues(StageSpecificValues<T> other) {
		this(other.setting, other.converter);
		delimiter = other.delimiter;
	}

	public StageSpecificValues<T> withDelimiter(String d) {
		delimiter = d;
		
		return this;
	}
	
	public boolean isPerStage() {
		return setting.contains(delimiter);
	}
	
	/**
	 * Ranks start at 1, and the rank is ignored when the delimiter is absent. For example, with
	 * "2;3" rank 3 returns null, and rank 0 throws ArrayIndexOutOfBoundsException.
	 */
	public T getForStage(int stageRank) {
		if (setting.contains(delimiter)) {
			String[] array = setting.split(delimiter);
			if (stageRank > array.length) return null;
			return converter.parse(array[stageRank - 1]);
		} else {
			return converter.parse(setting);
		}
	}
	
	/**
	 * When the rank lies past the end, the copy loop leaves lastValue at the last existing entry,
	 * and that entry pads the gap. For example, "3,4" with setForStage(4, 7) becomes "3,4,4,7".
	 */
	public StageSpecificValues<T> setForStage(int stageRank, T value) {
		String[] array = setting.split(delimiter);
		
		if (stageRank > array.length) {
			String[] newarray = new String[stageRank];
			String lastValue = converter.toString(value);
			for (int i = 0; i < array.length; i++) {
				newarray[i] = array[i];
				lastValue = array[i];
			}
			for (int i = array.length; i < stageRank; i++) {
				newarray[i] = lastValue;
			}
			
			array = newarray;
		}
		
		array[stageRank - 1] = converter.toString(value);
		setting = Util.join(array, delimiter);

		return this;
	}
	
	public StageSpecificValues<T> setForAll(T value) {
		// Leaves a single entry, so isPerStage turns false and every rank reads this value.
		setting = converter.toString(value);
		
		return this;
	}
	
	public String serialize() {
		return setting;
	}

	@Override
	public int hashCode() {
		// A uniform string hashes as its first parsed value, so "5" and "5,5", which equals treats
		// as equal, share a hash.
		if (sameForAll(parse().size())) {
			if (getForStage(1) == null) {
				return setting.hashCode();
			}
			return getForStage(1).hashCode();
		}
		
		return setting.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StageSpecificValues) {
			StageSpecificValues<T> other = (StageSpecificValues<T>)obj;
			
			int size = parse().size();
			int otherSize = other.parse().size();
			
			// Uniform strings match on their first value when either holds one entry or both hold
			// the same number. "5" equals "5,5,5", but "5,5" against "5,5,5" falls back to
			// comparing the raw strings.
			if ((size == 1 || otherSize == 1 || size == otherSize) && other.sameForAll(otherSize) && this.sameForAll(size)) {
				return Util.equals(this.getForStage(1), other.getForStage(1));
			} else {
				return ObjectUtils.equals(setting, other.setting);
			}
			
		} else {
			return false;
		}
	}

	public void removeForStage(int rank) {
		List<String> list = parse();
		// An out-of-range rank is ignored, but a rank below 1 makes List.remove throw.
		if (list.size() > rank - 1) {
			list.remove(rank - 1);
			save(list);
		}
		
	}

	public void addForStage(int rank) {
		List<String> list = parse();
		if (list.isEmpty()) return;
		
		rank--;
		
		// Inside the list, inserts a copy of the entry at rank; past the end, pads by repeating the
		// last entry. For example, "3,4" with addForStage(4) becomes "3,4,4,4".
		String value = (rank >= list.size())?list.get(list.size() - 1):list.get(rank);
		if (rank < list.size()) list.add(rank, value);
		while (rank >= list.size()) list.add(value);
		save(list);
	}

	private List<String> parse() {
		// Arrays.asList is fixed-size, so the entries are copied into an ArrayList that
		// removeForStage and addForStage can grow and shrink.
		return new ArrayList<>(Arrays.asList(setting.split(delimiter)));
	}
	
	private void save(List<String> list) {
		this.setting = Util.join(list, delimiter);
	}

	/**
	 * An empty setting still yields [1], because splitting "" gives one empty entry.
	 */
	public List<Integer> ranks() {
		List<Integer> ranks = new ArrayList<>();
		List<String> list = parse();
		for (int i = 0; i < list.size(); i++) {
			ranks.add(i + 1);
		}
		return ranks;
	}

	
	@Override
	public String toString() {
		return setting;
	}

	/**
	 * Compares raw strings over the first toIndex entries, capped at the list size. For example,
	 * "5,05" counts as two values.
	 */
	public boolean sameForAll(int toIndex) {
		List<String> strings = parse();
		HashSet<String> set = new HashSet<>(strings.subList(0, Math.min(strings.size(), toIndex)));
		if (set.size() > 1) return false;
		
		return true;
	}
	
	public static interface ValueConverter<V> {
		public V parse(String s);
		public String toString(V v);
	}
}
