/*
 * Stand-in for Google Play services Analytics (GA v4): the hit builders the app calls. Each setter
 * returns the builder and build() gives an empty map, which the stand-in Tracker drops.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder {

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}

	public static class AppViewBuilder extends HitBuilder {

		public AppViewBuilder setNewSession() {
			return this;
		}
	}

	public static class EventBuilder extends HitBuilder {

		/**
		 * Values given to the setters are dropped, where the library stores them as hit
		 * parameters.
		 */
		public EventBuilder setCategory(String category) {
			return this;
		}

		public EventBuilder setAction(String action) {
			return this;
		}

		public EventBuilder setLabel(String label) {
			return this;
		}
	}

	public static class TransactionBuilder extends HitBuilder {

		public TransactionBuilder setTransactionId(String transactionId) {
			return this;
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			return this;
		}

		public TransactionBuilder setRevenue(double revenue) {
			return this;
		}

		public TransactionBuilder setTax(double tax) {
			return this;
		}

		public TransactionBuilder setShipping(double shipping) {
			return this;
		}

		public TransactionBuilder setCurrencyCode(String currencyCode) {
			return this;
		}
	}

	public static class ItemBuilder extends HitBuilder {

		public ItemBuilder setTransactionId(String transactionId) {
			return this;
		}

		public ItemBuilder setName(String name) {
			return this;
		}

		public ItemBuilder setSku(String sku) {
			return this;
		}

		public ItemBuilder setCategory(String category) {
			return this;
		}

		public ItemBuilder setPrice(double price) {
			return this;
		}

		public ItemBuilder setQuantity(long quantity) {
			return this;
		}

		public ItemBuilder setCurrencyCode(String currencyCode) {
			return this;
		}
	}
}
