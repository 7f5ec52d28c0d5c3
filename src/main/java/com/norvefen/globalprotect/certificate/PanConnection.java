/*
 * Sends one raw HTTP request over HTTPS and returns the response body as a string. fetch splits
 * the raw text into request line, headers and body, and builds an https URL from the given host.
 * send then wraps a new HttpsURLConnection in a PanConnection and calls configure,
 * setMethodAndHeaders and readResponse in that order, because TLS settings, method and headers
 * must all be set before the connection opens. Any exception on that path is logged and turned
 * into an empty string, so callers get "" for both failures and empty replies.
 */
package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class PanConnection {
    /**
     * The one connection this instance drives; send builds a new PanConnection, and so a new
     * connection, for every request.
     */
    HttpsURLConnection _conn;

    public PanConnection(HttpsURLConnection conn) {
        _conn = conn;
    }

    /**
     * Parses the raw HTTP request in "msg" and sends it over HTTPS to the server given in "ip".
     *
     * @param ip   host or IP of the server to connect to
     * @param port not used
     * @param msg  Raw HTTP request content
     * @return String containing the HTTP response, or an empty string on failure
     */
    public static String fetch(String ip, String port, String msg) {
        /* Parse out method, header keys, and body from the given raw HTTP request */
        String[] split_request = msg.split("\r\n\r\n");
        // String.split drops trailing empty strings, so a message made only of separators, such as
        // "\r\n\r\n", gives a zero-length array.
        if (split_request.length == 0) {
            return "";
        } else {
            String body = "";
            if (split_request.length > 1) {
                // Text after the first blank line becomes the body; with no blank line the body
                // stays empty and readResponse connects without writing anything.
                body = split_request[1];
            }

            String[] split_header = split_request[0].split("\r\n");
            if (split_header.length == 0) {
                return "";
            } else {
                // For "GET /a HTTP/1.1" this gives method "GET" and path "/a"; the path is
                // appended straight after the host, so it has to start with "/".
                String[] request_line = split_header[0].split(" ");
                if (request_line.length < 2) {
                    return "";
                } else {
                    String url = "";
                    if (ip.contains(":")) {
                        url = "https://[" + ip + "]" + request_line[1];
                    } else {
                        url = "https://" + ip + request_line[1];
                    }
                    String method = request_line[0];
                    Map<String, String> request_props = new HashMap<String, String>();
                    /* Read the header keys starting from element 1 in the split list */
                    for (int i = 1; i < split_header.length; i++) {
                        // Only lines that split into exactly two parts are kept: "Host: x" gives
                        // key "Host" and value " x", leading space included, while a line with no
                        // colon or with a second colon is skipped.
                        String[] key_and_value = split_header[i].split(":");
                        if(key_and_value.length == 2) {
                            request_props.put(key_and_value[0], key_and_value[1]);
                        }
                    }

                    return send(url, method, request_props, body);
                }
            }
        }
    }

    static String send(String url, String method,
          Map<String, String> request_props, String body) {

        Log.DEBUG("PanConnection url: "+url);
        try {
            URL aURL = new URL(url);
            PanConnection pc = new PanConnection((HttpsURLConnection) aURL.openConnection());
            pc.configure();
            pc.setMethodAndHeaders(method, request_props);
            return pc.readResponse(body);
        } catch (Exception e) {
            Log.DEBUG("PanConnection ERROR: "+e.toString());
            return "";
        }
    }

    void setMethodAndHeaders(String method, Map<String, String> request_props)
          throws ProtocolException {
        /* Set http request method */
        _conn.setRequestMethod(method);
        /* set headers */
        for(String key: request_props.keySet()) {
            _conn.setRequestProperty(key, request_props.get(key));
        }
    }

    String readResponse(String body) throws IOException {
        /* write body to request stream */
        if (body != null && !body.isEmpty()) {
            // getOutputStream opens the connection itself, so connect is only called explicitly
            // when there is no body to write.
            _conn.setDoOutput(true);
            _conn.getOutputStream().write(body.getBytes("UTF-8"));
        } else {
            _conn.connect();
        }
        /* fetch and return response */
        int response_code = _conn.getResponseCode();
        Log.DEBUG("PanConnection response_code:"+response_code);
        BufferedReader reader;
        // Codes from 100 to 399 are read from the input stream; any other code, such as 404, is
        // read from the error stream so the server's error text is still returned.
        if (100 <= response_code && response_code <= 399) {
            reader = new BufferedReader(new InputStreamReader(_conn.getInputStream()));
        } else {
            reader = new BufferedReader(new InputStreamReader(_conn.getErrorStream()));
        }
        StringBuilder responseBuilder = new StringBuilder();
        String readLine;
        while ((readLine = reader.readLine()) != null) {
            // Lines are joined without separators, so a reply of "a\nb" comes back as "ab".
            responseBuilder.append(readLine);
        }
        return responseBuilder.toString();
    }

    /**
     * Must run before the connection opens, since the socket factory and timeouts cannot take
     * effect once it is connected.
     */
    void configure() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The server's certificate is judged only by LoggingTrustManager; the null key manager and
        // random source arguments are left to the provider's defaults.
        sslContext.init(null, new TrustManager[]{new LoggingTrustManager()}, null);
        _conn.setSSLSocketFactory(sslContext.getSocketFactory());

        // The registry values are in seconds, with 30 and 5 passed as arguments, and the
        // connection takes milliseconds, so 30 becomes 30000.
        int responseTimeout = G.reg.getReceiveTimeout(30) * 1000;
        int connectTimeout = G.reg.getConnectTimeout(5) * 1000;
        _conn.setConnectTimeout(connectTimeout);
        _conn.setReadTimeout(responseTimeout);
    }
}
