/*
 * Bridges a native VPN library and Android services. Java calls into native code through
 * SendMessageJNI and CheckFips. Native code calls back into the public methods here to start the
 * VPN interface, protect sockets, read and write settings, query network state and make HTTPS
 * requests. init must run first: it sends the log directory, then an init parameter string, and
 * only then does isReady report true. GetSetKeyValue is the main callback dispatcher, and most
 * callbacks hand their result back as a string, with failures returned as text instead of thrown.
 */
package com.norvefen.globalprotect;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import com.norvefen.globalprotect.bean.HipReportRequest;
import com.norvefen.globalprotect.background.GPRegistry;
import com.norvefen.globalprotect.background.NetworkStateCallback;
import com.norvefen.globalprotect.background.PanVPNService;
import com.norvefen.globalprotect.certificate.PanConnection;
import com.norvefen.globalprotect.certificate.PanHttpsClient;
import com.norvefen.globalprotect.certificate.PanHttpsLite;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.NetworkUtils;
import com.norvefen.globalprotect.util.SystemStatus;
import com.norvefen.globalprotect.util.VpnServiceController;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class PanJni {

    /**
     * Action codes 100 to 113, handled by the if-chain in GetSetKeyValue. They never overlap the
     * key-value codes 0 to 7 used by its second switch, so a given cmd is acted on by at most one
     * of the two stages.
     */
    private static final int ANDROID_ACTION_TRUN_VNIC_ON = 100;
    private static final int ANDROID_ACTION_START_VNIC = 101;
    private static final int ANDROID_ACTION_SET_VNIC_CONFIG = 102;
    private static final int ANDROID_ACTION_UNSET_VNIC_CONFIG = 103;
    private static final int ANDROID_ACTION_PROTECT_FD = 104;
    private static final int ANDROID_ACTION_MESSAGE = 105;
    private static final int ANDROID_ACTION_GET_IPV4ADDRESSES_AND_MASKS = 106;
    private static final int ANDROID_ACTION_GET_HIP = 107;
    private static final int ANDROID_ACTION_GETADDRINFO = 108;
    private static final int ANDROID_ACTION_GET_DEVICE_ID = 109;
    private static final int ANDROID_ACTION_GET_IPV6ADDRESSES_AND_MASKS = 110;
    private static final int ANDROID_ACTION_GET_DEVICE_SN = 111;
    private static final int ANDROID_ACTION_GET_ENDPOINT_STATE = 112;
    private static final int ANDROID_ACTION_GET_NETWORK_TYPE = 113;

    /**
     * Message types passed as the first argument of SendMessageJNI or CheckFips. init sends
     * JNI_SETDIR before JNI_INIT.
     */
    public static final int JNI_INIT = 0;
    public static final int JNI_HANDLE_MSG = 1;
    public static final int JNI_UNINIT = 2;
    public static final int JNI_SETDIR = 3;
    public static final int JNI_GPA_XML_MSG = 4;
    public static final int JNI_GETUID = 5;
    public static final int JNI_GETFIPSCHECKRESULT = 6;
    public static final int JNI_GETFIPSCHECKRESULTROOT = 7;
    public static final int JNI_GETFIPSCHECKRESULTCLIENT = 8;
    public static final int JNI_GETFIPSCHECKRESULTCLIENTROOT = 9;
    // CERTIFICATE TYPE
    public static final int CERT_SERVER = 1;
    public static final int CERT_SERVERROOT = 2;
    public static final int CERT_CLIENT = 3;
    public static final int CERT_CLIENTROOT = 4;
    /**
     * Key-value command codes for the second switch in GetSetKeyValue. GET_BIN and SET_BIN take no
     * action, so they return "success".
     */
    private final int ANDROID_KEYVALUE_GET_BOOL = 0;
    private final int ANDROID_KEYVALUE_SET_BOOL = 1;
    private final int ANDROID_KEYVALUE_GET_INT = 2;
    private final int ANDROID_KEYVALUE_SET_INT = 3;
    private final int ANDROID_KEYVALUE_GET_STR = 4;
    private final int ANDROID_KEYVALUE_SET_STR = 5;
    private final int ANDROID_KEYVALUE_GET_BIN = 6;
    private final int ANDROID_KEYVALUE_SET_BIN = 7;

    private PanVPNService gpService;
    /**
     * Becomes true only at the end of init, after both native messages have returned, so an
     * exception inside init leaves it false.
     */
    private boolean isJNIReady = false;

    private native String SendMessageJNI(int type, String content);

    private native String CheckFips(int type, String content, boolean flag, boolean cache);

    /**
     * Splits the build fingerprint on "/" and returns the first segment that matches R, at least
     * two digits, a dash, at least two digits and two dot-separated numbers. For example, a
     * segment "R120-15662.76.0" matches. A null fingerprint or no matching segment yields the
     * fixed fallback text.
     */
    public static String getChromeOSVersion() {

        String fingerPrint = Build.FINGERPRINT;
        Log.LOG_DEBUG("PanJni", "Build fingerprint=" + fingerPrint);
        String chromeOSVersion = "version unkown";

        if (fingerPrint != null) {
            String[] fingerArr = fingerPrint.split("/");
            String regExp = "R[0-9]{2,}\\-[0-9]{2,}\\.[0-9]{1,}\\.[0-9]{1,}";
            for (int i = 0; i < fingerArr.length; i++) {
                if(fingerArr[i].matches(regExp)) {
                    chromeOSVersion = fingerArr[i];
                    break;
                }
            }
        }

        Log.LOG_DEBUG("PanJni", "OS verions=" + chromeOSVersion);
        return chromeOSVersion;
    }

    /**
     * Two native messages are sent in order: the log directory with its dump level, then a
     * comma-separated key=value string. An example of that string is "init it
     * now,useSocketMessager=0,isMITMEnabled=1,ComputerName=<model>-<serial>,OSType=Android
     * 14,OSVersion=<app version>". useSocketMessager is fixed false, so that field is always "0".
     */
    public void init(Application app) {
        Log.DEBUG("JNI_INIT");
        SendMessageJNI(JNI_SETDIR, Log.GetFileDir() + " DumpLevel: " + Log.GetDumpLevel());
        boolean useSocketMessager = false;
        String ver = app.getString(R.string.version_s);
        String os = Build.VERSION.RELEASE;
        // On ChromeOS the OS field is "Chrome " plus the fingerprint segment found by
        // getChromeOSVersion. Otherwise it is "Android " plus the release string.
        if(G.app.isChromeOs()) {
            os = getChromeOSVersion();
            os = "Chrome " + os;
        } else {
            os = "Android " + os;
        }
        String initParam = "init it now,useSocketMessager=" + (useSocketMessager ? "1" : "0")
                + ",isMITMEnabled=" + (Log.IsMITMEnabled() ? "1" : "0")
                + ",ComputerName=" + Build.MODEL + "-" + GPRegistry.getDeviceSerialNumber()
                + ",OSType=" + os
                + ",OSVersion=" + ver;
        SendMessageJNI(JNI_INIT, initParam);
        isJNIReady = true;
    }

    /**
     * Decodes the Base64 key from G.app.getSignatureKey as an X.509 RSA public key, reads the
     * app.sig asset as the signature, and verifies it with SHA256withRSA. Returns "true" or
     * "false" as text, or the exception's toString on any failure such as a malformed key or a
     * missing asset, so callers always get a string.
     */
    public String verifySignature() {
        try {
            byte[] keyBytes = Base64.decode(G.app.getSignatureKey(), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            byte[] signatureBytes = G.app.readAsset("app.sig");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The verified data is exactly these bytes in the platform default charset, trailing
            // newline included. dataFromAsset returns the same text for "messages", so the two
            // literals have to stay identical.
            signature.update("a5f28e0d7fde7038d01fe5ea11add574f9156f6a\ngp/release/6.3.3-h15\n".getBytes());
            return String.valueOf(signature.verify(signatureBytes));
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Maps each certificate type constant to its FIPS check message type. Any unknown certType
     * falls back to the server check. addXmlData and bGetData are forwarded unchanged as the
     * native flag and cache arguments.
     */
    public String checkFips(String fingerprint, int certType, boolean addXmlData, boolean bGetData) {
        String result = null;
        switch (certType) {
            case CERT_SERVER:
                result = CheckFips(JNI_GETFIPSCHECKRESULT, fingerprint, addXmlData, bGetData);
                break;
            case CERT_SERVERROOT:
                result = CheckFips(JNI_GETFIPSCHECKRESULTROOT, fingerprint, addXmlData, bGetData);
                break;
            case CERT_CLIENT:
                result = CheckFips(JNI_GETFIPSCHECKRESULTCLIENT, fingerprint, addXmlData, bGetData);
                break;
            case CERT_CLIENTROOT:
                result = CheckFips(JNI_GETFIPSCHECKRESULTCLIENTROOT, fingerprint, addXmlData, bGetData);
                break;
            default:
                result = CheckFips(JNI_GETFIPSCHECKRESULT, fingerprint, addXmlData, bGetData);
                break;
        }
        Log.DEBUG("checkFips: type " + certType + " checkresult = " + result);
        return result;
    }

    /**
     * Returns 1 when GetNetworkType yields a non-empty type name and 0 when it yields "", which
     * covers no connectivity manager, no active network or no capabilities.
     */
    public int IsNetworkOn() {
        String networkType = GetNetworkType();
        Log.DEBUG("NetworkInfo:" + networkType);
        return networkType.isEmpty() ? 0 : 1;
    }

    public int StopVirtualInterface() {
        // Returns whatever int the controller reports for closing the interface, without
        // interpreting it.
        return G.vpnControl.closeVirtualInterface();
    }

    /**
     * Two reserved names are answered without touching assets: "verify" runs the signature check
     * and "messages" returns the signed text. Any other name reads the whole asset and decodes it
     * with the default charset. A null name throws NullPointerException at the first equals.
     */
    public String dataFromAsset(String assetFileName) {
        if (assetFileName.equals("verify")) {
            return verifySignature();
        }
        if (assetFileName.equals("messages")) {
            return "a5f28e0d7fde7038d01fe5ea11add574f9156f6a\ngp/release/6.3.3-h15\n";
        }
        return new String(G.app.readAsset(assetFileName));
    }

    /**
     * Passes XML content to the native side as JNI_GPA_XML_MSG and returns the native reply
     * unchanged. The log call writes blank lines ahead of each message.
     */
    public String sendGpaXmlMsg(String content) {
        Log.DEBUG("\n\n\n");
        return SendMessageJNI(JNI_GPA_XML_MSG, content);
    }

    public String getUserId() {
        String uid = SendMessageJNI(JNI_GETUID, "none");
        Log.DEBUG("userid = " + uid);
        return uid;
    }

    public String GetAPIResponseData(String metaData, String dataType, String httpResStr) {
        return PanConnection.fetch(metaData, dataType, httpResStr);
    }

    /**
     * Routing is a case-sensitive prefix test. Only an option that begins with "PanHttpsLite=yes"
     * goes to PanHttpsLite; anything else, including "PanHttpsLite=no", goes to PanHttpsClient. A
     * null option throws NullPointerException.
     */
    public String GetHttpsResponse(String metaData, String dataType, String httpResStr, String extra, String option) {
        //to instruct the client to use PanHttpsLite library in option string
        if (option.startsWith("PanHttpsLite=yes")) {
            return PanHttpsLite.request(metaData, dataType, httpResStr, extra, option);
        } else {
            return PanHttpsClient.doRequest(metaData, dataType, httpResStr, extra, option);
        }
    }

    /**
     * Runs in two stages: the if-chain handles action codes 100 to 113, then the switch handles
     * key-value codes 0 to 7. The result starts as "success" and actions that produce no value
     * keep it. A null result becomes "NULL". Any exception is caught, returned as "failed with
     * exception: ..." and logged together with the arguments; no other path logs them here.
     */
    public String GetSetKeyValue(final int cmd, String key, String value, int def) {

        String resultString;
        gpService = new PanVPNService();

        try {
            resultString = "success";
            // Only asks the controller to create the service and returns at once, without waiting
            // for it or asking for permission.
            if (cmd == ANDROID_ACTION_TRUN_VNIC_ON ) {
                Log.DEBUG("=JNI= ANDROID_ACTION_TRUN_VNIC_ON, enter");
                VpnServiceController.getInstance().createVpnService();
                resultString = "success";
                Log.DEBUG("=JNI= ANDROID_ACTION_TRUN_VNIC_ON, leave");
            }
            else if (cmd == ANDROID_ACTION_START_VNIC) {
                Log.DEBUG("=JNI= ANDROID_ACTION_START_VNIC, enter");

                VpnServiceController.getInstance().createVpnService();
                resultString = "success";

                // wait for the VPN service to come up
                PanVPNService service = PanVPNService.getService();
                while (service == null) {
                    try {
                        Thread.sleep(200);
                        service = PanVPNService.getService();
                    } catch (InterruptedException e) {
                        Log.ERROR(e.getMessage());
                        break;
                    }
                }
                if (service != null) {
                    // Only VPN_PERMISSION_USER_GRANTED keeps "success". Every other outcome
                    // replaces it with its own "failed..." text for the native side.
                    PanVPNService.VpnPermission reply = service.requestVpnPermission();
                    switch (reply) {
                        case VPN_PERMISSION_USER_GRANTED:
                            break;
                        case VPN_PERMISSION_USER_DENIED:
                            resultString = "failed: VPN Permission Denied";
                            break;
                        case VPN_PERMISSION_TIMEOUT:
                            resultString = "failed: VPN Permission Timeout";
                            break;
                        case VPN_PERMISSION_USER_NOTIFY:
                            resultString = "failed: Notify User to Reconnect";
                            break;
                        default:
                            resultString = "failed";
                            break;
                    }
                }
                Log.DEBUG("=JNI= ANDROID_ACTION_START_VNIC, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_SET_VNIC_CONFIG) {
                Log.DEBUG("=JNI= ANDROID_ACTION_SET_VNIC_CONFIG, key=" + key);
                // The service is requested before startVpn receives the configuration carried in
                // key. A false return from startVpn turns the result into "failed".
                VpnServiceController.getInstance().createVpnService();
                resultString = "success";
                if (!G.vpnControl.startVpn(key)) {
                    resultString = "failed";
                }
                Log.DEBUG("=JNI= ANDROID_ACTION_SET_VNIC_CONFIG, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_UNSET_VNIC_CONFIG) {
                //ignore just leave it there
            } else if (cmd == ANDROID_ACTION_MESSAGE) {
                // key carries the event text, which is printed to standard output and posted to
                // gpControl. The result stays "success".
                System.out.println(key);
                G.gpControl.postEventFromString(key);
            } else if (cmd == ANDROID_ACTION_GET_IPV4ADDRESSES_AND_MASKS) {
                resultString = NetworkUtils.listInterfaceAddresses(false);
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_IPV4ADDRESSES_AND_MASKS, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_GET_HIP) {
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_HIP, enter");
                HipReportRequest r = new HipReportRequest();
                r.buildReport();
                resultString = r.getXml();
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_HIP, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_PROTECT_FD) {
                // key holds the decimal socket descriptor, parsed only when the controller reports
                // the service running. The descriptor is protected only if a service instance also
                // exists; otherwise the call is just logged and still returns "success". A
                // non-numeric key throws inside the try and yields "failed with exception".
                if (VpnServiceController.getInstance().isServiceRunning()) {
                    int fd = Integer.parseInt(key);
                    if (PanVPNService.getService() != null) {
                        PanVPNService.getService().protectFd(fd);
                        Log.DEBUG("=JNI= ANDROID_ACTION_PROTECT_FD, try to protect fd " + fd);
                    } else {
                        Log.DEBUG("=JNI= ANDROID_ACTION_PROTECT_FD, service is gone");
                    }
                } else {
                    Log.DEBUG("=JNI= ANDROID_ACTION_PROTECT_FD, try to protect a fd while VPNService not ready, fd=" + key);
                }
            } else if (cmd == ANDROID_ACTION_GETADDRINFO) {
                resultString = NetworkUtils.resolveHostName(key);
                Log.DEBUG("=JNI= ANDROID_ACTION_GETADDRINFO, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_GET_DEVICE_ID) {
                resultString = HipReportRequest.getHostId();
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_DEVICE_ID, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_GET_IPV6ADDRESSES_AND_MASKS) {
                resultString = NetworkUtils.listInterfaceAddresses(true);
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_IPV6ADDRESSES_AND_MASKS, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_GET_DEVICE_SN) {
                resultString = GPRegistry.getDeviceSerialNumber();
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_DEVICE_SN, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_GET_ENDPOINT_STATE) {
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_ENDPOINT_STATE");

                // The state report is read from the same SystemStatus instance after runTopCommand
                // has run on it.
                SystemStatus systemStatus = new SystemStatus();

                systemStatus.runTopCommand();

                resultString = systemStatus.getStateReport();
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_ENDPOINT_STATE, ret=" + resultString);
            } else if (cmd == ANDROID_ACTION_GET_NETWORK_TYPE) {
                resultString = GetNetworkType();
                Log.DEBUG("=JNI= ANDROID_ACTION_GET_NETWORK_TYPE, ret=" + resultString);
            }

            // Runs for every cmd after the if-chain. Action codes of 100 and above reach default,
            // so the result they set is kept.
            switch (cmd) {
                case ANDROID_KEYVALUE_GET_BOOL:
                    // Reads from G.confAgent rather than G.reg, and yields "true" only when the
                    // parameter equals exactly "yes". The SET_BOOL case below writes to G.reg,
                    // storing true only for value "true".
                    resultString = !"yes".equals(G.confAgent.getBooleanParameter(key)) ? "false" : "true";
                    break;

                case ANDROID_KEYVALUE_SET_BOOL:
                    G.reg.putBoolean(key, "true".equals(value) ? true : false);
                    break;

                case ANDROID_KEYVALUE_GET_INT:
                    // value is parsed as the default. For example, an absent key with value "5"
                    // returns "5". A non-numeric value throws NumberFormatException and yields
                    // "failed with exception".
                    resultString = Integer.toString(G.reg.getInt(key, Integer.parseInt(value)));
                    break;

                case ANDROID_KEYVALUE_SET_INT:
                    G.reg.putInt(key, Integer.parseInt(value));
                    break;

                case ANDROID_KEYVALUE_GET_STR:
                    // The three timeout keys are stored as ints and returned as text, with
                    // defaults of 30, 60 and 30; value is ignored for them. Other keys use value
                    // as the default.
                    if ("portal-timeout".equals(key)) {
                        resultString = String.valueOf(G.reg.getInt(key, 30));
                    } else if ("connect-timeout".equals(key)) {
                        resultString = String.valueOf(G.reg.getInt(key, 60));
                    } else if ("receive-timeout".equals(key)) {
                        resultString = String.valueOf(G.reg.getInt(key, 30));
                    } else if ("pan-cdl-server-registrar".equals(key)) {
                        resultString = G.reg.getCdlTestServer();
                    } else {
                        // The key is cut at the first occurrence of the prefix. For example,
                        // "abc:PanPortalCfg_portal1" becomes "PanPortalCfg_portal1" before the
                        // lookup.
                        if (key.contains("PanPortalCfg_")) {
                            int idx = key.indexOf("PanPortalCfg_");
                            key = key.substring(idx);
                            // drop anything in front of the PanPortalCfg_ prefix
                            Log.DUMP("PanPortalCfg new key=" + key);
                        }
                        resultString = G.reg.getStringOr(key, value);
                    }
                    break;

                case ANDROID_KEYVALUE_SET_STR:
                    G.reg.putString(key, value);
                    break;

                case ANDROID_KEYVALUE_GET_BIN:
                    break;

                case ANDROID_KEYVALUE_SET_BIN:
                    break;

                default:
                    break;
            }

            // A null from a getter such as getStringOr or getCdlTestServer is reported as the text
            // "NULL".
            if (null == resultString) {
                resultString = "NULL";
            }
        } catch (Exception e) {
            resultString = "failed with exception: " + e.toString();
            Log.DEBUG(String.format("===JNI GetSetKeyValue Action=%d, key=%s, value=%s, ret=%s", cmd, key, value, resultString));
        }

        return resultString;
    }

    /**
     * Returns "" when there is no connectivity manager, no active network or no capabilities;
     * IsNetworkOn treats "" as off.
     */
    public String GetNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PanApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            Log.DEBUG("NetworkInfo: control Manager");
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                Log.DEBUG("NetworkInfo: network detected");
                if (networkCapabilities != null) {
                    String networkType = NetworkStateCallback.getNetworkTypeName(networkCapabilities);
                    Log.DEBUG("NetworkInfo: capability detected");
                    return networkType;
                }
            }
        }
        return "";
    }

    /**
     * Ignores the buffer and length and always returns 0.
     */
    public int NotifyPacketFromTunnel(ByteBuffer buf, int len) {
        return 0;
    }

    public boolean isReady() {
        return isJNIReady;
    }

    public native void SetFD(int fd);

    public native void CloseFD();

    public native void NotifyNetworkChange();

    public native void WriteLog(int level, String msg, String module, int facility);

    public native void WritePacketToTunnel(ByteBuffer buf, int len);

    /**
     * Java-side wrapper that forwards directly to the native NotifyNetworkChange; the PanJni.this
     * qualifier is the same as an unqualified call.
     */
    public void notifyNetworkChange() {
        PanJni.this.NotifyNetworkChange();
    }

    public native int startProxyAgent();

    public native int stopProxyAgent();

    public native int getProxyAgentPort();

    public native String GetCopyrightYears();
}
