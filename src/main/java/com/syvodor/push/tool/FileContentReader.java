/*
 * Reads a whole app-private file into one string. The constructor opens the file, and a single
 * readContent call drains it and closes it, returning null when the file is missing or reading
 * fails.
 */
package com.syvodor.push.tool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读文件内容
 */
public final class  FileContentReader {
    private BufferedReader bufferedReader = null;
    /**
     * A missing file is swallowed and leaves the reader null, which readContent reports as null
     * rather than as an empty string.
     */
    public FileContentReader(Context context, String filename) {
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
        } catch (FileNotFoundException e) {
        }
    }

    public final String readContent() {
        if (bufferedReader == null) {
            return null;
        }
        String returnContent = "";
        try {
            String nextLine = null;
            while ((nextLine = bufferedReader.readLine()) != null) {
                // Line breaks are dropped, so the lines "a" and "b" come back as "ab".
                returnContent = returnContent + nextLine;
            }
            return returnContent;
        } catch (IOException e) {
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
