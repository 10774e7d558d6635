/*
 * Produces random UUID strings of 36 characters with hyphens for use as identifiers.
 */
package com.galrilio.egyptianseries2.xmpp;

import java.util.UUID;

public class IdGenerator {
	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
