/*
 * Downloads the body of one HTTP GET on its own thread and reports progress through Callback.
 * connect stores the callback and starts the thread. run sends the request and, only on status
 * 200, reads the body in 1024-byte chunks into mDataOS, calling back on connect, once per chunk,
 * and at the end with the status code (0 when no response came). disconnect, called from another
 * thread, clears the volatile flags that the read loop polls. Results are read afterwards with
 * getResultData or getResultString, and getStringFromURL runs the whole cycle synchronously.
 */
package com.ralnelia.gkbd.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TSHttpClient extends Thread {

    public interface Callback {
        void onTSHttpConnected(TSHttpClient client);

        void onTSHttpDataReceived(TSHttpClient client, int nDataCount);

        void onTSHttpDisconnected(TSHttpClient client, int nStatusCode);
    }

    String mURL;
    Callback mCallback;
    /**
     * Created only when the read loop begins and set back to null on cancellation, so it stays
     * null for failed, non-200 or cancelled requests.
     */
    ByteArrayOutputStream mDataOS;
    volatile boolean mbRunning = false;
    volatile boolean mbCancelled = false;

    public TSHttpClient(String url) {
        super();

        mURL = url;
    }

    /**
     * Blocks the caller, because join waits for run to end, and sets no callback. It returns null
     * on any failure: with no data getResultData yields null, and the UTF-8 conversion of null
     * then throws, which is caught.
     */
    public static String getStringFromURL(String sURL) {
        try {
            TSHttpClient client = new TSHttpClient(sURL);
            client.start();
            client.join();

            return client.getResultString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Because the client is a Thread, an instance can be started only once, and a second connect
     * throws IllegalThreadStateException.
     */
    public void connect(Callback cb) {
        mCallback = cb;
        start();
    }

    /**
     * Only sets flags, which the worker checks between chunk reads, so a blocked read finishes
     * first and onTSHttpDisconnected still fires afterwards.
     */
    public void disconnect() {
        mbCancelled = true;
        mbRunning = false;
    }

    public byte[] getResultData() {
        try {
            return mDataOS.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }

    public String getResultString() {
        try {
            byte[] data = getResultData();
            String str = new String(data, "UTF-8");
            return str;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void run() {
        // A disconnect that came before the thread ran still cancels the read.
        mbRunning = !mbCancelled;
        int nStatusCode = 0;
        DefaultHttpClient httClient = new DefaultHttpClient();
        HttpGet httpget = null;
        try {
            httpget = new HttpGet(mURL);
        } catch (Exception e) {
        }

        if (httpget != null) {
            InputStream resultIS = null;
            try {
                // An exception here leaves nStatusCode at 0, and the disconnect callback then
                // reports that 0.
                HttpResponse httpResponse = httClient.execute(httpget);
                nStatusCode = httpResponse.getStatusLine().getStatusCode();
                if (nStatusCode == HttpStatus.SC_OK) {
                    resultIS = httpResponse.getEntity().getContent();
                } else {
                    mbRunning = false;
                }
            } catch (Exception e) {
                httpget.abort();
                mbRunning = false;
            }
            if (resultIS == null) {
                mbRunning = false;
            } else {
                if (mCallback != null) {
                    mCallback.onTSHttpConnected(this);
                }
            }
            if (mbRunning) {
                byte bufferData[] = new byte[1024];
                int nRead = 0;
                mDataOS = new ByteArrayOutputStream();
                try {
                    while (mbRunning) {
                        nRead = resultIS.read(bufferData, 0, 1024);
                        if (nRead < 0)
                            break;
                        mDataOS.write(bufferData, 0, nRead);
                        if (mCallback != null) {
                            mCallback.onTSHttpDataReceived(this, nRead);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancelled downloads leave no result data
                if (!mbRunning) {
                    try {
                        mDataOS.close();
                    } catch (Exception e) {
                    }
                    mDataOS = null;
                }
            }
            if (resultIS != null) {
                // When reading stopped early, aborting drops the connection instead of letting
                // close consume the rest of the body.
                if (!mbRunning) {
                    httpget.abort();
                }
                try {
                    resultIS.close();
                } catch (Exception e) {
                }
            }
            if (mCallback != null) {
                mCallback.onTSHttpDisconnected(this, nStatusCode);
            }
        } else {
            if (mCallback != null) {
                mCallback.onTSHttpDisconnected(this, 0);
            }
        }
        // Reached on every path, so the client's connections are released before the thread ends.
        httClient.getConnectionManager().shutdown();
        mbRunning = false;
    }
}
