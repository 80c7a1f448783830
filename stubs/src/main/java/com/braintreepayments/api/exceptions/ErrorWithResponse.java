/*
 * Stand-in for the Braintree Android SDK v1: an error answered by the gateway (never, here).
 */
package com.braintreepayments.api.exceptions;

/**
 * Keeps no status code or field errors.
 */
public class ErrorWithResponse extends Exception {
}
