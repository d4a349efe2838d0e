/*
 * Serializes an object to bytes with Java object streams and reads it back the same way. Any
 * failure is logged and becomes a null result rather than an exception, so callers must check for
 * null.
 */
package com.lge.lib.util;

import com.lge.lib.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ArrayUtil {

	public static boolean empty(Object[] array) {
		return array == null || array.length == 0;
	}


	/**
	 * Java serialization of the object; null on failure.
	 */
	public static byte[] toByteArray(Object object) {
		byte[] bytes = null;
		ObjectOutputStream output = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			output = new ObjectOutputStream(buffer);
			output.writeObject(object);
			// The object stream buffers its output, so it is flushed before the buffer is copied;
			// without the flush the copied bytes could miss their tail.
			output.flush();
			bytes = buffer.toByteArray();
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			// Closing in finally releases the stream even when writeObject throws; bytes is then
			// still null.
			IOUtil.close(output);
		}
		return bytes;
	}


	/**
	 * Reads back what toByteArray wrote; null for null bytes or on failure.
	 */
	public static Object toObject(byte[] bytes) {
		Object object = null;
		ObjectInputStream input = null;
		try {
			if (bytes != null) {
				input = new ObjectInputStream(new ByteArrayInputStream(bytes));
				object = input.readObject();
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			IOUtil.close(input);
		}
		return object;
	}
}
