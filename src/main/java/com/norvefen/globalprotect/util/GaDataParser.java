/*
 * Parses portal profile XML into PortalProfile objects and encrypts or decrypts saved passwords
 * with password-based ciphers keyed per portal. parseXml turns a string into a DOM Document, and
 * parseProfile reads the portal, username, password, connect-method, cert-key and cert tags from a
 * node of it. encryptPassword and decryptPassword get their passphrase from passwordKey, which
 * calls resolveKey: that looks up the partner app's scrambled key for the URI and unscrambles it
 * with a passphrase built from the two reserved markers around the normalized URI. Each
 * encrypt/decrypt pair uses the same algorithm, salt and iteration count, so one reverses the
 * other only when given the same portal URI.
 */
package com.norvefen.globalprotect.util;

import android.util.Base64;

import com.norvefen.globalprotect.bean.PartnerApps;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GaDataParser {
    private static final String RESERVED_K1 = "__REMOTE_RESERVED_K1__";
    private static final String RESERVED_K2 = "__REMOTE_RESERVED_K2__";

	/**
	 * Returns the UTF-8 bytes of the same string that names the default algorithm; encryptPassword
	 * and decryptPassword must use identical salt, so changing this makes every previously stored
	 * password undecryptable.
	 */
	private byte[] getSaltBytes()
    		throws UnsupportedEncodingException {
    	String salt = "PBEWITHSHAAND256BITAES-CBC-BC";
    	return salt.getBytes("utf-8");
    }
    
    /**
     * The cast throws ClassCastException if the node is not an Element; getElementsByTagName
     * searches all descendants at any depth, so the first match in document order wins, and "" is
     * returned when there is none.
     */
    private String getChildText(Node node, String tag) {
        Element elem = (Element) node;
        NodeList nodes = elem.getElementsByTagName(tag);
        if (nodes.getLength() > 0) {
            Node child = nodes.item(0);
            return child.getTextContent();
        }
        
        return "";
    }

	// Find and return the portal profile
    public PortalProfile parseProfile(Node node) {
    	// A null node gives null, not an empty profile, so callers treat both null cases alike.
    	if (node == null) {
    		return null;
    	}

        PortalProfile profile = new PortalProfile();
        
        // First verify that there's a portal address in NODE. The other tags are optional.
        Element elem = (Element) node;
        // The portal tag is the only required one; without it the profile is rejected and null
        // returned, and only its first occurrence is used.
        NodeList nodes = elem.getElementsByTagName("portal");
        if (nodes.getLength() == 0) {
        	Log.ERROR("PanGADataPaser.getProfile - incomplete profile, missing portal address.");
        	return null;
        }
        
        profile.setPortal(nodes.item(0).getTextContent());
        // Absent optional tags come back as "" from getChildText, so these fields are set to empty
        // strings rather than null.
        profile.setUsername(getTagValue(node, "username"));
        profile.setPassword(getTagValue(node, "password"));      
        profile.setConnectMethod(getTagValue(node, "connect-method"));
        profile.setCertKey(getTagValue(node, "cert-key"));
        profile.setCert(getTagValue(node, "cert"));
        return profile;
    }      

    /**
     * A non-static inner class, so an instance needs an enclosing GaDataParser; every field starts
     * as "", so getters return "" unless a setter or the portal argument of the four-argument
     * constructor stores null.
     */
    public class PortalProfile {
        private String portal="";
        private String username ="";
        private String password ="";
        private String connectMethod = "";
        private String certKey="";
        private String cert="";
        
        public PortalProfile() {
        }
        
        /**
         * The portal is stored as given, even null, while the other three keep "" when passed
         * null; certKey and cert stay "".
         */
        public PortalProfile(String portal, String username, String password, String connectMethod) {
            this.portal = portal;
            if (username != null)
                this.username = username;
            if (password != null)
                this.password = password;
            if (connectMethod != null)
                this.connectMethod = connectMethod;
        }
        
        /**
         * Returns every field, certKey and cert included, to the empty-string state a new profile
         * starts with.
         */
        public void clear() {
            this.portal = "";
            this.username = "";
            this.password = "";
            this.connectMethod = "";
            this.certKey = "";
            this.cert="";
        }
        
        public String getCert() {
			return cert;
		}

		public String getCertKey() {
			return certKey;
		}

		public String getConnectMethod() {
            return connectMethod;
        }
        
        public String getPassword() {
            return password;
        }
        
        public String getPortal() {
            return portal;
        }
        
        public String getUsername() {
            return username;
        }

		public void setCert(String cert) {
			this.cert = cert;
		}

		public void setCertKey(String certKey) {
			this.certKey = certKey;
		}

		public void setConnectMethod(String connectMethod) {
            this.connectMethod = connectMethod;
        }
        
        public void setPassword(String password) {
            this.password = password;
        }
        
        public void setPortal(String portal) {
            this.portal = portal;
        }
        
        public void setUsername(String username) {
            this.username = username;
        }
    }
      
    public String getNodeText(Node node) {
        if (node != null) {
            return node.getTextContent();
        }
        
        return "";
    }
    
    /**
     * Public entry point with the same result as getChildText: the first matching descendant's
     * text, or "".
     */
    public String getTagValue(Node node, String tag) {
        return getChildText(node, tag);
    }
    
    /**
     * Returns null on any configuration, parse or I/O failure after logging it, so callers must
     * check for null before using the Document.
     */
    public Document parseXml(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Reject DTDs where the platform parser supports it; ignored otherwise
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // Feeding a character stream makes the parser read the already-decoded Java string
            // rather than decode bytes itself.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.ERROR("Parser configuration exception - " + e.getMessage());
        } catch (SAXException e) {
            Log.ERROR("Incorrect XML file format - " + e.getMessage());
        } catch (IOException e) {
            Log.ERROR("IO Exception - " + e.getMessage());
        }
        
        return doc;
    }
    
	/**
	 * Decrypts a Base64 encoded password with the key resolved for the portal URI.
	 * If doesn't define the algorithm. use "PBEWITHSHAAND256BITAES-CBC-BC".
	 * 
	 * @param encryptedString
	 * @param algorithm
	 * @param portalUri
	 * @return the decrypted text, or null on failure
	 */
    public String decryptPassword(String encryptedString, String algorithm, String portalUri) {
        String result = null;
        // A null cipher text or portal URI returns null without attempting decryption.
        if (encryptedString == null || portalUri == null)
        	return null;
        
        // A null algorithm falls back to PBEWITHSHAAND256BITAES-CBC-BC, the same default
        // encryptPassword uses.
        if (algorithm == null || algorithm == "PBEWITHSHAAND256BITAES-CBC-BC")
        	algorithm = "PBEWITHSHAAND256BITAES-CBC-BC";

        String key = passwordKey(portalUri);
        
        try {
	        char[] password = key.toCharArray();
	        // The input must be Base64, as produced by encryptPassword; Base64.DEFAULT also
	        // accepts line breaks in it.
	        byte[] encryptedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
	
	        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
	        SecretKey sKey = factory.generateSecret(new PBEKeySpec(password));
	
	        Cipher pbeCipher = Cipher.getInstance(algorithm);
	        // The salt and the iteration count of 20 must match encryptPassword exactly or the
	        // bytes will not decrypt.
	        pbeCipher.init(Cipher.DECRYPT_MODE, sKey, new PBEParameterSpec(getSaltBytes(), 20));
	
	        byte[] decryptedPswdBytes = pbeCipher.doFinal(encryptedBytes);
        
			// Decrypted bytes are read as UTF-8, matching how encryptPassword encoded the plain
			// text.
			result = new String(decryptedPswdBytes, "utf-8");
			Log.DEBUG("PanGADataPaser.getPassword - successful.");
	        return result;
        } catch (Exception e) {
        	// Any failure, such as bad Base64, an unsupported algorithm or bytes that do not
        	// decrypt under this key, leaves result null and returns null.
        	Log.ERROR("PanGADataPaser.getPassword - failed. " + e.getMessage());
        }
    	
        return result;
    }
    
	/**
	 * Mirror of decryptPassword: the UTF-8 bytes of the plain text are encrypted with the portal's
	 * key and returned as Base64, or null on null input or failure.
	 */
	public String encryptPassword(String plainText, String algorithm, String portalUri) {
		String result = null;
		if (plainText == null || portalUri == null)
			return null;
		
		if (algorithm == null || algorithm == "PBEWITHSHAAND256BITAES-CBC-BC")
			algorithm = "PBEWITHSHAAND256BITAES-CBC-BC";

		String key = passwordKey(portalUri);
	        
		try {
			char[] password = key.toCharArray();
			byte[] valBytes = plainText.getBytes("utf-8");
		
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			SecretKey sKey = factory.generateSecret(new PBEKeySpec(password));
			
			Cipher pbeCipher = Cipher.getInstance(algorithm);
			pbeCipher.init(Cipher.ENCRYPT_MODE, sKey, new PBEParameterSpec(getSaltBytes(), 20));
			
			byte[] encryptedValBytes = pbeCipher.doFinal(valBytes);
			// NO_WRAP keeps the Base64 output on one line with no line breaks.
			result = new String (Base64.encode(encryptedValBytes, Base64.NO_WRAP), "utf-8");

			Log.DEBUG("PanGADataPaser.getEncryptedString - successful.");
			return result;
		
		} catch (Exception e) {
			Log.ERROR("PanGADataPaser.getEncryptedString - failed. " + e.getMessage());
		}
		
		return result;
	}
	
    /**
     * Encrypts a partner key with a passphrase made of the reserved markers around the URI, e.g.
     * portalUri "p1" gives "__REMOTE_RESERVED_K1__p1__REMOTE_RESERVED_K2__", and its own fixed
     * salt; returns "" rather than null on null input or failure.
     */
    public String scrambleKey(String key, String portalUri) {
    	if (key == null || portalUri == null)
    		return "";
        String lookupStr = RESERVED_K1+portalUri+RESERVED_K2;
        
        try {
        	String algorithm = "PBEWITHSHAAND256BITAES-CBC-BC";
			char[] password = lookupStr.toCharArray();
			byte[] valBytes = key.getBytes("utf-8");
			String scrambleSalt = "{1-22-333-4444-55555-0000000}";
		
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			SecretKey sKey = factory.generateSecret(new PBEKeySpec(password));
			
			Cipher pbeCipher = Cipher.getInstance(algorithm);
			pbeCipher.init(Cipher.ENCRYPT_MODE, sKey, new PBEParameterSpec(scrambleSalt.getBytes("utf-8"), 20));
			
			byte[] encryptedValBytes = pbeCipher.doFinal(valBytes);
			return new String (Base64.encode(encryptedValBytes, Base64.NO_WRAP), "utf-8");
		
		} catch (Exception e) {
			Log.ERROR(e.getMessage());
		}
		
		return "";
    }
    
    /**
     * Reverses scrambleKey for the same URI; a null portalUri is not rejected, and string
     * concatenation puts the text "null" into the passphrase.
     */
    public String unscrambleKey(String encryptedString, String portalUri) {
    	String result = "";
        if (encryptedString == null)
        	return result;
        
        String lookupStr = RESERVED_K1+portalUri+RESERVED_K2;
        
    	try {
	    	String algorithm = "PBEWITHSHAAND256BITAES-CBC-BC";
	        char[] password = lookupStr.toCharArray();
	        byte[] encryptedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
	        String scrambleSalt = "{1-22-333-4444-55555-0000000}";
	        
	        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
	        SecretKey sKey = factory.generateSecret(new PBEKeySpec(password));
	
	        Cipher pbeCipher = Cipher.getInstance(algorithm);
	        pbeCipher.init(Cipher.DECRYPT_MODE, sKey, new PBEParameterSpec(scrambleSalt.getBytes("utf-8"), 20));
	
	        byte[] decryptedPswdBytes = pbeCipher.doFinal(encryptedBytes);
        
			result = new String(decryptedPswdBytes, "utf-8");
			Log.DEBUG("PanGADataPaser.getUnscrambledKey - successful.");
	        return result;
        } catch (Exception e) {
        	// Failure leaves result as "", so callers such as resolveKey get an empty key rather
        	// than null.
        	Log.ERROR("PanGADataPaser.getUnscrambledKey - failed. " + e.getMessage());
        }
    	
        return result;
    }

    // The key both encryptPassword and decryptPassword use for the portal: the partner app's key,
    // or a reserved one when it has none.
    private String passwordKey(String portalUri) {
        // An empty key, which resolveKey gives for a null URI, a partner app with no key or a
        // failed unscramble, becomes RESERVED_K2 as the passphrase; null would become RESERVED_K1.
        String key = resolveKey(portalUri);
        if (key == null)
            key = RESERVED_K1;
        else if (key.equals(""))
            key = RESERVED_K2;
        return key;
    }

    // Looks up the partner app for the URI and unscrambles its password decryption key.
    // Returns empty string if the URI is null.
    public String resolveKey(String normalizedBaseUri) {
        String key = "";
        if (normalizedBaseUri != null) {
	        // findAppByUri's result may be null, which unscrambleKey turns into "".
	        PartnerApps pApps = PartnerApps.getInstance();
	        String sKey = pApps.findAppByUri(normalizedBaseUri);
	        
	        // The normalized URI goes into the unscramble passphrase, so the stored key must have
	        // been scrambled with that same normalized form.
	        String portal = pApps.getNormalizedUri(normalizedBaseUri);
	        key = unscrambleKey(sKey, portal);
        }
        
        return key;
    }
}
