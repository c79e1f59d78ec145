/*
 * Mutable holder for one category's editable values: short and long name, age, gender, team limit
 * and price. It also carries a selected flag and an optional original Category, each with a plain
 * getter and setter.
 */
package renterio.wizard.newedition.category;

import modules.cup.iface.Category;

import renterio.settings.object.ObjectTemplate;

public class CategoryTemplate extends ObjectTemplate {

	
	private String shortName, name;
	private int age;
	private  Category.Gender gender;
	private int teamLimit;
	private double price;

	/**
	 * A new template starts out selected until setSelected(false) is called.
	 */
	private boolean selected = true;
	/**
	 * Stays null until setOriginal is called.
	 */
	private Category original;
	
	public Category getOriginal() {
		return original;
	}

	public void setOriginal(Category original) {
		this.original = original;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getName() {
		return name;
	}

	/**
	 * The parameter is called longName, but it is stored in and returned from the name field.
	 */
	public void setName(String longName) {
		this.name = longName;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Category.Gender getGender() {
		return gender;
	}

	public void setGender(Category.Gender gender) {
		this.gender = gender;
	}

	public int getTeamLimit() {
		return teamLimit;
	}

	public void setTeamLimit(int teamLimit) {
		this.teamLimit = teamLimit;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}


}
