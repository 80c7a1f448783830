/*
 * Stand-in for the Braintree Android SDK v1: there is no Braintree gateway, so it makes no
 * payment and calls no listener; the drop-in screen (BraintreePaymentActivity) answers.
 */
package com.braintreepayments.api;

import android.content.Context;

import com.braintreepayments.api.exceptions.ErrorWithResponse;

public class Braintree {

	/**
	 * Both arguments are ignored and no client token is parsed.
	 */
	public static Braintree getInstance(Context context, String clientToken) {
		return new Braintree();
	}

	public <T extends Listener> void addListener(T listener) {
	}

	public void unlockListeners() {
	}

	public interface Listener {
	}

	public interface PaymentMethodNonceListener extends Listener {

		void onPaymentMethodNonce(String paymentMethodNonce);
	}

	public interface ErrorListener extends Listener {

		void onUnrecoverableError(Throwable throwable);

		void onRecoverableError(ErrorWithResponse error);
	}
}
