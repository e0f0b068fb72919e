/*
 * Gives Commons HttpClient TLS sockets whose trust comes only from the DC keystore. Every
 * createSocket call builds a new SSLContext from the keystore file through getFactory. A
 * certificate added to the store therefore applies from the next connection, at the cost of
 * reading and parsing the file each time.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/** https sockets to the UEM/DC servers that trust the certificates stored in the DC keystore. */
public class DCSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private SSLSocketFactory getFactory() throws IOException {
        // try-with-resources closes the keystore stream once the store is loaded, and also when
        // loading throws.
        try (InputStream in = new FileInputStream(DCCommonUtil.DC_KEYSTORE_PATH)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, DCCommonUtil.DC_KEYSTORE_PASSPHRASE.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are passed (null), so no client certificate is offered. The null
            // random source lets the provider pick its default.
            context.init(null, trust.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("The DC keystore cannot be used: " + e.getMessage(), e);
        }
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        return createSocket(host, port, localAddress, localPort);
    }

    /**
     * Layers TLS over an existing socket, such as one already connected through a proxy. autoClose
     * decides whether closing the TLS socket also closes the one beneath it.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getFactory().createSocket(socket, host, port, autoClose);
    }
}
