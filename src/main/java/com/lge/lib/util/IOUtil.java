/*
 * Stream helpers for closing quietly, copying bytes and reading a whole stream as text. Errors are
 * logged and turned into 0 or null, and neither copy nor toString closes the streams it receives.
 */
package com.lge.lib.util;

import com.lge.lib.logging.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class IOUtil {
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {closeable.close();} catch (Exception e) {}
		}
	}
	
	public static int copy(InputStream input, OutputStream output) {
		int copied = 0;
		
		try {
			final int BUFFER_SIZE = 4096;
			byte buffer[] = new byte[BUFFER_SIZE];

			if (input == null || output == null) {
				throw new Exception("Invalid stream");
			}
			
			copied = 0;
			int count;

			while ((count = input.read(buffer, 0, BUFFER_SIZE)) > 0) {
				output.write( buffer, 0, count );
				// Counts only bytes written; any exception resets the result to 0 even after a
				// partial copy.
				copied = copied + count;
			}

			output.flush();
		}
		catch (Exception e) {
			Logger.logException(e);
			copied = 0;
		}

		return copied;
	}
	
	public static String toString(InputStream input) {
		String read = null;
		
		try {
			BufferedReader reader = null;
			StringBuffer buffer = new StringBuffer();
			
			if (input == null) {
				throw new Exception("Invalid stream");
			}
			
			reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			
			while ( (line = reader.readLine()) != null) {
				// Line endings are normalized to "\n" and a final newline is always added, so
				// "a\r\nb" gives "a\nb\n".
				buffer.append(line).append("\n");
			}
			
			read = buffer.toString();
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return read;
	}
}
