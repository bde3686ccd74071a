/*
 * Reads a whole InputStream as UTF-8 text into a String, 1024 characters at a time, and closes the
 * stream when it finishes.
 */
package com.raltatia.datacollection.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {

    public static String readStreamToString(InputStream in) {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // Any read or decoding error is swallowed, so the method returns the text read before
            // the failure, which can be empty; a null stream also ends here and gives "".
            Logger.logError("StreamUtils", e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logError("StreamUtils", e);
                }
            }
        }

        return writer.toString();
    }
}
