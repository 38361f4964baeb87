/*
 * Lazily creates one shared logger that also writes to ImageBankServer.log in the application
 * working directory. Its static log methods flush that file after every entry. If the file handler
 * cannot be created, the error is logged and only the logger's default handlers remain.
 */
package com.seldaren.imagebank.logging;

import com.seldaren.imagebank.util.Util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AppLogger {
	private static AppLogger appLogger;

	private Logger _logger = Logger.getLogger(this.getClass().getName());
	private FileHandler fileHandler;
	
	private static AppLogger getInstance() {
		if(appLogger == null) {
			appLogger = new AppLogger();
		}
		return appLogger;
	}

	private AppLogger() {
		try{
	       // The arguments are a limit of 100000 bytes, a count of one file and append mode, so
	       // earlier entries survive a restart.
	       fileHandler = new FileHandler(getLogFilePath(), 100000, 1, true); 
	       fileHandler.setFormatter(new SimpleFormatter());
		}
		catch(IOException ex){
			_logger.log(Level.SEVERE, AppLogger.class.getName(), ex);
		}
		catch(SecurityException ex){ 
			_logger.log(Level.SEVERE, AppLogger.class.getName(), ex);
		}
		// Without a log file the entries go only to the console.
		if (fileHandler != null) {
			_logger.addHandler(fileHandler);
		}
	}
	
	public static String getLogFilePath() {
		return Util.getWorkingDirectory().getAbsolutePath() + "/ImageBankServer.log";
	}
	
	public static void log(String className, Level level, Throwable t) {
		AppLogger logger = getInstance();
		// The class name is passed as the message, and the throwable carries the detail.
		logger._logger.log(level, className, t);
		if (logger.fileHandler != null) {
			logger.fileHandler.flush();
		}
	}

	public static void log(String className, Level level, String msg) {
		AppLogger logger = getInstance();
		// The class name and the message are joined with a colon, e.g. "Foo:started".
		logger._logger.log(level, className + ":" + msg);
		if (logger.fileHandler != null) {
			logger.fileHandler.flush();
		}
	}
}
