/*
 * Posts a PurchaseDateInfo as form fields to a purchase-log endpoint with AsyncHttpClient, adding
 * a header that carries the app's package name. The mbUseHTTPS field picks the scheme. For HTTPS,
 * MyAsyncHttpClient installs MySSLSocketFactory over a TLS SSLContext with the default trust
 * managers and browser-compatible host name checks. The server's reply is only printed on failure
 * and never reaches the caller.
 */
package com.ralnelia.gkbd.purchase;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PurchaseDateSaveAPI {
    private static final String SERVER_HOST_URL = "ad.appvendor.example/save_translate/save_purchase_log.php";
    private static final String HTTP_HEADER_EXTRA = "x-tss-packagename";

    private Context mContext;

    private boolean mbUseHTTPS = false;

    public PurchaseDateSaveAPI(Context ctx) {
        mContext = ctx;
    }

    public boolean callAPI(PurchaseDateInfo info) {
        // A missing field returns true without sending anything, the same result as a queued
        // request.
        if (info.getPackageName() == null)
            return true;
        if (info.getStore() == null)
            return true;
        if (info.getSL() == null)
            return true;
        if (info.getTL() == null)
            return true;

        RequestParams params = new RequestParams();
        params.put("pkg",  info.getPackageName());
        params.put("store",    info.getStore());
        params.put("ver",  info.getSL());
        params.put("ist_data", info.getTL());

        return callAPI(params);
    }


    protected boolean callAPI(RequestParams params) {
        try {
            StringBuffer sb = new StringBuffer();
            AsyncHttpClient client = null;

            if (mbUseHTTPS) {
                client = new MyAsyncHttpClient();
                sb.append("https://");
            } else {
                client = new AsyncHttpClient();
                sb.append("http://");
            }

            sb.append(SERVER_HOST_URL);

            client.addHeader(HTTP_HEADER_EXTRA, mContext.getPackageName());

            client.post(sb.toString(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    e.printStackTrace();
                }
            });

            // True only means post returned without throwing; the server's answer arrives later in
            // the handler.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Field initialisers run before either constructor body; the second constructor replaces
         * this context with the one passed in.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // verify server certificates against the given trust store (system default when null)
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            // No key managers are given, so no client certificate is sent; server trust comes from
            // the factory above.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }


        public MySSLSocketFactory(SSLContext context)
                throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
            super((KeyStore)null);
            SSLContext context1 = SSLContext.getInstance("TLS");
            this.sslContext = context;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps the already connected socket in TLS for host and port using sslContext, not
            // the superclass's context.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

    }

    static class MyAsyncHttpClient extends AsyncHttpClient {
        private SSLContext sslContext;
        private SSLSocketFactory sslSocketFactory;
        public MyAsyncHttpClient() {
            // Any setup failure is swallowed, leaving the client with its default socket factory.
            try {
                sslContext = SSLContext.getInstance("TLS");
                // default trust managers: server certificates are verified
                sslContext.init(null, null, null);
                sslSocketFactory = new MySSLSocketFactory(sslContext);
                // The browser-compatible verifier lets a wildcard certificate name match
                // subdomains at any depth.
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                setSSLSocketFactory(sslSocketFactory);
            } catch (Exception e) {
            }
        }
    }

}
