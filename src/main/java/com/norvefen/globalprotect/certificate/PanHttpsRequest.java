/*
 * Performs one HTTPS request per call and reduces the outcome to a short CRLF-separated text
 * summary. executeRequest builds the URL and gets a connection from openConnection, which may
 * first wait for tunnel DNS on PAC fetches and then picks a direct, proxied or proxy-authenticated
 * path. It then applies headers and timeouts, installs a client-certificate key manager, sends any
 * payload, and either reads the body or, in speed-test mode, only times and counts it. Results
 * land in instance fields that buildResultSummary turns into the returned text. The cancel flag is
 * polled by the upload, read and speed-test loops, so it can cut a transfer short while the
 * partial result is still reported.
 */
package com.norvefen.globalprotect.certificate;

import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class PanHttpsRequest {
    private static final String LOG_TAG = "PL";
    private static final int    BUFFER_SIZE = 4096;
    
    // below return code is from callee's view:
    private static final int STATUS_WRONG_URL           = 50;
    /**
     * Codes 50 to 57 replace an HTTP code in status when executeRequest catches a failure, so they
     * appear on the summary's status line; real HTTP codes start at 100, so the two never overlap.
     */
    private static final int STATUS_SSL_PROTOCOL_ERROR  = 51;
    
    private static final int STATUS_RESERVED_52         = 52;

    private static final int STATUS_CONNECT_ERROR       = 53;
    
    private static final int STATUS_RESERVED_54         = 54;
    
    private static final int STATUS_CERT_ERROR          = 55;
    
    private static final int STATUS_RESERVED_56         = 56;

    private static final int STATUS_PROXY_AUTH_ERROR    = 57;
    
    /**
     * Set only by cancel and never cleared, so once set, every later transfer loop on this
     * instance stops at its next check.
     */
    private boolean         cancelled = false;
    private int             requestId;
    private PanX509KeyManager   keyManager = null;
    /**
     * Holds the HTTP response code after a completed exchange, or a STATUS_ code from a failure
     * handler; it stays 0 when a failure path assigns nothing.
     */
    private int             status = 0;
    /**
     * Holds the content-length header value (0 if absent) until a body is read, then the number of
     * bytes actually received.
     */
    private int             contentLength = 0;
    private String          contentType;
    private String          content;
    // following is used for speed test
    private boolean         speedTest = false;
    /**
     * firstByteTime runs from just before connect to the first body byte, and downloadTime from
     * that byte to the end, both in milliseconds; downloadSize counts only bytes after the first.
     */
    private long            firstByteTime = 0;
    private long            downloadTime = 0;
    private int             downloadSize = 0;
    private long            startTime = 0;
    
    private boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * Closes output first, then input, then disconnects; each close failure is printed without
     * stopping the rest, and null arguments are skipped, so it works after a failure at any stage.
     */
    private void closeQuietly(HttpsURLConnection conn, InputStream is,
            OutputStream os) {
        if (os != null)
            try {
                os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        if (is != null)
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        if (conn != null)
            conn.disconnect();
    }

    /* Select regular HttpsUrlConnection or through proxy */
    private HttpsURLConnection openConnection(URL endPoint, ConnectionConfig conf) throws IOException {
        // PAC file fetches bypass the proxy only when proxy-pac-requires-tunnel is enabled
        boolean shouldBypassProxy = "yes".equals(G.confAgent.getBooleanParameter("proxy-pac-requires-tunnel"))
                && isPacRelatedUrl(endPoint);

        // Check if PAC download requires VPN DNS when tunnel is enabled
        if (shouldBypassProxy) {
            // Check if the PAC server hostname resolves to a private IP (indicating VPN DNS is active)
            // If it keeps resolving to a public IP, the PAC download is aborted
            // Retry up to 6 times with increasing delay
            String pacServerHost = endPoint.getHost();

            // Only check DNS for hostnames, not IP addresses
            if (!pacServerHost.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) {
                // Only dotted-quad literals skip this check and are used as given. A host that
                // resolves to an IPv6 address yields text without dots, which isPrivateIp rejects,
                // so that host counts as public on every attempt.
                Log.LOG_INFO("PL", String.format(
                        "PAC download - proxy-pac-requires-tunnel enabled, checking VPN DNS for %s",
                        pacServerHost));

                final int MAX_RETRIES = 5;  // 5 retries after initial attempt = 6 total attempts
                // The waits before attempts 2 to 6 add up to 1+2+3+4+5 = 15 seconds, so a host
                // that keeps resolving to a public address delays the call by at least that long
                // before it fails.
                for (int retry = 0; retry <= MAX_RETRIES; retry++) {
                    try {
                        // Wait 1 second before retry (increases by retry count: 1s, 2s, 3s, 4s, 5s)
                        if (retry > 0) {
                            long waitTime = 1000 * retry;
                            Log.LOG_INFO("PL", String.format(
                                    "PAC download - waiting %dms for VPN DNS (attempt %d/%d)",
                                    waitTime, retry + 1, MAX_RETRIES + 1));
                            Thread.sleep(waitTime);
                        }

                        // getByName returns a single address, and only that one is classified.
                        InetAddress resolved = InetAddress.getByName(pacServerHost);
                        String resolvedIp = resolved.getHostAddress();
                        boolean isPrivateIp = isPrivateIp(resolvedIp);

                        Log.LOG_INFO("PL", String.format(
                                "PAC download - resolved %s -> %s (private=%b, attempt %d/%d)",
                                pacServerHost, resolvedIp, isPrivateIp, retry + 1, MAX_RETRIES + 1));

                        if (isPrivateIp) {
                            // Got private IP, VPN DNS is working
                            Log.LOG_INFO("PL", "PAC download - VPN DNS working, got private IP");
                            break;
                        } else {
                            // Got public IP
                            if (retry >= MAX_RETRIES) {
                                // Last retry failed - abort PAC download
                                Log.LOG_ERROR("PL", "PAC download - max retries reached, still getting public IP - VPN DNS not working, ABORTING download");
                                // This IOException is caught by the generic handler below, which
                                // logs it as a resolution failure and, since this is the last
                                // attempt, rethrows it wrapped in its own IOException; callers see
                                // that outer message.
                                throw new IOException("VPN DNS not active - PAC server resolves to public IP after max retries");
                            }
                            // Not last retry, wait and try again
                            Log.LOG_INFO("PL", "PAC download - public IP detected, VPN DNS may not be active yet, retrying...");
                        }
                    } catch (InterruptedException e) {
                        Log.LOG_ERROR("PL", "PAC download - sleep interrupted: " + e.getMessage());
                        // Sleeping clears the interrupt flag, so it is restored here for the
                        // calling thread before the wrapping IOException reaches executeRequest.
                        Thread.currentThread().interrupt();
                        throw new IOException("PAC download interrupted while waiting for VPN DNS", e);
                    } catch (Exception e) {
                        // DNS resolution failed - retry if not last attempt
                        Log.LOG_ERROR("PL", String.format(
                                "PAC download - DNS resolution failed (attempt %d/%d): %s",
                                retry + 1, MAX_RETRIES + 1, e.getMessage()));
                        if (retry >= MAX_RETRIES) {
                            Log.LOG_ERROR("PL", "PAC download - DNS resolution failed after max retries, ABORTING download");
                            throw new IOException("VPN DNS resolution failed after max retries", e);
                        }
                    }
                }
            }
        }

        // The proxy comes from JVM-wide system properties. Both host and port must be non-empty;
        // otherwise every request, PAC or not, goes direct.
        String strProxyHost = System.getProperty("https.proxyHost");
        String strProxyPort = System.getProperty("https.proxyPort");

        if (!StringUtils.isNullOrEmpty(strProxyHost)
                && !StringUtils.isNullOrEmpty(strProxyPort)) {
            if (shouldBypassProxy) {
                Log.LOG_INFO("PL", "PAC file fetch detected - bypassing VPN proxy for: " + endPoint);
                // Reached only after the DNS loop above saw a private address; the PAC fetch then
                // goes direct even when proxy credentials are set.
                return (HttpsURLConnection) endPoint.openConnection(Proxy.NO_PROXY);
            }

            String nonProxyHosts = System.getProperty("https.nonProxyHosts");
            String proxyUserName = G.reg.getProxyUser();
            String proxyUserPwd = G.reg.getProxyPassword();

            // The bypass test is a plain substring match of conf.address against the whole
            // property text, with no pattern or separator parsing.
            if (null != nonProxyHosts
                    && nonProxyHosts.contains(conf.address)) {
                Log.DEBUG("address " + conf.address + " is in proxy bypass list");
                return (HttpsURLConnection) endPoint.openConnection(Proxy.NO_PROXY);
            } else if (!StringUtils.isNullOrEmpty(proxyUserName)
                    && !StringUtils.isNullOrEmpty(proxyUserPwd)) {
                Log.DEBUG("PanHttpsClient: set basic proxy auth");
                
                // No Proxy argument is given, so the platform's default proxy selection applies.
                // Credentials go out preemptively as a Basic header: Base64 of user:password, with
                // NO_WRAP so no line break enters the header value.
                HttpsURLConnection urlConn = (HttpsURLConnection) endPoint.openConnection();
                String proxyHeader = proxyUserName + ":" + proxyUserPwd;
                String proxyCred = "Basic "
                        + new String(Base64.encode(proxyHeader.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");

                urlConn.setRequestProperty("Proxy-Authorization", proxyCred);

                return urlConn;
            } else {
                Log.DEBUG("use proxy " + strProxyHost + ":" + strProxyPort + ", no auth");
                
                // A non-numeric port makes parseInt throw NumberFormatException, which
                // executeRequest's generic handler maps to STATUS_SSL_PROTOCOL_ERROR.
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(strProxyHost,
                                Integer.parseInt(strProxyPort)));

                return (HttpsURLConnection) endPoint.openConnection(proxy);
            }
        } else {
            return (HttpsURLConnection) endPoint.openConnection(Proxy.NO_PROXY);
        }
    }
    
    /* Construct endpoint URL */
    private URL buildUrl(ConnectionConfig conf) throws MalformedURLException {
        URL ret = null;
        
        // A ':' in address means it already carries a port, so the URL is built from the raw
        // text. conf.path is appended in both branches.
        if (443 == conf.port || conf.address.contains(":")) {
            // construct url directly
            ret = new URL("https://" + conf.address + conf.path);
        } else {
            // let Java do the construction work
            ret = new URL("https", conf.address, conf.port, conf.path);
        }
        
        return ret;
    }

    /**
     * Check if an IP address is private (RFC 1918) or CGN (RFC 6598).
     * Returns true for:
     * - 10.0.0.0/8 (Class A private)
     * - 172.16.0.0/12 (Class B private)
     * - 192.168.0.0/16 (Class C private)
     * - 100.64.0.0/10 (Carrier-Grade NAT, RFC 6598)
     */
    private boolean isPrivateIp(String ipAddress) {
        // Parse IP address
        String[] parts = ipAddress.split("\\.");
        if (parts.length != 4) {
            return false;
        }

        // A non-numeric part throws NumberFormatException and counts as public; the last two parts
        // are never parsed.
        try {
            int first = Integer.parseInt(parts[0]);
            int second = Integer.parseInt(parts[1]);

            // 10.0.0.0/8 - Class A private
            if (first == 10) {
                return true;
            }

            // 172.16.0.0/12 - Class B private (172.16.0.0 - 172.31.255.255)
            if (first == 172 && second >= 16 && second <= 31) {
                return true;
            }

            // 192.168.0.0/16 - Class C private
            if (first == 192 && second == 168) {
                return true;
            }

            // 100.64.0.0/10 - Carrier-Grade NAT (CGN) per RFC 6598
            // Range: 100.64.0.0 - 100.127.255.255 (100.64.0.0/10)
            if (first == 100 && second >= 64 && second <= 127) {
                return true;
            }

        } catch (NumberFormatException e) {
            // Invalid IP format
            return false;
        }

        return false;
    }

    /**
     * Check if URL is related to PAC files.
     * This includes:
     * - URLs containing .pac
     * - URLs containing /pac/ in the path
     */
    private boolean isPacRelatedUrl(URL url) {
        // The whole URL is lowercased and searched, so host, path and query all count; a URL
        // ending in a.PAC?x matches.
        String urlString = url.toString();
        String lowerUrl = urlString.toLowerCase();

        // Check for .pac extension
        if (lowerUrl.contains(".pac")) {
            return true;
        }

        // Check for /pac/ in path
        if (lowerUrl.contains("/pac/")) {
            return true;
        }

        return false;
    }

    /**
     * Each line ends in CRLF except the content line, which is appended last and as is. Speed-test
     * mode reports timings instead of type, length and content.
     */
    private String buildResultSummary() {
        StringBuilder retSummary = new StringBuilder();
        
        retSummary.append("status: " + status + "\r\n");
        
        if (speedTest) {
            retSummary.append("first-byte-time: " + firstByteTime + "\r\n");
            retSummary.append("download-time: " + downloadTime + "\r\n");
            retSummary.append("download-size: " + downloadSize + "\r\n");
        } else {
            // The replacement is stored in the field, so later calls also print an empty type.
            if (null == contentType)
                contentType = "";
            
            retSummary.append("content-type: " + contentType + "\r\n");
            retSummary.append("content-length: " + contentLength + "\r\n");
        
            if (!StringUtils.isNullOrEmpty(content))
                retSummary.append("content: " + content);
        }
        
        return retSummary.toString();
    }
    
    private void readBody(InputStream is) throws IOException {
        // The buffer starts at the header length, capped at 4096, and keeps curPosition + buffSize
        // equal to buffer.length. For a header length of 100, one full read leaves buffSize 0, the
        // buffer grows to 4196 and buffSize resets to 4096.
        int     buffSize = contentLength > 0 ? Math.min(contentLength, BUFFER_SIZE) : BUFFER_SIZE;
        byte[]  buffer = new byte[buffSize];
        int     bytesRead = 0;
        int     curPosition = 0;
        
        // Stops on end of stream or cancel. Because the buffer grows whenever buffSize reaches 0,
        // read is never called with a zero length, and the final -1 leaves the counters untouched.
        while (!isCancelled() && -1 != bytesRead) {
            bytesRead = is.read(buffer, curPosition, buffSize);

            if (0 < bytesRead) {
                buffSize -= bytesRead;
                curPosition += bytesRead;
            }

            if (0 == buffSize) {
                byte[] tmpBuffer = new byte[curPosition + BUFFER_SIZE];

                System.arraycopy(buffer, 0, tmpBuffer, 0, curPosition);
                buffer = tmpBuffer;
                buffSize = BUFFER_SIZE;
            }
        }
        
        // Bytes are decoded as UTF-8 whatever charset the response declares, and contentLength
        // becomes the bytes actually read, replacing the header value in the summary.
        content = new String(buffer, 0, curPosition, StandardCharsets.UTF_8);
        contentLength = curPosition;
    }
    
    private void readResponse(InputStream is) throws IOException {
        if (speedTest) {
            measureSpeed(is);
        } else {
            readBody(is);
        }
    }

    private void setupConnection(HttpsURLConnection conn, String httpMethod,
            ConnectionConfig conf) throws IOException {
        final String userAgent = G.app.getUserAgent();
        // Registry values are in seconds, with 5 and 30 as defaults; a value of 5 becomes 5000 ms.
        final int connectTimeout = G.reg.getConnectTimeout(5) * 1000;
        final int readTimeout = G.reg.getReceiveTimeout(30) * 1000;
        
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Connection", "close");
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(httpMethod);
        conn.setInstanceFollowRedirects(true);
        conn.setDoInput(true);

        // doOutput has to be set before connecting; it is set for every non-GET method, though
        // executeRequest writes a body only when the payload is non-empty.
        if (!httpMethod.equals("GET"))
            conn.setDoOutput(true);

        if (!StringUtils.isNullOrEmpty(conf.contentType))
            conn.setRequestProperty("Content-Type", conf.contentType);
    }
    
    /**
     * Failures to create or initialise the context are only printed; the connection then keeps its
     * default socket factory and offers no client certificate.
     */
    private void initSsl(HttpsURLConnection conn, ConnectionConfig conf)
    {
        Log.DEBUG("PanHttpsClient: init SSLContext");

        try {
            if (!StringUtils.isNullOrEmpty(conf.certFile) &&
                StringUtils.isNullOrEmpty(conf.certMd5)) {
                // Computes the MD5 from the certificate file when only the path is given and
                // writes it back into conf, so the caller's config carries it afterwards.
                conf.certMd5 = CertificateUtil.computeFileMd5(conf.certFile);
            }

            keyManager = new PanX509KeyManager();
            keyManager.setCertificate(conf, null);

            // Null trust managers and random source select the platform defaults, so only the
            // client side is customised by keyManager.
            SSLContext sslCtx = SSLContext.getInstance("SSL");
            sslCtx.init(new KeyManager[] { keyManager }, null, null);
            conn.setSSLSocketFactory(sslCtx.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first byte is read separately to time it, and it is not added to downloadSize. If the
     * stream is empty, firstByteTime stays 0 and the loop does not run.
     */
    private void measureSpeed(InputStream is) throws IOException {
        byte[]  buffer = new byte[BUFFER_SIZE]; 
        int     data = 0;
        
        Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: speed test: begin download data");
        data = is.read();
        
        if (-1 != data) {
            firstByteTime = System.currentTimeMillis() - startTime;
            Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: speed test: first byte received");
        }
        
        // Restarting the clock here makes downloadTime exclude connect, handshake and first-byte
        // latency.
        startTime = System.currentTimeMillis();
        downloadSize = 0;
        
        while (!isCancelled() && -1 != data) {
            data = is.read(buffer, 0, BUFFER_SIZE);
            
            if (0 < data)
                downloadSize += data;
        }

        contentLength = downloadSize;
        downloadTime = System.currentTimeMillis() - startTime;
        Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: speed test: receive completed.");
    }

    /**
     * Requesting header fields makes the connection complete the request and read the response
     * headers, so this must come after the payload is written. Repeated header values are joined
     * with no separator.
     */
    private void dumpHeaders(HttpsURLConnection conn)
    {
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields()
                .entrySet()) {
            String val = "";
            
            if (header.getValue().size() > 0) {
                StringBuilder sb = new StringBuilder();
                
                for (String kv : header.getValue())
                    sb.append(kv);
                
                val = sb.toString();
            }
            
            Log.DUMP("keypair key = " + header.getKey() + ", val = " + val);
        }
    }
    
    /**
     * Streams the file at payload's path in 4096-byte chunks. On success it returns; any open or
     * read failure is logged and ends in the generic IOException below.
     */
    private void uploadFile(OutputStream os, String filePath) throws IOException {
        byte[]  buffer = new byte[BUFFER_SIZE]; 
        FileInputStream is = null;
        
        try {
            File file = new File(filePath);
            is = new FileInputStream(file);
        
            int data = 0;
        
            // Cancel ends the loop and then falls through to flush and return normally, so a
            // truncated upload is not reported as a failure.
            while (!isCancelled() && -1 != data) {
                data = is.read(buffer, 0, BUFFER_SIZE);
        
                if (0 < data)
                    os.write(buffer, 0, data);
            }

            os.flush();
            is.close();
            return;
        } catch (FileNotFoundException e) {
            Log.ERROR("PanHttpsLite: file not found, path = " + filePath);
        } catch (IOException e) {
            Log.ERROR("PanHttpsLite: failed to send file");
        } finally {
            if (null != is)
                is.close();
        }

        // Only this generic message reaches executeRequest, whose IOException branch matches none
        // of its texts, so status keeps its previous value.
        throw new IOException("Failed to upload file.");
    }
    
    /**
     * requestId is only stored and returned by getRequestId, which lets a caller match a summary
     * to its request.
     */
    public PanHttpsRequest(int requestId) {
        this.requestId = requestId;
    }

    /**
     * httpMethod is passed to setupConnection and compared with "GET".
     */
    public String executeRequest(String httpMethod, String payload,
            ConnectionConfig connectionConfig) {
        // Always returns a summary string; failures are mapped to STATUS_ codes and never thrown.
        speedTest = connectionConfig.speedTestMode;
        Log.LOG_DEBUG(LOG_TAG, String.format("PanHttpsLite: GetHttpsResponse %s https://%s%s",
                httpMethod, connectionConfig.address, connectionConfig.path));

        InputStream is = null;
        OutputStream os = null;
        HttpsURLConnection conn = null;
        
        try {
            Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: init...");
            // Headers, timeouts and the SSL socket factory must all be set before connect; calling
            // these setters after connecting throws IllegalStateException, which is mapped to
            // STATUS_SSL_PROTOCOL_ERROR below.
            conn = openConnection(buildUrl(connectionConfig), connectionConfig);
            setupConnection(conn, httpMethod, connectionConfig);
            initSsl(conn, connectionConfig);

            // Setting the clock before connect makes firstByteTime include the connect, the TLS
            // handshake and the request upload.
            if (speedTest)
                startTime = System.currentTimeMillis();

            Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: connect...");
            conn.connect();
            
            // With fileUpload set, payload is a file path; otherwise its text is sent as bytes in
            // the platform default charset. GET requests and empty payloads send nothing.
            if (!httpMethod.equals("GET") && !StringUtils.isNullOrEmpty(payload)) {
                Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: send request...");
                
                os = conn.getOutputStream();
                
                if (connectionConfig.fileUpload) {
                    uploadFile(os, payload);
                } else {
                    os.write(payload.getBytes());
                    os.flush();
                }
            }
            
            Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: read response...");
            dumpHeaders(conn);

            status = conn.getResponseCode();
            contentLength = 0;

            // A 204 response, for example, leaves contentLength 0 and content unread, and no
            // content-type is recorded.
            if (status < 200                 // NOT informational (100), or
                    || status == 204         // no content (204), or
                    || status == 304         // not modified (304)
               ) {
                // handle as if content-length: 0
            } else {
                contentType = conn.getHeaderField("content-type");
                
                // A body is read only when a content-type header is present; otherwise content
                // stays null and the summary omits it.
                if (!StringUtils.isNullOrEmpty(contentType)) {
                    // assume we've a body, fetch it
                    contentLength = conn.getHeaderFieldInt("content-length", 0);
                    is = conn.getInputStream();
                    readResponse(is);
                }
            }

            Log.LOG_DEBUG(LOG_TAG, "PanHttpsLite: completed");
        } catch (MalformedURLException e) {
            Log.LOG_ERROR(LOG_TAG, "PanHttpsLite: wrong url");
            status = STATUS_WRONG_URL;
        } catch (ConnectException e) {
            Log.LOG_ERROR(LOG_TAG, "PanHttpsLite: ConnectException, " + e.toString());
            status = STATUS_CONNECT_ERROR;
        } catch (SSLProtocolException e) {
            Log.LOG_ERROR(LOG_TAG, "PanHttpsLite: SSLProtocolException, " + e.toString());
            status = STATUS_SSL_PROTOCOL_ERROR;
        } catch (SSLHandshakeException e) {
            Log.LOG_ERROR(LOG_TAG, "PanHttpsLite: SSLHandshakeException, " + e.toString());
            status = STATUS_CERT_ERROR;
        } catch (SocketTimeoutException e) {
            status = STATUS_CONNECT_ERROR;
        } catch (IOException e) {
            String eMessage = e.getMessage();
            String eType = e.toString();

            Log.LOG_ERROR(LOG_TAG, "PanHttpsLite: IOException, eMessage: " + eMessage + "\neType: " + eType);

            // Matches on exception text. The CertPathValidatorException test runs last and
            // overrides any earlier assignment, and an unmatched IOException leaves status
            // unchanged.
            if (eType.contains("java.io.IOException: Failed to authenticate with proxy")) {
                status = STATUS_PROXY_AUTH_ERROR;
            }
            // a wrapped SocketTimeoutException is treated as a connect error
            else if (e.toString().contains("SocketTimeoutException")) {
                Log.LOG_DEBUG(LOG_TAG, "get SocketTimeoutException and bProxyUserNamePasswordSet, We need treat it as proxy user name and password failed");
                status = STATUS_CONNECT_ERROR;
            }

            if (eType.contains("java.security.cert.CertPathValidatorException")) {
                status = STATUS_CERT_ERROR;
            }
        } catch (IllegalStateException ex) {
            Log.LOG_ERROR(LOG_TAG, "PanHttpsLite: IllegalStateException, " + ex.toString());
            status = STATUS_SSL_PROTOCOL_ERROR;
        } catch (Exception e) {
            Log.ERROR("PanHttpsLite: exception " + e.toString());
            e.printStackTrace();
            status = STATUS_SSL_PROTOCOL_ERROR;
        } finally {
            // Cleanup runs on every path, and the summary is built afterwards, so callers always
            // get at least a status line.
            closeQuietly(conn, is, os);
        }
        
        return buildResultSummary();
    }
    
    public int getRequestId() {
        return requestId;
    }

    /**
     * Only sets the flag; a read or write already blocked continues until it returns or times out,
     * and the loop then stops at its next check.
     */
    public void cancel() {
        cancelled = true;
    }
}
