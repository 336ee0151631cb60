/*
 * Downloads a URL into a local file over OkHttp and unpacks gzip-encoded bodies on the way.
 * Initialize must run first to create the singleton. downloadAndSaveToFile then builds a client
 * from a JSON setting and runs a blocking GET. A successful response goes to saveToFile, which
 * streams it through getDecompressedInputStream into the target file. A pooled client is cached on
 * the singleton and reused; without a positive pool size, each call builds a new client.
 */
package com.norderel.ysonetwork.NordeRel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class YNHttpClient {
    private OkHttpClient client;
    /**
     * Stays null until Initialize runs, and every static entry point dereferences it, so calling
     * them earlier throws NullPointerException.
     */
    private static YNHttpClient instance = null;
    
    public static void Initialize() {
        if (instance == null) {
            instance = new YNHttpClient();
        }
    }
    
    /**
     * Keys pco, tco, tre and twr override the pool size and the connect, read and write timeouts
     * in milliseconds; any key that is absent keeps its default.
     */
    private OkHttpClient getOkHttpClient(JSONObject setting) {
        int connectionPool = 0;
        int connectTimeout = 5000;
        int readTimeout = 10000;
        int writeTimeout = 10000;
        
        if(setting != null) {
            if(setting.has("pco")) {
                connectionPool = setting.optInt("pco", 0);
            }
            
            if(setting.has("tco")) {
                connectTimeout = setting.optInt("tco", 5000);
            }
            
            if(setting.has("tre")) {
                readTimeout = setting.optInt("tre", 10000);
            }
            
            if(setting.has("twr")) {
                writeTimeout = setting.optInt("twr", 10000);
            }
        }
        
        YNLog.Info("YNHttpClient connectionPool: " + connectionPool);
        YNLog.Info("YNHttpClient connectTimeout: " + connectTimeout);
        YNLog.Info("YNHttpClient readTimeout: " + readTimeout);
        YNLog.Info("YNHttpClient writeTimeout: " + writeTimeout);
        
        // Once a client is cached, it is returned whatever this call's setting says, so the first
        // pooled setting wins and the values logged above may not describe the client actually
        // used.
        if(instance.client != null) {
            return instance.client;
        }
        
        // For example, pco 5 keeps up to 5 idle connections, each evicted after one idle minute;
        // zero or a negative value skips caching.
        if(connectionPool > 0) {
            instance.client = new OkHttpClient.Builder()
                        .connectionPool(new ConnectionPool(connectionPool, 1, TimeUnit.MINUTES))
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                        .build();
            return instance.client;
        }
        
        return new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                    .build();
    }
    
    public static void downloadAndSaveToFile(JSONObject setting, String url, String savePath) throws IOException {
        OkHttpClient client = instance.getOkHttpClient(setting);

        // Because the header is set explicitly, OkHttp does not decompress transparently, so
        // getDecompressedInputStream has to check Content-Encoding itself.
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "gzip")
                .build();

        long startTime = System.currentTimeMillis();
        // Closing the response on both branches releases its connection.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                saveToFile(response, savePath);
                long endTime = System.currentTimeMillis();
                YNLog.Info("YNHttpClient file downloaded and saved successfully: " + url + " to: " + savePath + ", time = " + (endTime - startTime) + "ms");
            } else {
                long endTime = System.currentTimeMillis();
                YNLog.Error("YNHttpClient file download error: " + url + " to: " + savePath + ", HTTP request failed with response code: " + response.code() + ", time = " + (endTime - startTime) + "ms");
                throw new IOException("HTTP request failed with response code: " + response.code());
            }
        } catch (IOException e) {
            throw new IOException(e);
        }
    }
    
    private static void saveToFile(Response response, String savePath) throws IOException {
        try (InputStream inputStream = getDecompressedInputStream(response); OutputStream outputStream = new FileOutputStream(savePath)) {
            // Copying through a fixed 8192-byte buffer keeps memory bounded for any file size;
            // read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }
    
    private static InputStream getDecompressedInputStream(Response response) throws IOException {
        Headers headers = response.headers();
        ResponseBody responseBody = response.body();
        // equalsIgnoreCase with a null argument returns false, so a response without
        // Content-Encoding takes the raw stream.
        if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
            YNLog.Info("YNHttpClient file is gzip encoded");
            return new GZIPInputStream(responseBody.byteStream());
        }
        YNLog.Info("YNHttpClient file is not gzip encoded");
        return responseBody.byteStream();
    }
}
