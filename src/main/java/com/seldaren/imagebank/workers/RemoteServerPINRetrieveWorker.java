/*
 * Obtains a server ID code. It starts the external IP lookup on its own thread and polls until a
 * delegate callback arrives, then asks the resolver service to register that IP and port. It saves
 * the returned code into the settings file and shows the outcome in a label. The returned string
 * serves as the label text, whether it is the code or an error message.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.services.ExternalIPAddressGetterService;
import com.seldaren.imagebank.services.ExternalIPAddressGetterServiceDelegate;
import com.seldaren.imagebank.util.Util;

import java.io.StringWriter;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ho.yaml.Yaml;

public class RemoteServerPINRetrieveWorker extends SwingWorker<String, Integer> implements ExternalIPAddressGetterServiceDelegate {
	
	private JLabel serverPINLabel;
	
	HashMap webserverSettings;
	String serverPort;
	String externalIPAddress;
	/**
	 * Set by failedToGetIPAddress to stop the polling loop early.
	 */
	boolean failed;

	public RemoteServerPINRetrieveWorker(JLabel serverPINLabel, HashMap webserverSettings, String serverPort) {
		this.serverPINLabel = serverPINLabel;
		this.webserverSettings = webserverSettings;
		this.serverPort = serverPort;
	}
	
	@SuppressWarnings("unchecked")
	protected String doInBackground() throws Exception {
		serverPINLabel.setText("Getting a new ID Code...");
		
		ExternalIPAddressGetterService ipService = new ExternalIPAddressGetterService(this);
		Thread ipServiceThread = new Thread(ipService);
		ipServiceThread.start();
		
		// Polls every 500 ms for up to 10 seconds until a callback either supplies the address or
		// marks failure.
		long checkUntil = System.currentTimeMillis() + (10 * 1000);
		while (this.externalIPAddress==null) {
			if (this.failed || System.currentTimeMillis() > checkUntil) {
				return "Could not get external IP address from your router";
			}
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		
		String pin = null;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://resolver.example/add?ip=" + this.externalIPAddress + "&port=" + serverPort);
		
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(entity.getContent(), writer, "UTF-8");
			pin = writer.toString().trim();
			
			// Storing the code in the shared settings map before dumping it keeps the in-memory
			// and on-disk settings in step.
			webserverSettings.put("server_id_code", pin);
			Yaml.dump(webserverSettings, Util.getSettingsFile());
			return pin;
		} else {
			return "Could not reach resolver service";
		}
	}
	
	@Override
	protected void done() {
		try {
			// Exceptions from the HTTP call propagate out of doInBackground and reach here through
			// get().
			serverPINLabel.setText(get());
		} catch (Exception ex) {
			serverPINLabel.setText("Could not contact server");
		}
	}

	/**
	 * Callback from the lookup service; a non-null value ends the polling loop.
	 */
	public void didGetIPAddress(String ipAddress) {
		this.externalIPAddress = ipAddress;
	}

	public void failedToGetIPAddress(String msg) {
		this.failed = true;
	}
}
