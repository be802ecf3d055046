/*
 * Writes a string to a file as UTF-8, replacing any existing contents. Failures are printed and
 * swallowed, so callers cannot tell whether the write succeeded.
 */
package com.dianping.util;

import java.io.File;
import java.io.PrintWriter;

public class FileUtils {
	private static final char[] HEX_DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static void write(File file, String body){
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(file, "utf-8");
			writer.print(body);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(writer != null){
				try {
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
