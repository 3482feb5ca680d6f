/*
 * Gives ThreadUtils.start a task that reads the stream to its end, discards the bytes and closes
 * the stream; IO errors are ignored.
 */
package com.xk72.io;

import com.xk72.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamDrainer {

	public static void drain(InputStream in) {
		ThreadUtils.start(() -> {
			try (in) {
				in.transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
			}
		});
	}

}
