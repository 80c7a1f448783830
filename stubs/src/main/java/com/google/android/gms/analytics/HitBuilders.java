/*
 * Stand-in for Google Play services Analytics (GA v4): builders that put a hit's fields into the
 * map that Tracker.send takes (and the stand-in Tracker drops).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder> {

		private final Map<String, String> map = new HashMap<String, String>();

		protected final void set(String key, String value) {
			map.put(key, value);
		}

		@SuppressWarnings("unchecked")
		public T setNewSession() {
			set("&sc", "start");
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {

		public AppViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {

		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			set("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			set("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			set("&el", label);
			return this;
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {

		public TransactionBuilder() {
			set("&t", "transaction");
		}

		public TransactionBuilder setTransactionId(String transactionId) {
			set("&ti", transactionId);
			return this;
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			set("&ta", affiliation);
			return this;
		}

		public TransactionBuilder setRevenue(double revenue) {
			set("&tr", Double.toString(revenue));
			return this;
		}

		public TransactionBuilder setTax(double tax) {
			set("&tt", Double.toString(tax));
			return this;
		}

		public TransactionBuilder setShipping(double shipping) {
			set("&ts", Double.toString(shipping));
			return this;
		}

		public TransactionBuilder setCurrencyCode(String currencyCode) {
			set("&cu", currencyCode);
			return this;
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {

		public ItemBuilder() {
			set("&t", "item");
		}

		public ItemBuilder setTransactionId(String transactionId) {
			set("&ti", transactionId);
			return this;
		}

		public ItemBuilder setName(String name) {
			set("&in", name);
			return this;
		}

		public ItemBuilder setSku(String sku) {
			set("&ic", sku);
			return this;
		}

		public ItemBuilder setCategory(String category) {
			set("&iv", category);
			return this;
		}

		public ItemBuilder setPrice(double price) {
			set("&ip", Double.toString(price));
			return this;
		}

		public ItemBuilder setQuantity(long quantity) {
			set("&iq", Long.toString(quantity));
			return this;
		}

		public ItemBuilder setCurrencyCode(String currencyCode) {
			set("&cu", currencyCode);
			return this;
		}
	}
}
