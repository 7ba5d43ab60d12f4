/*
 * Downloads one image over HTTP on its own thread and decodes it into a Bitmap. getBitmap returns
 * that bitmap, or null if any step failed. run keeps both the connection and its raw stream in
 * fields, so cancel can close the stream and disconnect from another thread. Callers should read
 * the bitmap only after run has finished, because until then it is null.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class ImageDownloader extends Thread {
    private InputStream stream;
    private HttpURLConnection connection;
    private String url;
    private boolean cancelled = false;
    private Bitmap result;

    public ImageDownloader(String url) {
        this.url = url;
    }

    public final Bitmap getBitmap() {
        return result;
    }

    /**
     * Closes the stream first and then disconnects, each only if run has already opened it. Both
     * fields are nulled afterwards, so a repeated call skips them.
     */
    public final void cancel() {
        cancelled = true;

        try {
            sleep(2L);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }

            try {
                sleep(500L);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            stream = null;
        }

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

    }

    public final void run() {
        URL urlObject = null;

        try {
            urlObject = new URL(url);
        } catch (MalformedURLException exception) {
            Log.e("wtf", "ImageDownloader try / catch failed  while getting remote image malformed url  "
                    + url);
            exception.printStackTrace();
        }

        if (urlObject != null) {
            try {
                try {
                    connection = (HttpURLConnection) urlObject.openConnection();
                    // Connecting gives up after 4 s and each read after 15 s of silence, so an
                    // unresponsive server ends run with an IOException instead of hanging.
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(15000);
                    connection.setDefaultUseCaches(false);
                    connection.setDoInput(true);
                    connection.connect();
                    stream = connection.getInputStream();
                    BufferedInputStream bufferStream =
                            new BufferedInputStream(stream, 16384);
                    FullySkippingInputStream inputStream =
                            new FullySkippingInputStream(bufferStream);
                    // Decoding reads through a 16 KB buffer wrapped in a FullySkippingInputStream.
                    // A decode that fails leaves result null.
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

    }
}
