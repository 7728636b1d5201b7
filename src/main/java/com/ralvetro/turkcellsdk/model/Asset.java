/*
 * Plain mutable holder for one purchasable asset; every field, price included, is a string set and
 * read through accessors without checks, so it stays null until set.
 */
package com.ralvetro.turkcellsdk.model;

/**
 * An in-app purchase asset as the proxy lists it.
 */
public class Asset {
	private String imageUrl;
	private String name;
	private String type;
	private String price;
	/**
	 * The guid is kept as a string, with no parsing or format check.
	 */
	private String guid;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
