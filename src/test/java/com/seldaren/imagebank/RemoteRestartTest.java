/*
 * Seeds a resolver record and a router mapping before start, then writes settings with remote
 * access on and that code. The first test expects the start to update the record and to delete and
 * re-add the mapping. The second test captures standard output to read what the external address
 * tool prints.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertTrue;

import com.seldaren.imagebank.services.ExternalIPAddressGetterService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.junit.Test;

/** A start with remote access enabled, and the external address tool. */
public class RemoteRestartTest {

	@Test
	public void startRefreshesTheAddressAndTheMapping() throws Exception {
		String code = AppDriver.get("http://resolver.example/add?ip=198.51.100.1&port=42111").trim();
		// Takes the first gateway found; if none is found, next throws.
		GatewayDevice router = new GatewayDiscover().discover().values().iterator().next();
		router.addPortMapping(42111, 42111, "10.77.0.2", "TCP", "IBRemote");
		AppDriver.newHome("directories: []\nhidden: []\niphoto: []\nremote_enabled: true\nserver_id_code: \"" + code + "\"\n");

		ImageBankFrame frame = AppDriver.start();
		AppDriver.waitFor(() -> AppDriver.lanLog().contains("resolver: updated " + code + " -> 203.0.113.7:42111"));
		// (?s) lets the dot cross line breaks, so the log must show the deletion before the
		// addition.
		AppDriver.waitFor(() -> AppDriver.lanLog().matches("(?s).*router: deleted mapping 42111/TCP.*router: added mapping 42111/TCP -> 10.77.0.2:42111.*"));
		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Enabled"));
	}

	@Test
	public void externalAddressToolPrintsTheRoutersWanAddress() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush pushes each println into the buffer; finally restores the console even on
		// failure.
		System.setOut(new PrintStream(out, true));
		try {
			ExternalIPAddressGetterService.main(new String[0]);
			AppDriver.waitFor(() -> out.toString().contains("Found IP Address: 203.0.113.7"));
		} finally {
			System.setOut(console);
		}
	}
}
