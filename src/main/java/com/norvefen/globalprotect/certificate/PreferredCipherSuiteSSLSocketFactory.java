/*
 * Wraps another SSLSocketFactory so that every socket it creates has one named cipher suite
 * removed from its enabled list. Each createSocket overload lets the delegate build the socket,
 * then replaces the enabled suites with the delegate's defaults minus that suite. The two list
 * getters apply the same filter, so callers see the suites that will actually be offered.
 */
package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PreferredCipherSuiteSSLSocketFactory extends SSLSocketFactory {
    /**
     * Does all socket creation; this class only changes cipher lists afterwards.
     */
    private final SSLSocketFactory delegate;
    // cipherSuites exclude TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
    private static final String excludedCipher = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
    
    public PreferredCipherSuiteSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * The list is copied into an ArrayList because Arrays.asList gives a fixed-size list that
     * cannot remove. remove(Object) drops the first match and leaves the list unchanged when the
     * suite is absent, so 20 defaults that include it give 19.
     */
    private String[] filterDefaultCipherSuites(SSLSocketFactory s) {
        String[] defaultCipherSuites = s.getDefaultCipherSuites();
        Log.DEBUG("defaultCipherSuites=");
        for (int i = 0; i < defaultCipherSuites.length; i++) {
        }
        List<String> myCipherSuites = new ArrayList<String>(Arrays.asList(defaultCipherSuites));
        myCipherSuites.remove(excludedCipher);
        return myCipherSuites.toArray(new String[myCipherSuites.size()]);
    }
    
    /**
     * Applies the same filter to the supported list, the wider set a socket may enable.
     */
    private String[] filterSupportedCipherSuites(SSLSocketFactory s) {
        String[] supportedCipherSuites = s.getSupportedCipherSuites();
        Log.DEBUG("supportedCipherSuites=");
        for (int i = 0; i < supportedCipherSuites.length; i++) {
        }
        List<String> myCipherSuites = new ArrayList<String>(Arrays.asList(supportedCipherSuites));
        myCipherSuites.remove(excludedCipher);
        return myCipherSuites.toArray(new String[myCipherSuites.size()]);
    }
    
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The cast requires the delegate to return an SSLSocket, or a ClassCastException follows;
        // the enabled list becomes the filtered defaults, not whatever the delegate had enabled.
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        String[] myCipherSuites = filterDefaultCipherSuites(delegate);
        ((SSLSocket) socket).setEnabledCipherSuites(myCipherSuites);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
    	return filterDefaultCipherSuites(delegate);
    }

    @Override
    public String[] getSupportedCipherSuites() {
    	return filterSupportedCipherSuites(delegate);
    }

    /**
     * The suites are replaced right after creation, which comes before any handshake, since an
     * SSLSocket only starts one on first I/O or on startHandshake.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        String[] myCipherSuites = filterDefaultCipherSuites(delegate);
        ((SSLSocket) socket).setEnabledCipherSuites(myCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        String[] myCipherSuites = filterDefaultCipherSuites(delegate);
        ((SSLSocket) socket).setEnabledCipherSuites(myCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        String[] myCipherSuites = filterDefaultCipherSuites(delegate);
        ((SSLSocket) socket).setEnabledCipherSuites(myCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        String[] myCipherSuites = filterDefaultCipherSuites(delegate);
        ((SSLSocket) socket).setEnabledCipherSuites(myCipherSuites);
        return socket;
    }
}
