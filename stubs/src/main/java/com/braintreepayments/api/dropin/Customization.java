/*
 * Stand-in for the Braintree Android SDK v1: the texts the drop-in payment screen would show (the
 * stand-in screen shows nothing).
 */
package com.braintreepayments.api.dropin;

import java.io.Serializable;

public class Customization implements Serializable {

	public static class CustomizationBuilder {

		/**
		 * Every setter drops its value, so build() gives an object holding nothing.
		 */
		public CustomizationBuilder primaryDescription(String primaryDescription) {
			return this;
		}

		public CustomizationBuilder secondaryDescription(String secondaryDescription) {
			return this;
		}

		public CustomizationBuilder amount(String amount) {
			return this;
		}

		public CustomizationBuilder submitButtonText(String submitButtonText) {
			return this;
		}

		public Customization build() {
			return new Customization();
		}
	}
}
