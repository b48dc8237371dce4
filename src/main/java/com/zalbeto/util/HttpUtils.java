/*
 * Runs one HTTP GET on a new background thread, buffers the whole body in memory, optionally
 * writes it to a local file, and reports through HttpCallback on that same thread. If every step
 * succeeds, the calls are onStart, one onProgress per chunk, then onSuccess; if any step throws,
 * onError is called instead. A null url starts nothing and reports nothing.
 */
package com.zalbeto.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public interface HttpCallback{
        void onStart();
        void onProgress(long current, long total);
        void onSuccess(byte[] data);
        void onError(int code, String msg);
    }

    public static void download(final String url, final String localPath, final HttpCallback cb){
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(30*1000);
                        conn.setReadTimeout(30*1000);
                        conn.setRequestMethod("GET");

                        if(cb!=null){
                            cb.onStart();
                        }

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            int len = 0;
                            // getContentLength gives -1 when the server sends no length, and that
                            // -1 is passed on as total.
                            int all = conn.getContentLength();
                            int readLen = 0;
                            byte[] buff = new byte[1024];
                            // The loop ends when read returns -1 at end of stream, and readLen is
                            // a running sum. For example, chunks of 1024 and 300 bytes report 1024
                            // and then 1324.
                            while((len=in.read(buff))>0){
                                readLen += len;
                                outputStream.write(buff, 0, len);
                                if(cb!=null){
                                    cb.onProgress(readLen, all);
                                }
                            }
                        } finally {
                            conn.disconnect();
                        }

                        // A null localPath skips the file. When a path is given, the file is fully
                        // written and closed before onSuccess runs.
                        if(localPath!=null){
                            try (FileOutputStream fos = new FileOutputStream(localPath)) {
                                fos.write(outputStream.toByteArray());
                            }
                        }
                        if (cb != null) {
                            cb.onSuccess(outputStream.toByteArray());
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        if (cb != null) {
                            // The code is always 0, so only the message tells failures apart.
                            cb.onError(0, e.getMessage());
                        }
                    }
                }
            }).start();
        }
    }
}
