/*
 * Item holds one category choice: a long and a short label, an age, a gender, an optional Category
 * and a selection flag. getShortBase and getLongBase strip a trailing age from the labels.
 * Equality depends on the two labels only, and sorting is by ascending age.
 */
package renterio.settings.category;

import modules.cup.iface.Category;
import modules.cup.iface.Category.Gender;

public class Item implements Comparable<Item> {
	private boolean selected;
	private String main_long;
	private String main_short;
	private int age;
	private Gender gender;
	private Category category;
	
	/**
	 * Leaves category null, so getCategory returns null for items built this way.
	 */
	public Item(String main_long, String main_short, int age, Gender gender) {
		this.main_long = main_long;
		this.main_short = main_short;
		this.age = age;
		this.gender = gender;
	}
	
	public Item(Category category, String main_long, String main_short, int age, Gender gender) {
		this.category = category;
		this.main_long = main_long;
		this.main_short = main_short;
		this.age = age;
		this.gender = gender;
	}

	public void set(String main_long, String main_short, int age, Gender gender) {
		this.main_long = main_long;
		this.main_short = main_short;
		this.age = age;
		this.gender = gender;
	}

	public String getLabel() {
		return main_short;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public String getShortBase() {
		// Removes the age and one optional whitespace character only when they end the label: with
		// age 12, "Boys 12" and "Boys12" both become "Boys", while "12 Boys" is unchanged.
		return main_short.replaceAll("\\s?" + age + "$", "");
	}
	
	public String getLongBase() {
		return main_long.replaceAll("\\s?" + age + "$", "");
	}
	
	public int getAge() {
		return age;
	}
	
	public Gender getGender() {
		return gender;
	}

	public String getLabelLarge() {
		return main_long;
	}

	public String getLabelSmall() {
		return main_short;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Item) {
			Item i = (Item)o;
			
			// Age, gender, category and the selection flag are ignored, so two items with the same
			// labels are equal even if their ages differ.
			return main_long.equals(i.main_long) && main_short.equals(i.main_short);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashing on main_long alone agrees with equals, because equal items always share
		// main_long.
		return main_long.hashCode();
	}

	@Override
	public int compareTo(Item o) {
		// Subtraction orders by ascending age: ages 10 and 14 give -4, so the age-10 item sorts
		// first.
		return age - o.age;
	}

	public Category getCategory() {
		return category;
	}
}
