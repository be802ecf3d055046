/*
 * Gzips a file into a target path and reports success, and reads the app's version name as an
 * integer by dropping the dots from its first numeric run. Both methods print and swallow any
 * exception, returning false or zero.
 */
package com.dianping.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class FileCompressor {

    /**
     * 压缩文件
     */
    public static boolean compressFile(String filePath,String targetFilePath){
        boolean result = false;

        FileInputStream fis = null;
        GZIPOutputStream gos = null;
        try {
            fis = new FileInputStream(filePath);
            if (fis != null) {
                gos = new GZIPOutputStream(new FileOutputStream(targetFilePath));
                byte[] buffer = new byte[1024];
                int len = -1;
                // Copies in 1 KB chunks until read returns -1 at end of file.
                while ( (len=fis.read(buffer) ) > 0 ){
                    gos.write(buffer,0,len);
                }
                fis.close();
                // finish writes the gzip trailer; result turns true only after everything is
                // written and closed.
                gos.finish();
                gos.close();
                result = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Closes the streams left open when copying failed partway; on success they are closed
            // a second time, which has no effect.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
        }


        return result;
    }

    /**
     * app版本号
     */
    public static int getVersionCode(Context context){
        int result = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Pattern pattern = Pattern.compile("(\\d+\\.?)+");
            Matcher matcher = pattern.matcher(info.versionName);
            if (matcher.find()){
                // Example: "8.12.1-beta" matches "8.12.1" and gives 8121; no match, a null name or
                // a run too large for an int yields 0.
                result = Integer.parseInt(matcher.group().replace(".", ""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
