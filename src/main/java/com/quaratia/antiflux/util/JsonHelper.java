/*
 * Reads a JSON asset through Gson into an untyped map and wraps it in JsonValue, whose getters
 * cast entries to the expected type and fall back to a default, or to null, when a key is missing.
 * loadJSON logs file-missing, parse and read errors under the AFlux tag and returns null, so every
 * caller must check the result.
 */
package com.quaratia.antiflux.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quaratia.antiflux.engine.GLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonHelper {
    public static class JsonValue {
        public Map<String, Object> v;

        /**
         * Gson parses numbers in an untyped map as Double; the cast truncates, so 2.9 gives 2 and
         * -2.9 gives -2. A present key holding a non-number throws ClassCastException.
         */
        public int getInt(String name, int d) {
            Double x = (Double) v.get(name);
            return (x != null) ? (int) (double) x : d;
        }

        public float getFloat(String name, float d) {
            Double x = (Double) v.get(name);
            return (x != null) ? (float) (double) x : d;
        }

        public double getDouble(String name, double d) {
            Double x = (Double) v.get(name);
            return (x != null) ? (double) x : d;
        }

        public String getString(String name, String d) {
            String x = (String) v.get(name);
            return (x != null) ? x : d;
        }

        /**
         * Each element must be a JSON object; the wrappers share the parsed maps. A missing key
         * gives null, not an empty array.
         */
        public JsonValue[] getArray(String name) {
            List<Map<String, Object>> x = (List<Map<String, Object>>) v.get(name);
            JsonValue[] xarr;
            if(x == null) {
                xarr = null;
            }else{
                xarr = new JsonValue[x.size()];
                for (int i = 0; i < x.size(); i++) {
                    xarr[i] = new JsonValue();
                    xarr[i].v = x.get(i);
                }
            }
            return xarr;
        }

        public String[] getStringArray(String name) {
            List<String> x = (List<String>) v.get(name);
            String[] xarr;
            if(x == null) {
                xarr = null;
            }else{
                xarr = new String[x.size()];
                for (int i = 0; i < x.size(); i++) {
                    xarr[i] = x.get(i);
                }
            }
            return xarr;
        }

        /**
         * Values are truncated with intValue; a missing key gives null.
         */
        public Map<String,Integer> getMap(String name) {
            Map<String, Double> x = (Map<String, Double>) v.get(name);
            Map<String,Integer> xMap = new HashMap<String, Integer>();
            if(x == null) {
                xMap = null;
            } else {
                for(Map.Entry<String, Double> e : x.entrySet()) {
                    xMap.put(e.getKey(), e.getValue().intValue());
                }
            }
            return xMap;
        }
    }

    /**
     * Lets every read and parse exception reach the caller.
     */
    protected static JsonValue loadJSON_(Context context, final String fileName) throws JsonSyntaxException, IOException {
        Gson gson = new Gson();
        JsonValue root = new JsonValue();
        root.v = gson.fromJson(GLUtil.readFile(context, fileName), Map.class);
        return root;
    }

    /**
     * FileNotFoundException is a subclass of IOException, so it must be caught first or its clause
     * would not compile.
     */
    public static JsonValue loadJSON(Context context, final String fileName) {
        JsonValue v = null;
        try {
            v = loadJSON_(context, fileName);
        } catch (FileNotFoundException e) {
            Log.e("AFlux", "File " + fileName + " not found.");
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            Log.e("AFlux", "File " + fileName + " is an invalid JSON file.");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("AFlux", "File " + fileName + " could not be read.");
            e.printStackTrace();
        }
        return v;
    }
}
