/*
 * Gzip-compresses a string into a byte array, returning an empty array for an empty or null body
 * or when compression fails.
 */
package com.dianping.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
	public static byte[] compress(String body, String encode){
		if (!TextUtils.isEmpty(body)) {
			if (TextUtils.isEmpty(encode)){
				encode = "UTF-8";
			}

			ByteArrayOutputStream bis = null;
			GZIPOutputStream gzip = null;
			byte[] bytes;
			try {
				bis = new ByteArrayOutputStream();
				gzip = new GZIPOutputStream(bis);
				gzip.write(body.getBytes(encode));
				gzip.flush();
				gzip.close();
				bis.close();
				// The bytes are read after gzip.close because closing writes the gzip trailer.
				// Closing a ByteArrayOutputStream has no effect, so toByteArray still works.
				bytes = bis.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				bytes = new byte[0];
			}finally{
				try {
					if(bis != null){
						bis.close();
					}
					if(gzip != null){
						gzip.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bytes;
		}

		return new byte[0];
	}

	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");

}
