/*
 * Supplies the client certificate and private key for TLS handshakes, either from an Android
 * KeyChain alias or from a PKCS12 file held in the nested PanCertFile. setCertificate picks the
 * source and resets the status flags before a handshake. During the handshake, chooseClientAlias
 * returns an alias, and getCertificateChain and getPrivateKey read from the same source, with a
 * KeyChain alias taking precedence over the file. getPrivateKey also runs checkClientCertificate,
 * which in FIPS mode passes the PEM chain to native code and withholds the key if the check fails;
 * isKeyUsable and isKeyMissing report the flags it sets.
 */
package com.norvefen.globalprotect.certificate;

import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanJni;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.DestroyFailedException;

/**
 * Custom KeyManager which overrides chooseClientAlias and getPrivateKey so that
 * it is possible to get private key by calling KeyChain API.
 */
public class PanX509KeyManager extends X509ExtendedKeyManager {
	private static final String TAG = "PH";
	/**
	 * When non-empty, KeyChain is the source, and it outranks any loaded certificate file in every
	 * lookup below.
	 */
	private String certAlias = null;
	/**
	 * aliasKeyFound records that getPrivateKey ran with a KeyChain alias, and keyFound that it got
	 * a key; isKeyUsable needs both, while keyMissing records a null key from KeyChain.
	 * setCertificate clears all three.
	 */
	private boolean aliasKeyFound = false;
	private boolean keyFound = false;
	private boolean keyMissing = false;
	/**
	 * Passed to the native FIPS check; setCertificate only ever sets it to false, so once cleared
	 * it stays false for the life of this instance.
	 */
	private boolean checkFipsStrict = true;	// by default use strict mode
	/**
	 * Set by chooseClientAlias when the file is chosen; getCertificateChain and getPrivateKey only
	 * read the file while it is true.
	 */
	private boolean usingPartnerCert = false;
	private PanCertFile certFile = null;
	/**
	 * Issuers from the last chooseClientAlias call, returned by getIssuers and cleared by
	 * setCertificate.
	 */
	private Principal[] issuers = null;
	
	// Holds a private key and certificate chain loaded from a PKCS12 file.
	private static class PanCertFile
	{
		private static final String TAG = "PanCF";
		
		/**
		 * Digest of the file last loaded; reload compares it with the config's digest and reloads
		 * only when they differ.
		 */
		private String fileMd5 = null;
		private String password = null;
		private String chainAlias;
		private X509Certificate[] certChain = null;
		private PrivateKey privateKey = null;
		
		public String getAlias() { return chainAlias; }
		public PrivateKey getPrivateKey() { return privateKey; }
		public X509Certificate[] getCertificateChain() { return certChain; }
		public boolean isLoaded() {
			// Both key and chain are needed, because loadCertFile can return true with neither set
			// when no usable key entry is found.
			return (privateKey != null && certChain != null);
		}
		
		/**
		 * Returns the first non-null alias in enumeration order, or null for an empty keystore;
		 * any later entries are ignored.
		 */
		private String firstAlias(KeyStore ks) throws KeyStoreException {
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (alias != null) return alias;
			}
            return null;
		}
		
		private X509Certificate[] filterX509(Certificate[] inputCertArray)
		{
			List<X509Certificate> outputCertArrayList = new ArrayList<X509Certificate>();
			// Entries that are not X509 are dropped, and the remaining ones keep their order.
			for (Certificate certificate : inputCertArray)
			{
				if (certificate instanceof X509Certificate)
				{
					X509Certificate x509Certificate = (X509Certificate) certificate;
					outputCertArrayList.add(x509Certificate);
				}
			}
			X509Certificate[] outputCertArray = outputCertArrayList.toArray(new X509Certificate[inputCertArray.length]);
			return outputCertArray;
		}
		
		/**
		 * The password is always replaced, but a reload only happens when the digest changes: the
		 * same digest with a new password keeps the old key. If a reload leaves no key or chain,
		 * close wipes everything, digest included, so the next call with that digest tries again.
		 */
		private void reload(ConnectionConfig config) {
            this.password = config.certPassPhrase;

			if (!StringUtils.hasSameContent(this.fileMd5, config.certMd5)) {
			    Log.LOG_DEBUG(TAG,"PanKeyManager: cert file changed, reload...");
                this.fileMd5 = config.certMd5;

                // With a null path the previous key and chain are kept, and close runs only if
                // none were loaded before.
                if (config.certFile != null) {
                    loadCertFile(config.certFile);
                }

                if (!isLoaded()) {
			    	Log.LOG_ERROR(TAG,"PanKeyManager: Failed to reload cert file!");
                    close();
                }
            }
		}
		
		private boolean loadCertFile(String filePath) {
			InputStream is = null;
			try {
                Log.LOG_DEBUG(TAG, "PanKeyManager:loadCertFile ...");

				is = new FileInputStream(new File(filePath));
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// The same password opens the store and, below, the key entry; a wrong one
				// surfaces as IOException or UnrecoverableKeyException, and the method then
				// returns false.
				ks.load(is, this.password.toCharArray());

				// search key alias
				this.chainAlias = firstAlias(ks); // asuming only one hit!

				// load cert and key
				do {
					// The do/while(false) block lets break skip loading when there is no alias;
					// the method still returns true in that case.
					if (StringUtils.isNullOrEmpty(this.chainAlias))	break;
					
					Key key = ks.getKey(this.chainAlias, this.password.toCharArray());
					// An alias that holds only a certificate yields no PrivateKey, which leaves
					// both key and chain unset.
					if (key instanceof PrivateKey) {
						privateKey = (PrivateKey) key;
						
						Certificate[] inputCertArray = ks.getCertificateChain(this.chainAlias);
						certChain = filterX509(inputCertArray);
						
						Log.LOG_DEBUG(TAG, "PanKeyManager:loadCertFile key loaded.");
					}
				}

				while (false);
				return true;
			}
			
			catch (FileNotFoundException e) {
			    Log.LOG_ERROR(TAG,"PanKeyManager:loadCertFile file not found, err: " + e.getMessage());
			}
			
			catch (KeyStoreException e) {
			    Log.LOG_ERROR(TAG,"PanKeyManager:loadCertFile KeyStoreException, err: " + e.getMessage());
			}
			
			catch (NoSuchAlgorithmException e) {
				Log.LOG_ERROR(TAG, "PanKeyManager:loadCertFile NoSuchAlgorithmException, err: " + e.getMessage());
			}
			
			catch (CertificateException e) {
				Log.LOG_ERROR(TAG, "PanKeyManager:loadCertFile CertificateException, err: " + e.getMessage());
			}
			
			catch (IOException e) {
				Log.LOG_ERROR(TAG, "PanKeyManager:loadCertFile IOException, err: " + e.getMessage());
			}
			
			catch (UnrecoverableKeyException e) {
			    Log.LOG_ERROR(TAG,"PanKeyManager:loadCertFile UnrecoverableKeyException, err: " + e.getMessage());
			}
			
			finally {
				// The stream is closed on every path; a failure while closing is ignored because
				// the result is already decided.
				if (is != null)
				{
					try {
						is.close();
					} catch (IOException e) {}					
				}
			}
			
			return false;
		}
		
		/**
		 * The finally block drops the key reference whether or not destroy succeeds; the default
		 * destroy of Destroyable throws DestroyFailedException.
		 */
		public void close() {
			Log.LOG_DEBUG(TAG, "PanKeyManager: close key");
			this.fileMd5 = null;
			this.password = null;
			this.chainAlias = null;
			this.certChain = null;
			if (this.privateKey != null)
			{
				try {
					this.privateKey.destroy();
				} catch (DestroyFailedException e) {
					return;
				}
				finally {
					this.privateKey = null;
				}
			}
		}
	}
	
	/**
	 * Produces one Base64 line between the BEGIN and END markers, because NO_WRAP suppresses line
	 * breaks; if encoding fails, the result holds only the BEGIN marker.
	 */
	public static String toPem(X509Certificate certificate)
	{
		StringWriter stringWriter = new StringWriter();

		try {
			stringWriter.write("-----BEGIN CERTIFICATE-----\n");
			stringWriter.write(Base64.encodeToString(certificate.getEncoded(),Base64.NO_WRAP));
			stringWriter.write("\n-----END CERTIFICATE-----\n");
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
	        Log.ERROR("certToString");
	        Log.ERROR(e.toString());
	    }
		return stringWriter.toString();
	}
	
	private void closeCertFile()
	{
		if (this.certFile != null) {
			this.certFile.close();
			this.certFile = null;
		}
	}
	
	/**
	 * Throws CertificateException when the chain cannot be read or, in FIPS mode, when the native
	 * check does not return 4; outside FIPS mode, or with a null chain, it returns without
	 * checking.
	 */
	public void checkClientCertificate(String alias) throws CertificateException {
        X509Certificate[] chain;
		try {
			// a partner certificate file's chain is not in the system key store
			chain = this.usingPartnerCert && StringUtils.isNullOrEmpty(this.certAlias)
					? getCertificateChain(alias) : KeyChain.getCertificateChain(G.appContext, alias);
		} catch (KeyChainException e) {
			e.printStackTrace();
		    Log.ERROR("checkCientCertificate getCertificateChain KeyChainException error:");
		    Log.ERROR(e.toString());
		    throw new CertificateException("FIPS client check failed");
		} catch (InterruptedException e) {
			e.printStackTrace();
		    Log.ERROR("checkCientCertificate getCertificateChain InterruptedException error:");
		    Log.ERROR(e.toString());
		    throw new CertificateException("FIPS client check failed");
		}

		try {
			if (chain != null && G.reg.isFipsMode()) {
				// PEM-encoded certificate chain
				String chainString = "";
				// Each certificate becomes its own PEM block, concatenated in the order the chain
				// was returned.
				for (int index = 0; index < chain.length; index++) {
					chainString = chainString + toPem(chain[index]);
			        Log.DEBUG("checkCientCertificate: index "+index);
				}

				String ret = G.panJni.checkFips(chainString, PanJni.CERT_CLIENT, checkFipsStrict, G.reg.isOcspCheckEnabled());
		        Log.DEBUG("checkCientCertificate: checkFips chain.length "+chain.length+", ret "+ret);

				// Any result other than "4" fails; a non-numeric result throws
				// NumberFormatException, which the catch below turns into the same
				// CertificateException.
				if (java.lang.Integer.parseInt(ret) != 4) {
			        Log.DEBUG("checkCientCertificate: checkFips failed");
					throw new CertificateException("FIPS client check failed");
				}
				Log.DEBUG("checkCientCertificate: checkFips successful");
			}
		} catch (Exception e) {
			e.printStackTrace();
		    Log.ERROR("checkCientCertificate error:");
		    Log.ERROR(e.toString());
			throw new CertificateException("FIPS client check failed");
		}
	}
	
	/**
	 * Server-side selection is not offered, so these calls throw, and this manager serves only
	 * client authentication.
	 */
	@Override
    public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		throw new UnsupportedOperationException();
	}

    @Override
    public final String[] getServerAliases(String keyType, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String[] getClientAliases(String keyType, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

	public PanX509KeyManager() {}
	
	/**
	 * Source order: a KeyChain alias wins and closes any loaded file, then a loaded file's alias.
	 * Otherwise it returns null, which leaves the handshake without a client certificate, and sets
	 * PanHttpsClient's flag to request an alias.
	 */
	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		// Stored for getIssuers even when null or empty; the checks below only log.
		this.issuers = issuers;
		Log.LOG_DEBUG(TAG, "PanKeyManager: chooseClientAlias, keyTypes = " + Arrays.toString(keyTypes));
		if (issuers == null) {
			Log.LOG_ERROR(TAG, "PanKeyManager: chooseClientAlias, issuers is null!");
		} else if (issuers.length == 0) {
			Log.LOG_ERROR(TAG, "PanKeyManager: chooseClientAlias, issuers is empty!");
		} else {
			for (Principal i : issuers) {
				Log.LOG_DEBUG(TAG, "PanKeyManager: \tIssuers: " + i.toString());
			}
		}
		
		if (!StringUtils.isNullOrEmpty(this.certAlias)) {
			Log.LOG_DEBUG(TAG, "PanKeyManager: \tUse Cert: " + this.certAlias);
			this.usingPartnerCert = false;
			closeCertFile();
			return this.certAlias;
		}

		if (this.certFile != null && this.certFile.isLoaded()) {
			Log.LOG_DEBUG(TAG,"PanKeyManager: \tUse partner cert file");
      		this.usingPartnerCert = true;
			return this.certFile.getAlias();
		}

		Log.LOG_DEBUG(TAG, "PanKeyManager: \tCert is not selected");
		PanHttpsClient.setNeedRequestClientCertAlias(true);
		return null;
	}
	
	public Principal[] getIssuers() {
		return this.issuers;
	}

	/**
	 * True only after getPrivateKey took a key from KeyChain; the file path never sets these
	 * flags, so it reports false.
	 */
	public boolean isKeyUsable() {
		return this.aliasKeyFound && this.keyFound;
	}

	public boolean isKeyMissing() {
        return this.keyMissing;
	}

	/**
	 * Resets the flags and issuers, then picks the source. A non-empty digest means a PKCS12 file,
	 * which is created on first use and reloaded only if the digest changed; otherwise any file
	 * held is closed. The alias is stored either way, and chooseClientAlias gives it priority over
	 * the file.
	 */
	public void setCertificate(ConnectionConfig connConfig, String alias) {
		this.certAlias = alias;
		this.aliasKeyFound = false;
		this.keyFound = false;
		this.issuers = null;
		this.keyMissing = false;
		// The strict FIPS check is relaxed only when OCSP checking is on and this is not a portal
		// prelogin.
		if(G.reg.isOcspCheckEnabled() && ! connConfig.portalPrelogin) {
			this.checkFipsStrict = false;
		}

		if (!StringUtils.isNullOrEmpty(connConfig.certMd5)) {
			Log.LOG_DEBUG(TAG, "PanKeyManager: Use cert file");
	        if (this.certFile == null) {
				this.certFile = new PanCertFile();
			}
			this.certFile.reload(connConfig);
		} else {
			if (!StringUtils.isNullOrEmpty(this.certAlias)) {
				Log.LOG_DEBUG(TAG, "PanKeyManager: Use cert alias: " + this.certAlias);
			}
			
			closeCertFile();
		}
	}

	/**
	 * With a KeyChain alias set, the chain comes from KeyChain for the alias passed in, and errors
	 * give null; otherwise it comes from the file only while usingPartnerCert is true, and is null
	 * in every other case.
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		Log.LOG_DEBUG(TAG, "PanKeyManager: getCertificateChain for alias: " + alias);
        X509Certificate[] certChain;
        
		if (!StringUtils.isNullOrEmpty(this.certAlias)) {
			try {
				certChain = KeyChain.getCertificateChain(G.appContext, alias);
			} 
			
			catch (KeyChainException e) {
	            Log.LOG_ERROR(TAG, "PanKeyManager: err: " + e.toString());
				certChain = null;
	        } 
			
			catch (InterruptedException e) {
	            Log.LOG_ERROR(TAG, "PanKeyManager: err: " + e.toString());
				certChain = null;
	        }
		}
		else {
			if (this.usingPartnerCert) {
				certChain = this.certFile.getCertificateChain();
			}
			else {
				certChain = null;
			}
		}

        return certChain;
	}

	/**
	 * Follows the same source order as getCertificateChain and returns the key only if
	 * checkClientCertificate passes; a failed check returns null while keyFound stays true.
	 */
	@Override
	public PrivateKey getPrivateKey(String alias) {
		Log.LOG_DEBUG(TAG, "PanKeyManager: getPrivateKey for alias: " + alias);
		PrivateKey pkey;
		
		if (!StringUtils.isNullOrEmpty(this.certAlias)) {
			// Set before the lookup, so isKeyUsable can tell a KeyChain attempt apart from no
			// attempt at all.
			this.aliasKeyFound = true;
			try {
				pkey = KeyChain.getPrivateKey(G.appContext, alias);
				if (pkey != null) {
					this.keyFound = true;
					this.keyMissing = false;
	                try {
	                    checkClientCertificate(alias);
	                } catch (CertificateException e) {
	                    Log.LOG_ERROR(TAG, "PanKeyManager: checkClientCertificate err: " + e.toString());
	                    pkey = null;
	                }
				}
				else {
					Log.LOG_ERROR(TAG, "PanKeyManager: key is not found for alias: " + alias);
					this.keyFound = false;
					this.keyMissing = true;
				}
				
			} 
			
			catch (KeyChainException e) {
	            Log.LOG_ERROR(TAG, "PanKeyManager:KeyChainException err: " + e.toString());
				pkey = null;
			} 
			
			catch (InterruptedException e) {
	            Log.LOG_ERROR(TAG,"PanKeyManager:InterruptedException err: " + e.toString());
				pkey = null;
			}
		}
		else {
			if (this.usingPartnerCert) {
				if (this.certFile != null) {
					pkey = this.certFile.getPrivateKey();
					if (pkey != null) {
	                    try {
	                        checkClientCertificate(alias);
	                    } catch (CertificateException e) {
	                        Log.LOG_ERROR(TAG, "PanKeyManager: checkClientCertificate err: " + e.toString());
	                        pkey = null;
	                    }
					}
				} else {
					pkey = null;
				}
			} else {
				pkey = null;
			}
		}
		
		return pkey;
	}
}
