/*
 * Stand-in for the Braintree Android SDK v1 drop-in payment screen: no payment can be made, so it
 * finishes at once with RESULT_CANCELED.
 *
 * Test hook: setNextAnswer(resultCode, data) makes the next opening of the screen finish with
 * that result instead (once); only a test calls it.
 */
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BraintreePaymentActivity extends Activity {

	private static int nextResultCode = RESULT_CANCELED;
	private static Intent nextData;

	public static synchronized void setNextAnswer(int resultCode, Intent data) {
		nextResultCode = resultCode;
		nextData = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (BraintreePaymentActivity.class) {
			// The launch intent's extras, such as the client token, are never read.
			setResult(nextResultCode, nextData);
			nextResultCode = RESULT_CANCELED;
			nextData = null;
		}
		finish();
	}
}
