package com.norderel.ysonetwork.NordeRel;

import java.io.IOException;

import org.json.JSONObject;

// Plays the caller's part: java YNHttpClientExample SETTINGS_JSON URL SAVE_PATH [URL SAVE_PATH ...]
public class YNHttpClientExample {
    public static void main(String[] args) throws IOException {
        YNHttpClient.Initialize();
        JSONObject setting = new JSONObject(args[0]);
        // Takes URL and path in pairs after the settings; an odd trailing URL is skipped.
        for (int i = 1; i + 1 < args.length; i += 2) {
            YNHttpClient.downloadAndSaveToFile(setting, args[i], args[i + 1]);
        }
    }
}
