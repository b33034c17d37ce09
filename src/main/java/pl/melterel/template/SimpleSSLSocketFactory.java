/*
 * Builds a TLS SSLContext from the trust managers of the given key store. Both plain and layered
 * socket creation go through that context, while the base class's verifier checks the host name.
 */
package pl.melterel.template;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory whose sockets trust the certificates of the given trust store (the
 * system's when null) and check the host name.
 */
public class SimpleSSLSocketFactory extends SSLSocketFactory {
    /**
     * Created when the field is initialised, before the constructor body runs, which initialises
     * it. An unavailable TLS protocol throws NoSuchAlgorithmException, which the constructor
     * declares.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public SimpleSSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        // There are no key managers and a null random source, so the sockets present no client
        // certificate and use the default secure random.
        sslContext.init(null, tmf.getTrustManagers(), null);
        setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
