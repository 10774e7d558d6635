/*
 * Declares an empty public class with no fields or methods.
 */
package com.galrilio.egyptianseries2.billing.stub;

public class BillingStub {
}
