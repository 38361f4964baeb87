/*
 * Runs the embedded Jetty web server, which serves files through FileHandler, and announces it
 * over Bonjour. doInBackground blocks until the server ends, then stops it and withdraws the
 * announcement. The port comes from user preferences via getConfiguredPort, which canRunServer
 * also uses to test whether that port is free.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.bonjour.ServiceAnnouncer;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.platform.PlatformProvider;
import com.seldaren.imagebank.webserver.FileHandler;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.jdesktop.swingworker.SwingWorker;

public class ServerWorker extends SwingWorker<Integer, Integer> {
    
    @Override 
    public Integer doInBackground() {
    	File workingDirectory = PlatformProvider.getInstance().getWorkingDirectory();
    	
        // The working directory must exist before the server starts; if it cannot be created, the
        // worker aborts with an exception.
        if (!workingDirectory.exists()) {
            boolean success = workingDirectory.mkdirs();
            if (!success) {
                throw new RuntimeException("The working directory could not be created: " + workingDirectory);
            }
        }
    	
        int port = getConfiguredPort();

        // SERVER SETUP
        Server server = new Server(port);
        server.setHandler(new FileHandler());
        // The pool keeps at least 50 threads and grows to at most 2000 to handle concurrent
        // requests.
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setMinThreads(50);
        pool.setMaxThreads(2000);
        server.setThreadPool(pool);

        // SERVICE ANNOUNCER
        ServiceAnnouncer serviceAnnouncer = new ServiceAnnouncer();
        serviceAnnouncer.setPort(port);
        
        try {
            server.start();
            AppLogger.log(getClass().getName(), Level.INFO, "Server started!");
            
            // A failed announcement is only logged, so the server keeps serving without Bonjour.
            try {
                serviceAnnouncer.registerService();
            } catch (Throwable t) {
            	AppLogger.log(ServerWorker.class.getName(), Level.SEVERE, "Could not start bonjour service");
            	AppLogger.log(ServerWorker.class.getName(), Level.SEVERE, t);
            }
            
            AppLogger.log(getClass().getName(), Level.INFO, "Done registering service with bonjour!");
            // join blocks this background thread until the server stops; an interrupt lands in the
            // InterruptedException branch.
            server.join();
            AppLogger.log(getClass().getName(), Level.INFO, "Server thread ended!");
        } catch (InterruptedException e) {
            AppLogger.log(getClass().getName(), Level.INFO, "Thread interrupted!");
        } catch (Exception ex) { 
            AppLogger.log(ServerWorker.class.getName(), Level.SEVERE, ex);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                AppLogger.log(getClass().getName(), Level.INFO, "Stopping service!");
                server.stop();
                // Unregistering only when registration succeeded avoids calling it after a failed
                // registerService.
                if (serviceAnnouncer.isRegistered()) {
                    serviceAnnouncer.unregisterService();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        return new Integer(1);
    }
    
    public boolean canRunServer() {
        int port = getConfiguredPort();
        
        ServerSocket socket = null;
        // Binding a socket on the port and closing it at once shows whether another process
        // already holds the port.
        try {
            socket = new ServerSocket(port);
            socket.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    public static int getConfiguredPort() {
        Preferences serverPrefs = Preferences.userNodeForPackage(ImageBankFrame.class);
        String portString = serverPrefs.get("server_port", null);
        int port;
        try {
        	// An absent preference gives null, which parseInt rejects with NumberFormatException,
        	// as it does a value like "abc"; both fall back to 42111.
        	port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
        	port = 42111;
        }
        
        return port;
    }
}
