/*
 * File-system helpers that turn path strings into names, extensions, MIME types, sizes and free
 * space, plus read, write and delete operations. Most methods return null, false or 0 on null
 * input and log exceptions rather than throw them. Text is read and written through the Reader and
 * Writer overloads, which the path and stream overloads wrap. indexKeyFor reduces a title to a
 * one-character section key.
 */
package com.lge.lib.util;

import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.lge.lib.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;

public class FileUtil {
	final static String special_and_num = "";
	final static char[] ChoSung = new char[]{};
	
	public static boolean delete(String path) {
		boolean deleted = false;
		
		try {
			if (path != null) {
				deleted = new File(path).delete();
			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return deleted;
	}
	
	/**
	 * Deletes depth-first; the first child that cannot be removed stops the walk and leaves the
	 * remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        // File.list returns null on an I/O error, so the directory is reported as not deleted.
	        if (children == null) return false;
	        
	        for (int index = 0; index < children.length; ++index) {
	            boolean success = deleteDir(new File(dir, children[index]));
	            
	            if (!success) {
	                return false;
	            }
	        }
	    }
	
	    // The directory is now empty so delete it
	    return dir != null && dir.delete();
	}
	
	public static boolean exist(String path) {
		boolean exist = false;
		
		try {
			if (path != null) {
				exist = new File(path).exists();
			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return exist;
	}
	
	public static String getAbsPathExceptExtention(String path) {
		// lastIndexOf scans the whole path, so "dir.v2/file" becomes "dir".
		int index = (path != null) ? path.lastIndexOf(".") : -1;
		// Requiring index > 0 means ".bashrc" or a path with no dot returns null, unlike getName.
		return ( (index > 0) ? path.substring(0, index) : null);
	}
	
	public static long getAvailableSpace(String path) {
		long available = 0;
		
		if (path != null) {
			StatFs fs = new StatFs(path);
			fs.restat(path);
			// The cast widens before multiplying so a large volume does not overflow int
			// arithmetic.
			available = fs.getAvailableBlocks() * (long)fs.getBlockSize();
		}
		
		Logger.debug("available=" + available);
		return available;
	}
	
	public static String getExtension(String path) {
		String extension = null;
		int index = (path != null) ? path.lastIndexOf(".") : -1;
		
		if (index > -1) {
			// "Photo.JPG" gives "jpg"; a trailing dot gives an empty extension, and no dot gives
			// null.
			extension = path.substring(index + 1).toLowerCase(Locale.US);
		}
		
		return extension;
	}
	
	public static String getFileName(String path) {
		// With no slash, lastIndexOf returns -1 and the whole path is kept.
		return (path == null) ? null : path.substring(path.lastIndexOf("/") + 1);
	}
	
	public static String getMimeType(String path) {
		String extension = getExtension(path);
		return (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
	}
	
	public static String getName(String path) {
		int index = (path != null) ? path.lastIndexOf(".") : -1;
		// Keeps the path unchanged when there is no dot, and ".bashrc" yields an empty string.
		return ( (index > -1) ? path.substring(0, index) : path);
	}
	
	/**
	 * Null maps to null and "<unknown>" to "#"; other text is normalized and reduced to its first
	 * letter or a mapped key.
	 */
	public static String indexKeyFor(String path) {
        String result = null;
        if (path == null) {
        } else if (path.equals("<unknown>")) {
                result = "#";
        } else {
            path = path.trim().toLowerCase(Locale.US);
            
            // Drops a leading English article, so "The Beatles" ends as "b".
            if (path.startsWith("the ")) {
                    path = path.substring(4);
            }
            if (path.startsWith("")) {
                    path = path.substring(3);
            }
            if (path.startsWith("")) {
                    path = path.substring(2);
            }
            if (path.endsWith(", the") || path.endsWith(",the") || path.endsWith("") || path.endsWith("") || path.endsWith("") || path.endsWith("")) {
                    // Cuts back to the last comma, turning "beatles, the" into "beatles".
                    path = path.substring(0, path.lastIndexOf(','));
            }
            path = path.replaceAll("", "");
            path = path.trim();
            // Strip a leading byte order mark
            if (1 < path.length() && '\ufeff' == path.charAt(0)) {
                    path = path.substring(1);
            }

            result = path;
            char ch = 0;
            // An empty key leaves ch at 0, which matches no range and falls through to "#".
            if (result != null && result.length() >= 1)
                    ch = result.charAt(0);
            // For a precomposed Hangul syllable (U+AC00 to U+D7A3), dividing the offset by 28 and
            // then 21 gives its leading-consonant index, which selects an entry of ChoSung; U+AC00
            // gives index 0.
            if (ch >= 44032 && ch <= 55203) {
                    ch -= 44032;
                    ch /= 28;
                    ch /= 21;
                    result = "" + ChoSung[ch];
            } else if (ch >= 'à' && ch <= 'æ') {
                    result = "";
            } else if (ch == 'ç') {
                    result = "";
            } else if (ch >= 'è' && ch <= 'ë') {
                    result = "";
            } else if (ch >= 'ì' && ch <= 'ï') {
                    result = "";
            } else if (ch == 'ñ') {
                    result = "";
            } else if (ch >= 'ò' && ch <= 'ø') {
                    result = "";
            } else if (ch >= 'ù' && ch <= 'ü') {
                    result = "";
            } else if (ch >= 'ý' && ch <= 'ÿ') {
                    result = "";
            } else if (special_and_num.indexOf(ch) >= 0) {
                    result = "#";
            } else if (result != null && result.length() >= 1) {
                    result = result.substring(0, 1);
            } else {
                    result = "#";
            }
        }

        return result;
	}
	
	public static boolean mkdir(String path) {
		// Creates only the last path element; File.mkdir fails when a parent is missing or the
		// directory exists.
		return (path != null) ? new File(path).mkdir() : false;
	}
	
	public static String read(InputStream input) {
		// InputStreamReader decodes with the platform default charset.
		return (input != null) ? read(new InputStreamReader(input)) : null;
	}
	
	public static String read(Reader input) {
		int count;
		char[] buffer = new char[10240];
		String read = null;
		StringBuffer strBuff = new StringBuffer();
		
		try {
			if (input == null) throw new NullPointerException("Invalid reader");
			BufferedReader reader = new BufferedReader(input);
			
			// Reads in chunks of 10,240 characters until end of stream; an empty stream returns
			// "".
			while ((count = reader.read(buffer, 0, buffer.length)) >= 0) {
				strBuff.append(buffer, 0, count);
			}
			
			reader.close();
			read = strBuff.toString();
		}
		catch (Exception e) {
			Logger.logException(e);
			// The normal path closes the reader; on failure the input is closed here and null is
			// returned.
			try { if (input != null) input.close(); } catch (Exception ignored) {}
		}
		
		return read;
	}
	
	public static String read(String path) {
		String data = null;
		
		if (path != null) {
			try {
				data = read(new FileReader(path));
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
		
		return data;
	}
	
	public static long size(String path) {
		long size = 0;
		
		try {
			if (path != null) {
				// File.length reports 0 for a missing file, the same as an empty one.
				size = new File(path).length();
			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return size;
	}
	
	public static boolean write(OutputStream output, String contents) {
		return write(new OutputStreamWriter(output), contents);
	}
		
	public static boolean write(Writer output, String contents) {
		boolean written = true;
		
		try {
			if (output == null) throw new NullPointerException("Null writer");
			PrintWriter writer = new PrintWriter(output);
			writer.print(contents);
			writer.close();
			// PrintWriter swallows I/O errors, so checkError after close is the only failure
			// signal; close also closes the given writer.
			written = !writer.checkError();
		}
		catch (Exception e) {
			Logger.logException(e);
			written = false;
		}
		
		return written;
	}
	
	public static boolean write(String path, String contents) {
		boolean written = true;
		
		try {
			// FileWriter creates or truncates the file; a path that cannot be opened returns
			// false.
			written = write(new FileWriter(path), contents);
		}
		catch (Exception e) {
			Logger.logException(e);
			written = false;
		}
		
		return written;
	}

}
