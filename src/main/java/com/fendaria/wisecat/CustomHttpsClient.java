/*
 * Builds an Apache HTTP client whose https scheme on port 443 uses the platform SSL socket factory
 * with a custom hostname verifier. The socket overload passes the session to the session overload,
 * which asks the default HttpsURLConnection verifier, and turns a false answer into an
 * SSLException.
 */
package com.fendaria.wisecat;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;

public class CustomHttpsClient extends DefaultHttpClient {

    public CustomHttpsClient() {
        super();
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(new CustomHostnameVerifier());

        // Registering this scheme replaces the client's default https entry in its scheme
        // registry.
        Scheme https = new Scheme("https", sf, 443);
        this.getConnectionManager().getSchemeRegistry().register(https);
    }

    public class CustomHostnameVerifier implements X509HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {

            // Hostname decisions come from the default verifier the platform installs for
            // HttpsURLConnection.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(hostname, session);
        }

        // Called by the socket factory after the handshake; checks the host against the session
        @Override
        public void verify(String host, SSLSocket ssl) throws IOException {
            if (!verify(host, ssl.getSession())) {
                throw new SSLException("Hostname verification failed for " + host);
            }
        }

        @Override
        public void verify(String host, X509Certificate cert) throws SSLException {
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        }
    }

}
