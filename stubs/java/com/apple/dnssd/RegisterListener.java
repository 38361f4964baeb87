package com.apple.dnssd;

/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), which no registry serves: only the
 * members that ServiceAnnouncer calls, handing the announcement on to JmDNS.
 */
public interface RegisterListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
