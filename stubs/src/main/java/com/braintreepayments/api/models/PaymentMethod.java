/*
 * Stand-in for the Braintree Android SDK v1: a payment method chosen on the drop-in screen.
 */
package com.braintreepayments.api.models;

import java.io.Serializable;

public abstract class PaymentMethod implements Serializable {

	public abstract String getTypeLabel();
}
