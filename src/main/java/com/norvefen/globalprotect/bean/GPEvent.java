/*
 * Turns one XML response from the engine into a typed event, and gives all such events a shared
 * field store. createGPEvent parses the text and requires a response root whose first element is
 * type. It may rewrite a saml-pre-login type from CAS and browser settings, then picks the
 * subclass with createEventForType. parseFields next copies the remaining child elements into the
 * fields map and derives the state ids; only after that does the subclass hook parseExtraFields
 * run, so hooks can read the map. Most getters read that map with an empty-string default, and
 * flags packs the view choice and priority read by the request and priority getters.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.certificate.PanHttpsClient;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.view.GPEventListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class GPEvent extends GPMessage {

	protected static final String TAG = "GPEvent:";
	public static final int EVT_NONE = 200;

	public static final int EVT_CHALLENGE = 201;

	public static final int EVT_CHANGE_PASSWORD_RESULT = 202;

	public static final int EVT_HIP = 203;

	public static final int EVT_INVALID_GATEWAY_CREDENTIAL = 204;

	public static final int EVT_PORTAL = 205;

	public static final int EVT_PORTAL_CERTIFICATE_VERIFICATION = 206;

	public static final int EVT_SAML_LOGOUT = 207;

	public static final int EVT_SAML_PRE_LOGIN = 208;

	public static final int EVT_STATUS = 209;

	public static final int EVT_USER_CREDENTIAL = 210;

	public static final int EVT_DISCONNECT = 211;

	public static final int EVT_HELLO = 212;

	public static final int EVT_HIP_ACK = 213;

	public static final int EVT_HTTPS_REQUEST = 214;

	public static final int EVT_GATEWAY_FAILED = 215;

	public static final int EVT_SAML_PRE_LOGIN_CHROME = 216;

	public static final int EVT_SAML_AUTH_RESULT = 217;

	public static final int EVT_REPORT_ISSUE = 218;

	public static final int EVT_FIPS_INIT_STATUS = 219;

	public static final int EVT_USER_SESSION_EXTENSION = 220;

	public static final int EVT_FORCE_PORTAL = 221;

	public static final int EVT_MDM_CONFIG = 291;

	public static final int EVT_MDM_REGISTER = 292;

	public static final int EVT_GPA_PULL_VIEW_REQUEST = 301;

	public static final int EVT_GPA_CLIENT_CERT_ALIAS = 302;

	public static final int EVT_GPA_WELCOME = 303;

	public static final int EVT_GPA_HIP_NOTIFICATION = 304;

	public static final int EVT_GPA_CHANGE_PORTAL = 305;

	public static final int EVT_GPA_CHANGE_GATEWAY = 306;

	public static final int EVT_GPA_REFRESH_CONNECTION = 307;

	public static final int EVT_GPA_ERROR_NOTIFICATION = 308;

	public static final int EVT_GPA_ANDROID_NOTIF_PERMISSION = 309;
	public static final int EVT_GPA_DISABLE_WITH_CODE = 310;
	public static final int EVT_GPA_DISABLE_WITH_COMMENT = 311;

	public static final int EVT_GPA_SIGNOUT_CONFIRMATION = 312;

	public static final int EVT_GPA_BIO_AUTH_WRITE = 313;

	public static final int EVT_GPA_BIO_AUTH_NOTIFICATION = 314;

	public static final int EVT_GPA_REFRESH_HIP_NOTIFICATIONS = 315;
	/**
	 * Flags use paired bits, FLAG_FIRST or FLAG_NOT_FIRST and FLAG_SECOND or FLAG_NOT_SECOND,
	 * above a low byte that holds the view priority, which FLAG_MASK_LOW extracts.
	 */
	protected static final int FLAG_FIRST = 0x0100;

	protected static final int FLAG_NOT_FIRST = 0x0200;
	protected static final int FLAG_SECOND = 0x1000;
	protected static final int FLAG_NOT_SECOND = 0x2000;
	protected static final int FLAG_MASK_LOW = 0x00ff;
	public static final int VIEW_PRIORITY_LOW = 1;
	public static final int VIEW_PRIORITY_MEDIUM = 2;
	public static final int VIEW_PRIORITY_HIGHT = 3;
	public static final int VIEW_PRIORITY_NEXT = 8;
	public static final int VIEW_PRIORITY_TOP = 9;
	/**
	 * Shared by every instance: each constructor takes the current value and then increments it,
	 * so events are numbered 1, 2, 3 in creation order.
	 */
	private static int sequenceCounter = 1;
	protected int sequence;

	/**
	 * Maps an element name to its non-empty text, filled by parseFields; a later element of the
	 * same name replaces an earlier one.
	 */
	protected Map<String, String> fields;
	protected GPEventListener listener = null;
	/*
	 * common fields for many events
	 */
	protected int state = 0;
	protected int status = 0;
	protected int portalStatus = 0;
	/**
	 * Example: setFlags(true, true, VIEW_PRIORITY_HIGHT) gives 0x0100 | 0x1000 | 3 = 0x1103, so
	 * hasHighFlag and isFragmentRequest are true and getPriorityBits returns 3. Zero means no view
	 * request was set.
	 */
	protected int flags = 0;
	protected int level = 0;
	protected boolean consumed = false;
	// view state stamped by GPControl when the event is handled; read back by MainActivity
	protected int viewState = 0;
	// set when GPControl had to start MainActivity for this request
	protected boolean activityStarted = false;

	protected GPEvent(String type, int id) {
		super(PAN_MSG_CATEGORY_EVENT, type, id);
		fields = new HashMap<>();
		sequence = sequenceCounter++;
	}

	/**
	 * Returns the text only when the node is an element named type; text nodes, comments or other
	 * elements give null, which createGPEvent rejects.
	 */
	private static String getTypeText(Node n) {
		if (n != null && (Node.ELEMENT_NODE == n.getNodeType()
				&& "type".equals(n.getNodeName())))
			return n.getTextContent();
		else
			return null;
	}

	/**
	 * Builds the typed event from one XML response. Returns null when the text does not parse, the
	 * root is not response, the first element is not a non-empty type, or the type is unknown.
	 * Order matters: the type may be rewritten before the class is picked, and parseFields must fill fields
	 * before parseExtraFields reads them.
	 */
	public static final GPEvent createGPEvent(String xml) {
		Document doc = parseXml(xml);
		if (doc == null) {
			Log.ERROR(TAG + "Invalid XML data, it's not XML compliant");
			return null;
		}
		// The document's first child node must be the response element itself.
		Node rootElement = doc.getFirstChild();
		if (!isResponseRoot(rootElement)) {
			Log.ERROR(TAG + "Invalid XML data, the root element must be response");
			return null;
		}

		// The root's first child is often whitespace text, so nextElement skips forward to the
		// first element before it is checked for the name type.
		Node type = rootElement.getFirstChild();
		type = nextElement(type);
		String typeText = getTypeText(type);
		if (typeText == null || typeText.isEmpty()) {
			Log.ERROR(TAG + "Invalid type, the first child element must be type");
			return null;
		}
		// Rewriting happens before the class is chosen, so a rewritten saml-pre-login becomes a
		// SamlPreLoginEvent rather than a GPEvtSamlPrelogin.
		typeText = resolveEventType(doc, typeText);
		GPEvent event = createEventForType(typeText);

		if (event == null) {
			Log.ERROR(TAG + "Unknown type: " + typeText);
			return null;
		}
		// Parsing starts after the type element, so type itself never lands in fields.
		event.parseFields(type.getNextSibling());
		event.parseExtraFields((Element) rootElement, xml);

		// Only the plain saml-pre-login class gets this. When saml-prelogin-portal is present and
		// not exactly yes, the portal comes from PanHttpsClient.getGatewayAddress(); when it is
		// absent, getBoolean defaults to true and the portal stays null.
		if (event instanceof GPEvtSamlPrelogin) {
			GPEvtSamlPrelogin bean = (GPEvtSamlPrelogin) event;
			if (!bean.isSamlPreloginPortal()) {
				bean.setPortal(PanHttpsClient.getGatewayAddress());
			}
		}
		return event;
	}

	/**
	 * Only saml-pre-login can be changed, and only to saml-pre-login-chrome; every other type
	 * passes through. Each lookup searches the whole document and counts a tag only when it occurs
	 * exactly once.
	 */
	private static String resolveEventType(Document doc, String eventType) {
		if (eventType != null && eventType.equals("saml-pre-login")) {
			NodeList casauths = doc.getElementsByTagName(GPEvtSamlPrelogin.PAN_CAS_AUTH);
			boolean auth = false;
			if (casauths != null && casauths.getLength() == 1) {
				String casAutheEnabled = casauths.item(0).getTextContent();
				if (!StringUtils.isNullOrEmpty(casAutheEnabled)) {
					if (casAutheEnabled.equals("yes") || casAutheEnabled.equals("1")) {
						auth = true;
					}
				}
			}
			// The agent gets the cas-auth value as read, before cas-embedded-browser can clear the
			// local flag below; that cleared flag only affects the saml-default-browser branch.
			G.confAgent.setCasAuthEnabled(auth);
			Log.DEBUG(TAG + "cas auth eanbled=" + auth);

			NodeList casEmBrowser = doc.getElementsByTagName(GPEvtSamlPrelogin.PAN_CAS_EMBEDDED_BROWSER);
			if (casEmBrowser != null && casEmBrowser.getLength() == 1) {
				String emBrowsEnabled = casEmBrowser.item(0).getTextContent();
				if (!StringUtils.isNullOrEmpty(emBrowsEnabled)) {
					if (emBrowsEnabled.equals("yes") || emBrowsEnabled.equals("1")) {
						auth = false;
					}
				}
				Log.DEBUG(TAG + "casEmbeddedBrowser=" + emBrowsEnabled);
			}
			// On ChromeOS only saml-chrome-sso-support decides, with no browser capability check.
			if (G.app.isChromeOs()) {
				NodeList children = doc.getElementsByTagName(GPEvtSamlPrelogin.PAN_SAML_CHROME_SSO_SUPPORT);
				if (children != null && children.getLength() == 1) {
					String ssoChromeSupport = children.item(0).getTextContent();
					if (ssoChromeSupport != null && ssoChromeSupport.equals("yes")) {
						return "saml-pre-login-chrome";
					}
				}
			} else {
				// When use-default-browser occurs exactly once it alone decides, even if it is not
				// yes; saml-default-browser is consulted only when that tag is absent or repeated.
				NodeList children = doc.getElementsByTagName(GPEvtSamlPrelogin.PAN_USE_SAML_DEFAULT_BROWSER);
				if (children != null && children.getLength() == 1) {
					String useDefaultBrowser = children.item(0).getTextContent();
					if (useDefaultBrowser != null && useDefaultBrowser.equals("yes")) {
						if (PanApplication.checkBrowserCctSupport()) {
							return "saml-pre-login-chrome";
						}
					}
				} else {
					children = doc.getElementsByTagName(GPEvtSamlPrelogin.PAN_SAML_DEFAULT_BROWSER);
					if (children != null && children.getLength() == 1) {
						String ssoChromeSupport = children.item(0).getTextContent();
						if (ssoChromeSupport != null && ssoChromeSupport.equals("yes")) {
							// Example: saml-default-browser yes, cas-auth 1 and
							// cas-embedded-browser yes clears auth, so with the default browser
							// disabled in the agent the type stays saml-pre-login.
							if ((G.confAgent.isDefaultBrowserEnabled() || auth)
									&& PanApplication.checkBrowserCctSupport()) {
								return "saml-pre-login-chrome";
							}
						}
					}
				}
			}
		}
		return eventType;
	}

	private static boolean isResponseRoot(Node root) {
		if (root == null)
			return false;
		else
			return (Node.ELEMENT_NODE == root.getNodeType())
					&& ("response".equals(root.getNodeName()));
	}

	/**
	 * Elements named product-code are not copied into fields by parseFields.
	 */
	private boolean isUsableKey(String key) {
		return key != null && !key.isEmpty() && !key.equals("product-code");
	}

	/**
	 * Returns null on any configuration, syntax or read failure after printing it to standard
	 * output; callers treat null as invalid input.
	 */
	private static Document parseXml(String xml) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			// never load external entities
			dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(xml));
			doc = dBuilder.parse(source);
		} catch (ParserConfigurationException pce) {
			System.out.println("Parser configuration exception - "
					+ pce.getMessage());
		} catch (SAXException se) {
			System.out.println("Incorrect XML file format - " + se.getMessage());
		} catch (IOException ioe) {
			System.out.println("IO Exception - " + ioe.getMessage());
		}
		return doc;
	}

	/**
	 * Walks the siblings from the given node, with nextElement skipping text and comment nodes;
	 * elements with empty text are dropped.
	 */
	private void parseFields(Node field) {
		while ((field = nextElement(field)) != null) {
			String key = field.getNodeName();
			if (isUsableKey(key)){
				String value = field.getTextContent();
				if (value != null && !value.isEmpty())
					fields.put(key, value);
			}
			// Needed because nextElement returns an element node unchanged, so without this step
			// the loop would not advance.
			field = field.getNextSibling();
		}

		// These run after the map is complete; a missing field is passed to GPState as an empty
		// string.
		state = GPState.getStateId(getField("state"));
		status = GPState.getStatusId(getField("status"));
		portalStatus = GPState.getPortalStateId(getField("portal-status"));
	}

	/**
	 * The three report variants share one class, which receives the type string to pick its
	 * variant; an unmatched type returns null and createGPEvent logs it as unknown.
	 */
	private static GPEvent createEventForType(String type) {
		switch (type) {
			case "saml-pre-login":
				return new GPEvtSamlPrelogin();
			case "saml-pre-login-chrome":
				return new SamlPreLoginEvent();
			case "hip":
				return new HipEvent();
			case "portal":
				return new PortalSignInEvent();
			case "gateway-failed":
				return new GatewayFailedEvent();
			case "change-password-result":
				return new ChangePasswordResultEvent();
			case "report-issue":
			case "collect-debug-log":
			case "diagnostic-result":
				return new GPEvtReportIssue(type);
			case "status":
				return new SessionStatusEvent();
			case "user_credential":
				return new UserCredentialEvent();
			case "disconnect":
				return new DisconnectEvent();
			case "pan-fips-initialization-status":
				return new FipsInitStatusEvent();
			case "portal-certificate-verification":
				return new PortalCertVerificationEvent();
			case "invalid-gateway-credential":
				return new InvalidGatewayCredentialEvent();
			case "challenge":
				return new ChallengeEvent();
			case "allow-extend-session":
				return new AllowExtendSessionEvent();
			case "mdm-config":
				return new MdmConfigEvent();
			case "force-portal":
				return new GPAEvents.PortalEvent();
			default:
				return null;
		}
	}

	/**
	 * Copies each direct child element of the root into a JSON object as name to text content.
	 * Children with empty text are skipped, and a later child with the same name replaces an earlier
	 * one.
	 * Returns null when parsing fails.
	 */
	public static JSONObject objectFromXMLString(String xml){
		Document doc = parseXml(xml);
		if (doc != null){
			try {
				// getDocumentElement takes the root whatever its name, so unlike createGPEvent no
				// response root is required.
				Element rootElement = doc.getDocumentElement();
				JSONObject jsonObject = new JSONObject();
				NodeList nodeList = rootElement.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node childNode = nodeList.item(i);
					if (childNode.getNodeType() == Node.ELEMENT_NODE && !childNode.getTextContent().isEmpty()) {
						jsonObject.put(childNode.getNodeName(), childNode.getTextContent());
					}
				}
				return jsonObject;
			} catch (JSONException je) {
				System.out.println("Parser object exception - " + je.getMessage());
			}
		}
		return null;
	}

	/**
	 * Returns n itself when it is already an element, and null when no element remains.
	 */
	protected static Node nextElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return n;
	}

	public String getPortal() {
		return getField("portal");
	}

	public String getPortalConfigVersion() {
		return getField("portal-config-version");
	}

	public int getPortalStatusId() {
		return portalStatus;
	}

	public String getPortalStatus() {
		return getField("portal-status");
	}

	/**
	 * Keeps only the low byte; for flags 0x1103 this returns 3.
	 */
	public int getPriorityBits() {
		return flags & FLAG_MASK_LOW;
	}

	public String getProductCode() {
		return getField("product-code");
	}

	public String getProductVersion() {
		return getField("product-version");
	}

	public String getProtocol() {
		return getField("protocol");
	}

	public String getResponseMessage() {
		return getField("respmsg");
	}

	public int getSequence() {
		return sequence;
	}

	public String getDisplayText(Context context) {
		return null;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	public int getViewState() {
		return viewState;
	}

	public void setViewState(int viewState) {
		this.viewState = viewState;
	}

	public void setActivityStarted(boolean started) {
		this.activityStarted = started;
	}

	public boolean shouldDismissOnFinish() {
		return activityStarted;
	}

	/**
	 * The text the engine asks to show (error-must-show); subclasses may carry their own.
	 */
	public String getMessage() {
		return getErrorMustShow();
	}

	/**
	 * Picks the on-demand wording when on-demand is enabled in the agent config, otherwise the
	 * always-on wording.
	 */
	protected int getSignInMessageResId() {
		if (G.confAgent.isOnDemandEnabled()) {
			return R.string.notify_sign_in_is_required;
		} else {
			return R.string.notify_sign_in_is_required_for_always_on;
		}
	}

	public String getState() {
		return getField("state");
	}

	public int getStateId() {
		return state;
	}

	public String getStatus() {
		return getField("status");
	}

	public int getStatusId() {
		return status;
	}

	protected String getField(String name) {
		return getField(name, "");
	}

	/**
	 * Since parseFields never stores empty text, the default stands for a missing or an empty
	 * element alike.
	 */
	protected String getField(String name, String dValue) {
		return fields.containsKey(name) ? fields.get(name) : dValue;
	}

	public String getUserName() {
		return getField("user-name");
	}

	public String getUsernameType() {
		return getField("username-type");
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Only the exact text yes counts as true, so 1 or true give false; absent fields return the
	 * default, which may be null.
	 */
	protected Boolean getBoolean(String field, Boolean defaultValue) {
		return fields.containsKey(field) ? "yes".equals(fields.get(field))
				: defaultValue;
	}

	/**
	 * Only status events qualify; the null default separates a present field from a missing one.
	 */
	public boolean isErrorMustShow() {
		return getId() == EVT_STATUS
				&& getField("error-must-show", null) != null;
	}

	public boolean isSilent() {
		return false;
	}

	public boolean hasError() {
		// Needs both the disconnected state and a non-empty error field.
		return (GPState.STATE_Disconnected == state) && (!getField("error").isEmpty());
	}

	public boolean hasHighFlag() {
		return ((flags & FLAG_FIRST) != 0);
	}

	/**
	 * Covers ids 300 to 399, which holds every EVT_GPA value from 301 to 315.
	 */
	public boolean isGpaEvent() {
		return (300 <= getId() && getId() < 400);
	}

	public boolean isMdmEvent() {
		return (EVT_MDM_CONFIG == getId() || EVT_MDM_REGISTER == getId());
	}

	public boolean containsField(String key) {
		return fields.containsKey(key);
	}

	public boolean isReportIssueEvent() {
		return EVT_REPORT_ISSUE == getId();
	}

	/**
	 * Hook run by createGPEvent after parseFields, so overrides can read fields; the raw XML is
	 * passed as well.
	 */
	protected void parseExtraFields(Element rootElement, String xml) {
		// no extending field data to be added
	}

	/**
	 * After clearing, both isDialogRequest and isFragmentRequest return false and the priority is
	 * 0.
	 */
	public void clearFlags() {
		flags = 0;
	}

	public boolean hasFlags() {
		return flags != 0;
	}

	public String getByteReceived() {
		return getField("byte-received");
	}

	public String getByteSent() {
		return getField("byte-sent");
	}

	public void setListener(GPEventListener listener) {
		this.listener = listener;
	}

	public String getCheckVersion() {
		return getField("check-version");
	}

	public String getError() {
		return getField("error");
	}

	public String getErrorType() {
		return getField("error-type");
	}

	public String getErrorDetail() {
		return getField("error-detail");
	}

	public String getIntelligentPortal() {
		return getField("intelligent-portal");
	}

	public String getGateway() {
		return getField("gateway");
	}

	public String getTunnelFqdn() {
		return getField("tunnel-fqdn");
	}

	/**
	 * Exactly one bit of each pair is set, so isFragmentRequest and isDialogRequest exclude each other after
	 * this call. priority is OR-ed in unmasked, so it must fit in FLAG_MASK_LOW.
	 */
	protected void setFlags(boolean first, boolean second, int priority) {
		this.flags = (first ? FLAG_FIRST : FLAG_NOT_FIRST)
				| (second ? FLAG_SECOND : FLAG_NOT_SECOND) | priority;
	}

	public String getErrorMustShow() {
		return getField("error-must-show");
	}

	public String getErrorMustShowLevel() {
		return getField("error-must-show-level");
	}

	/**
	 * True when setFlags was called with second false; a cleared flags value gives false here and
	 * in isFragmentRequest.
	 */
	public boolean isDialogRequest() {
		return (flags & FLAG_NOT_SECOND) != 0;
	}

	public boolean isFragmentRequest() {
		return (flags & FLAG_SECOND) != 0;
	}

	public String getIncorrectPacketReceived() {
		return getField("incorrect-packet-received");
	}

	public String getIncorrectPacketSent() {
		return getField("incorrect-packet-sent");
	}

	protected int getInt(String field) {
		return getInt(field, 0);
	}

	/**
	 * Missing or non-numeric text yields dValue; for example, abc with the default 0 gives 0.
	 */
	protected int getInt(String field, int dValue) {
		if (fields.containsKey(field)) {
			try {
				return Integer.parseInt(fields.get(field));
			} catch (NumberFormatException nfe) {
				return dValue;
			}
		}
		return dValue;
	}

	public GPEventListener getListener() {
		return listener;
	}

	@Override
	public String toString() {
		// GPA events leave state, status and error out of the text.
		if (isGpaEvent()) {
			return String.format("type=%s, seq=%d", type, getSequence());
		} else {
			return String.format("type=%s, seq=%d, state=%s, "
							+ "status=%s, PortalStatus=%s, error=%s",
					type, getSequence(), getState(), getStatus(),
					getPortalStatus(), getError());
		}
	}

	public String getLocalIp() {
		return getField("local-ip");
	}

	public String getLocalIpv6() {
		return getField("local-ipv6");
	}

	public String getPacketReceived(){
		return getField("packet-received");
	}

	public String getPacketSent(){
		return getField("packet-sent");
	}

	public String getPasswordExpireDays() {
		return getField("passwd-expire-days");
	}
}
