package com.apple.dnssd;

/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), which no registry serves: only the
 * members that ServiceAnnouncer calls, handing the announcement on to JmDNS.
 */
public class DNSSDException extends Exception {
	public DNSSDException(String message) {
		super(message);
	}
}
