/*
 * Keeps the resolver service pointed at this machine. Each pass starts an external IP lookup on
 * its own thread with this worker as delegate. The success callback sends the address, the stored
 * server ID code and the configured port to the resolver. Passes repeat hourly unless runOnce is
 * set.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.services.ExternalIPAddressGetterService;
import com.seldaren.imagebank.services.ExternalIPAddressGetterServiceDelegate;
import com.seldaren.imagebank.util.Util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.SwingWorker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateRemoteIPAddressWorker extends SwingWorker<String, Integer> implements ExternalIPAddressGetterServiceDelegate {
	private boolean runOnce = false;

	public UpdateRemoteIPAddressWorker() {
	}
	
	public void setRunOnce(boolean runonce) {
		this.runOnce = runonce;
	}
	
	@SuppressWarnings("unchecked")
	protected String doInBackground() throws Exception {
		while (true) {
			ExternalIPAddressGetterService service = new ExternalIPAddressGetterService(this);
			Thread thread = new Thread(service);
			AppLogger.log(getClass().getName(), Level.INFO, "Getting IP address for refresh...");
	        thread.start();
			// With runOnce the worker returns right after starting the lookup, without waiting for
			// its callback.
			if (runOnce) {
				AppLogger.log(getClass().getName(), Level.INFO, "Done UpdateRemoteIPAddressWorker");
				return "done";
			}
	        Thread.sleep((60*60*1000));
		}
    }
	
	public void didGetIPAddress(String ipAddress) {
		HashMap settings = Util.getSettings();
		// This is the key RemoteServerPINRetrieveWorker writes; if none is stored, pin is null and
		// is sent as the text "null".
		String pin = (String) settings.get("server_id_code");
		HttpClient httpclient = new DefaultHttpClient();
		Preferences serverPrefs = Preferences.userNodeForPackage(ImageBankFrame.class);
        // The port defaults to 42111 when no preference is stored, the same default ServerWorker
        // uses.
        String serverPort = serverPrefs.get("server_port", Integer.toString(42111));
		HttpGet httpget = new HttpGet("http://resolver.example/update?ip=" + ipAddress + "&pin=" + pin + "&port=" + serverPort);
		AppLogger.log(getClass().getName(), Level.INFO, "Updating IP address (" + ipAddress + ") for server id code: " + pin);
		try {
			HttpResponse response = httpclient.execute(httpget);
			// Any status other than 200 is logged as a failed refresh; the response body is not
			// read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				AppLogger.log(getClass().getName(), Level.SEVERE, "Could not refresh IP address - no valid response");
			} else {
				AppLogger.log(getClass().getName(), Level.SEVERE, "Refresh update IP address successful");
			}
		} catch (Exception ex) {
			AppLogger.log(getClass().getName(), Level.SEVERE, "Could not refresh IP address");
			AppLogger.log(getClass().getName(), Level.SEVERE, ex);
		} finally {
			// Closes the connection of this client, which serves one request
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A failed lookup is only logged; the hourly loop tries again on its next pass.
	 */
	public void failedToGetIPAddress(String msg) {
		AppLogger.log(getClass().getName(), Level.SEVERE, "Could not refresh IP address");
	}
}
