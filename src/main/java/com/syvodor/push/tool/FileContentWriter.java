/*
 * Writes one string to an app-private file, either replacing its contents or appending to them.
 * Each instance opens the file once, and writeContent closes it after a single write.
 */
package com.syvodor.push.tool;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * 写文件
 */
public final class FileContentWriter {
    private BufferedWriter bufferedWriter = null;

    public FileContentWriter(Context context, String filename, boolean isAppend) {
        try {
            // MODE_PRIVATE truncates any existing file, while MODE_APPEND keeps it and writes
            // after its end.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, isAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void writeContent(String content) {
        if (bufferedWriter == null) {
            return;
        }
        try {
            bufferedWriter.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing flushes the buffer, so the text reaches the file only here.
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
