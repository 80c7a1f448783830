/*
 * A serializable holder for one offer's price data, with plain setters and getters and no checks.
 * The prices are kept as doubles, and nothing here rounds them or converts them between
 * currencies.
 */
package com.pelratro.mmc.persistence.model;

import java.io.Serializable;

/**
 * Subscription offer (the unlimited package). Not persisted.
 */
public class Offer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Numeric id; stays 0 until it is set.
	 */
	private int id;

	private String name;

	/**
	 * The price without discount; priceWithDiscount only applies while promotionCode is set.
	 */
	private double price;

	/**
	 * The price after a validated promotion code; only meaningful while promotionCode is set.
	 */
	private double priceWithDiscount;

	/**
	 * Currency code, for example "USD".
	 */
	private String currency;

	/**
	 * Null until a promotion code has been validated.
	 */
	private String promotionCode;

	public int getId() {
		return id;
	}

	public void setId(int pId) {
		this.id = pId;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double pPrice) {
		this.price = pPrice;
	}

	public double getPriceWithDiscount() {
		return priceWithDiscount;
	}

	public void setPriceWithDiscount(double pPriceWithDiscount) {
		this.priceWithDiscount = pPriceWithDiscount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String pCurrency) {
		this.currency = pCurrency;
	}

	public String getPromotionCode() {
		return promotionCode;
	}

	public void setPromotionCode(String pPromotionCode) {
		this.promotionCode = pPromotionCode;
	}
}
