/*
 * A static initializer sets up a java.util.logging Logger that writes to rotating files in an
 * SSMmobile20 folder on external storage. Each line starts with a month-day time stamp. Setup runs
 * once when the class loads, and an IOException leaves the handler and logger null.
 */
package com.garmelin.ssm.common;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FileLogger {
	private static FileHandler fileHandler;
	private static Logger logger;
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());
	private static final Date timestamp = new Date();

	
	static {
		try {
			final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SSMmobile20";
			File localFile = new File(path);
			if (!localFile.exists()) {
				localFile.mkdirs();
			}
			// Each file holds up to 512 KiB, and ten files rotate, numbered through %g. Passing
			// append as true keeps the earlier contents.
			final int size = 524288;
			fileHandler = new FileHandler(localFile.getPath() + File.separator + "FileLog%g.txt", size, 10, true);
			fileHandler.setFormatter(new Formatter() {
				@Override
				public String format(LogRecord record) {
					// The timestamp and timestampFormat objects are shared statics, reused for
					// every record.
					timestamp.setTime(System.currentTimeMillis());
					return new StringBuilder(80).append(timestampFormat.format(timestamp)).append(record.getMessage()).toString();
				}
			});
			logger = Logger.getLogger(FileLogger.class.getName());
			logger.addHandler(fileHandler);
			logger.setLevel(Level.ALL);
			// Records go only to these files and not to the handlers of the root logger.
			logger.setUseParentHandlers(false);
		} catch (IOException e) {
		}
	}

	public static void log(String msg, String tag) {
	}
}
