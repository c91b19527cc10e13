package com.quaratia.antiflux.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.quaratia.antiflux.engine.GLUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The save file in the app's private files, and asset file descriptors for audio.
 */
public class FileIO {

    /**
     * Replaces the file with data.
     */
    public static void writeToFile(String data, String fileName, Context context) {
        try {
            OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os.write(data.getBytes());
            os.close();
        } catch (IOException e) {
            GLUtil.derr("Could not write " + fileName + ": " + e);
        }
    }

    /**
     * One entry per line; an empty list when there is no file.
     */
    public static List<String> readFromFile(String fileName, Context context) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)));
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
            reader.close();
        } catch (FileNotFoundException e) {
            GLUtil.dlog("No file " + fileName);
        } catch (IOException e) {
            GLUtil.derr("Could not read " + fileName + ": " + e);
        }
        return lines;
    }

    /**
     * The asset must be stored uncompressed; null when it cannot be opened.
     */
    public static AssetFileDescriptor openFileDesc(String fileName, Context context) {
        try {
            return context.getAssets().openFd(fileName);
        } catch (IOException e) {
            GLUtil.derr("Could not open " + fileName + ": " + e);
            return null;
        }
    }
}
