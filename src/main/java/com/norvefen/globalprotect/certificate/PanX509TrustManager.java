/*
 * Validates TLS peer certificate chains for a connection described by a ConnectionConfig, serving
 * as the X509TrustManager handed to the TLS stack. checkServerTrusted first records the leaf
 * certificate text. It then calls verifyWithCaFile, which accepts the chain if the platform trust
 * managers do and otherwise checks the host name, validity dates and a signed path up to a CA
 * loaded from the app's tca.cer file, or verifyWithSystemStore, which asks only the platform trust
 * managers. Successful CA-file checks are cached per day in G.reg under MD5-derived keys, which
 * isAlreadyVerified reads back. In FIPS mode both client and server checks also pass the PEM chain
 * to native code and keep its numeric result in fipsResult. The ipAddress field starts from the
 * config address and is rewritten during host-name matching, so setConfig must be called again to
 * restore it.
 */
package com.norvefen.globalprotect.certificate;

import android.util.Base64;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanJni;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PanX509TrustManager implements X509TrustManager 
{
	private static final int STATE_INIT = 0;
    private static final int STATE_CHECKING = 1;
    private static final int STATE_VERIFIED = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_PENDING = 4;
    private static final int STATE_SKIPPED = 5;
    private static final int STATE_DONE = 6;
    private static final int STATE_REVOKED = 7;
    private static final int STATE_EXPIRED = 8;

    /**
     * Supplies verifyCert, checkRevoke, disabled, certFile, certPassPhrase and portalPrelogin,
     * which choose the verification path and the FIPS options in checkServerTrusted and
     * checkClientTrusted.
     */
    private ConnectionConfig config;
    /**
     * Host the peer is expected to be: set from config.address by setConfig, stripped of a port or
     * normalized in place by verifyWithCaFile, and also part of the verifier cache key.
     */
    private String ipAddress;
    /**
     * Last integer result of G.panJni.checkFips from either check method; only 4 is accepted, and
     * a failing value stays here after a rejected check.
     */
    public int fipsResult;

    /**
     * Delegates to setConfig so that config and ipAddress are set the same way as on a later
     * reconfiguration.
     */
    public PanX509TrustManager(ConnectionConfig connectionConfig) 
    {
        setConfig(connectionConfig);
        return;
    }

    // Looks up the verifier cache for this CA file, server cert and address for today
    private static boolean isAlreadyVerified(String caFile, String serverCertString, String ip)
    {
        // All three registry flags must read "yes": one keyed by the certificate text hash, one by
        // the CA file content hash, and a combined key that also holds the address and today's
        // stamp, so a hit lasts only for the current calendar day. A null hash from either source
        // counts as not verified.
        String certMd5String = md5Hex(serverCertString);
        if(certMd5String == null)
        {
        	return false;
        }

        String val = G.reg.getString("VerifiedserverCert_" + certMd5String);
        if(val.equals("yes") == false) {
            return false;
        }

        String caMd5String = CertificateUtil.computeFileMd5(caFile);
        if(caMd5String == null)
        {
            return false;
        }

        val = G.reg.getString("VerifiedCaFile_" + caMd5String);
        if(val.equals("yes") == false)
        {
            return false;
        }

        String dateStamp = PanX509TrustManager.dateStamp();
        val = G.reg.getString("ca_" + caMd5String + "_cert_" + certMd5String + "_addr_" + ip + dateStamp);
        if(val.equals("yes"))
        {
            Log.DEBUG("Verifier cache, cert from " + ip + " already verified before\n");
        	return true;
        }
        else
        {
            Log.DEBUG("Verifier cache, cert from " + ip + " not verified, verify it now " + dateStamp + "\n");
        }

        return false;
    }

    /**
     * Splits a PEM file into up to 20 certificate strings, one per END CERTIFICATE line. Lines
     * accumulate in the current slot, and an END RSA PRIVATE KEY line empties that slot so key
     * blocks are dropped. Example: a file of cert, key, cert yields two entries, because the key
     * lines are cleared from slot 1 before the second certificate fills it. Text after the last
     * END CERTIFICATE is not returned.
     */
    private String[] loadCaCerts(String caFile) throws IOException, FileNotFoundException
    {
        String pemCerts[] = new String[20];
        for(int i = 0; i < 20; i++)
            pemCerts[i] = "";

        int k = 0;
        try
        {
            FileReader filereader = new FileReader(caFile);
            BufferedReader bufferedreader = new BufferedReader(filereader);
            String line;
            k = 0;
            do
            {
            	if((line = bufferedreader.readLine()) == null)
            		break;
                Log.DEBUG(line);
            	pemCerts[k] += line + "\n";
            	if(line.contains("END CERTIFICATE"))
            	{
            		k++;
            	}
            	else if (line.contains("END RSA PRIVATE KEY"))
            	{
                    pemCerts[k] = "";
            	}
            } while(true);
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // A missing file propagates so that verifyWithCaFile can report it as a missing trust
            // anchor; other read errors fall through and return the certificates completed so far.
            throw filenotfoundexception;
        }
        catch(IOException ioexception)
        {
            // keep the certificates read so far
        }
        // Only the k completed blocks are copied, so an empty or certificate-free file yields a
        // zero-length array.
        String[] certs = new String[0];
        if(k > 0)
        {
            certs = new String[k];
            System.arraycopy(pemCerts, 0, certs, 0, k);
        }
        
        return certs;
    }

    /**
     * Hex of the MD5 digest via BigInteger, which drops leading zeros, so the result can be
     * shorter than 32 characters; it is used only as a registry key fragment, so reads and writes
     * must both go through this method. Returns null if hashing fails.
     */
    private static String md5Hex(String message)
    {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.update(message.getBytes(), 0, message.length());
            String md5dig = new BigInteger(1, md.digest()).toString(16);
            return md5dig;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Day stamp for cache keys: month, day and four-digit year in the default time zone, so cached
     * verifications lapse when the local date changes.
     */
    private static String dateStamp()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
    	Date date = new Date();
    	return sdf.format(date);
    }

    /**
     * Colon-separated lowercase hex SHA-1 of the DER encoding, 59 characters for the 20-byte
     * digest; returns an empty string if encoding or hashing fails. checkServerTrusted appends it
     * to the leaf text.
     */
    private static String sha1Fingerprint(X509Certificate x509certificate)
    {
        try
        {
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
            msgDigest.update(x509certificate.getEncoded());
            return toHex(msgDigest.digest());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * Writes the three "yes" flags that isAlreadyVerified requires, using the same key formats;
     * nothing is stored when the CA file hash is null, and only the CA flag is stored when the
     * certificate hash is null.
     */
    private static void rememberVerified(String caLevelFile, String caString, String ip)
    {
        String caMd5String = CertificateUtil.computeFileMd5(caLevelFile);
        if(caMd5String != null )
        {
            G.reg.putString("VerifiedCaFile_" + caMd5String, "yes");
            String certMd5String = md5Hex(caString);
            if(certMd5String != null)
            {
                G.reg.putString("VerifiedserverCert_" + certMd5String, "yes");
	            String dateStamp = dateStamp();
	            G.reg.putString("ca_" + caMd5String + "_cert_" + certMd5String + "_addr_" + ip + dateStamp, "yes");
	            Log.DEBUG("Verifier cache, cert from " + ip + " verified, remember it now " + dateStamp);
            }
        }
    }
    
    /**
     * Wraps the DER bytes in PEM form as a single Base64 line between BEGIN and END markers, the
     * form concatenated into chains for checkFips. If encoding fails, only the BEGIN line has been
     * written, and that is what is returned.
     */
    public static String certToPem(X509Certificate cert)
    {
    	StringWriter str = new StringWriter();
    	try 
    	{
    		str.write("-----BEGIN CERTIFICATE-----\n");
    		str.write(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
    		str.write("\n-----END CERTIFICATE-----\n");
		}
    	catch (CertificateEncodingException e) 
		{
    		e.printStackTrace();
    		Log.ERROR("certToString");
    		Log.ERROR(e.toString());
		}
    	return str.toString();
    }

    /**
     * Accepts the chain if the cache or any platform trust manager does. Otherwise it checks the
     * host name (when config.verifyCert is set), each certificate's dates, and a signed path from
     * the leaf up to a portal CA from tca.cer, then caches the success. Expiry errors from
     * checkValidity are already java.security.cert.CertificateException and pass through the
     * catches below unchanged.
     */
    private void verifyWithCaFile(X509Certificate[] x509Certificates,
    								String authType,
    								String serverCertString) throws java.security.cert.CertificateException
    {
        Log.DEBUG("verify it again CA file");
        try
        {
            String portalCaFile = G.appFileDir + "/tca.cer";
			boolean checkCaOk = false;
            // A cache hit returns before any other step, including host-name matching.
            if(isAlreadyVerified(portalCaFile, x509Certificates[0].toString(), ipAddress))
            {
                Log.DEBUG("AlreadyVerified returned true");
                return;
            }
	        	        
			// Uses the "X509" algorithm with the default key store, and an init failure is
			// swallowed. Acceptance by any one platform manager ends the method successfully and
			// skips the portal CA, host-name and caching steps.
			TrustManagerFactory tmFactory = javax.net.ssl.TrustManagerFactory.getInstance("X509");
			try
			{
				//Init the factory to read the defaults
				tmFactory.init((KeyStore) null);
			}				
			catch (Exception ex)
			{}
			TrustManager[] tms = tmFactory.getTrustManagers();
			Log.DEBUG("checkServerTrustedAgainCAFile: TrustManager, size" + tms.length);
			for(int i = 0 ; i < tms.length; i++)
			{
				if(tms[i] instanceof X509TrustManager)
				{
					try
					{
						((X509TrustManager)tms[i]).checkServerTrusted(x509Certificates, authType);
						Log.DEBUG("verified by system trusted credentials..");
						return;
						
					}
					catch(Exception e)
					{
						Log.DEBUG("checkServerTrustedAgainCAFile: unable to verify, index=" + i);
						Log.DEBUG ("checkServerTrustedAgainCAFile: " + e.getMessage() );
					}
				}
			}

            String[] portalCaStrings = null;
            int caCount;

            Log.DEBUG("proceed to verify server cert against portal CAs...");
            // From here the chain must be traced to a certificate in tca.cer; a missing file
            // becomes the trust-anchor CertificateException in the catch below.
            portalCaStrings = loadCaCerts(portalCaFile);
            Log.DEBUG("cas length=" + portalCaStrings.length);
            caCount = portalCaStrings.length;
            // Parsed with the javax.security.cert API; a malformed block raises
            // javax.security.cert.CertificateException, which the outer catch wraps.
            javax.security.cert.X509Certificate cas[] = new javax.security.cert.X509Certificate[caCount];
            
            for(int ii = 0; ii < portalCaStrings.length; ii++)
            {
            	cas[ii] = javax.security.cert.X509Certificate.getInstance(portalCaStrings[ii].getBytes());
            	Log.DUMP("checkServerTrusted, ca = " + ii + "," + cas[ii].toString());
            	Log.DEBUG("checkServerTrusted, server cert is = " + ii + "," + serverCertString);
            }

            // Host-name matching runs only when verifyCert is set; the validity and CA-path steps
            // that follow run either way.
            if(!config.verifyCert)
	        {
                Log.ERROR("no need to check subject name match again in customized cert verifier..");
	        }
            else
            {
	            //step 1, check subject name
		        String certSubjectDN = x509Certificates[0].getSubjectDN().toString();
		        // Drops the first three characters and cuts at the first comma, which yields the
		        // common name when the DN starts with CN=, e.g. "CN=vpn.example.com, O=Org"
		        // becomes "vpn.example.com".
		        if(certSubjectDN.contains("CN="))
		        {
		        	certSubjectDN = certSubjectDN.substring(3); 
		        	if(certSubjectDN.contains(","))
		        	{
		        		certSubjectDN = certSubjectDN.substring(0, certSubjectDN.indexOf(","));
		        	}
		        }

		        if(NetworkUtils.isIpv6Address(ipAddress) == false)
		        {
		        	//ipv4 or others, strip port number
		        	if(ipAddress.contains(":"))
		        	{
		        		ipAddress = ipAddress.substring(0, ipAddress.indexOf(':'));
		        	}
		        }
		        else
		        {
		        	ipAddress = NetworkUtils.normalizeIpv6(ipAddress);
		        }
		        Log.DEBUG("m_ipAdress=" + ipAddress);
		        // An exact or wildcard match against the common name passes; otherwise the subject
		        // alternative names must contain the address.
		        if(!(ipAddress.equals(certSubjectDN)) && !(matchesWildcard(ipAddress, certSubjectDN)))
		        {

			        //step 2, check alternative subject name
			        boolean found = false;

		        	if(x509Certificates[0].getSubjectAlternativeNames() != null)
		        	{
				        for (Iterator iterator = x509Certificates[0].getSubjectAlternativeNames().iterator(); iterator.hasNext();)
				        {
				            List certAlt = (List) iterator.next();
				
				            // Each entry is a list of type tag and value; only tag 2, a DNS name
				            // compared ignoring case, and tag 7, an IP address compared exactly,
				            // can satisfy the match, while the other tags are only logged.
				            int oid = (Integer) certAlt.get(0);
				            Log.DEBUG("OID=" + oid);
				            if(oid == 0)
				            {
				            	//otherName
				            	Object otherName = certAlt.get(1);
				            	if(otherName != null)
				            	{
				            		Log.DEBUG("altsubjectname=" + otherName.toString());
				            	}
				            }
				            else if(oid == 1)
				            {
				            	//RFC822Name
				            	Log.DEBUG("RFC822Name=" + certAlt.get(1));
				            }
				            else if(oid == 2)
				            {
				            	//DNSName
				            	String dnsName = (String)certAlt.get(1);
				            	Log.DEBUG("DNSName=" + certAlt.get(1));
				            	if(dnsName.equalsIgnoreCase(ipAddress)) 
				            	{
					                found = true;
				                	break;
				            	}
				            }
				            else if(oid == 6)
				            {
				            	//URI
				            	Log.DEBUG("URI=" + certAlt.get(1));
				            }
				            else if(oid == 7)
				            {
				            	//IPAddress
				            	Log.DEBUG("IPAddress=" + certAlt.get(1));
				            	if(((String)certAlt.get(1)).equals(ipAddress))
				            	{
					                found = true;
				                	break;			            		
				            	}
				            }
				        }
		        	}
	
	                // When the parsed names did not match, the certificate text is searched. If it
	                // mentions alternative names, the value from CertificateUtil.getIpAddress, or
	                // from getDnsName when that is null or empty, must equal the address exactly.
	                // Without such text the subject mismatch is final.
	                if(!found)
	                {
                        // fall back to the alternative names in the certificate text
                        if((serverCertString.contains("IP Address:") ||
                           serverCertString.contains("iPAddress[") ||
                           serverCertString.contains("dNSName")) &&
                           serverCertString.contains("Subject Alternative Names"))
                        {
                            String altName = CertificateUtil.getIpAddress(serverCertString);
                            Log.DEBUG("ipAddr1=" + altName);
                            if(altName == null || altName.equals(""))
                            {
                                altName = CertificateUtil.getDnsName(serverCertString);
                                Log.DEBUG("ipAddr2=" + altName);
                            }
                            if(!altName.equals(ipAddress))
                            {
                                throw new java.security.cert.CertificateException("Certificate alt ip not match");
                            }
                        }
                        else
                        {
	                        Log.DEBUG("subject name not match, ca subject=" + certSubjectDN + ", ipaddress is " + ipAddress);
	                        throw new java.security.cert.CertificateException("Certificate subject name not match");
                        }
	                }
		        }
		        else
		        {
		        	Log.DEBUG("subject name matches, ca subject=" + certSubjectDN + ", ipaddress is " + ipAddress);
		        }
            }

	        //step 3, check if this cert is the same as portal server
	        Log.DEBUG("check if cert itself ok, i=" + x509Certificates.length);
	        int i;
	        // Every certificate in the chain, not only the leaf, must be within its validity
	        // dates; CertificateExpiredException or CertificateNotYetValidException goes straight
	        // to the caller.
	        for(i = 0; i < x509Certificates.length; i++)
	        {
	        	x509Certificates[i].toString();
	            x509Certificates[i].checkValidity(new Date());
	            x509Certificates[i].checkValidity(); //here the Certificate class is java.security.cert.Certificate
	            Log.DEBUG("pass expiration check " + i);
	        }
	        // look for the first certificate in the chain that is, or is issued by, a portal CA
	        boolean anchorFound = false;
	        // Finds index i of the lowest certificate that either equals a portal CA byte for byte
	        // or has an issuer DN equal to a CA's subject DN and verifies under that CA's key.
	        // Example: for [leaf, intermediate, root] with the root in tca.cer, i ends at 2; if a
	        // CA in tca.cer issued the intermediate, i is 1.
	        for(i = 0; i < x509Certificates.length; i++)
	        {
	            Log.DEBUG("check " + i + "\n");

	        	boolean isPortalCa = false;
	        	for(int k = 0; k < caCount; k++)
	        	{
		            if(Arrays.equals(cas[k].getEncoded(), x509Certificates[i].getEncoded()))
		            {
		                Log.DEBUG("check 2005");
		                isPortalCa = true;
		                break;
		            }
	        	}
	            if(isPortalCa)
	            {
	                Log.DEBUG("check 2011");
	                anchorFound = true;
	                break;
	            }

	            boolean issuedByPortalCa = false;
	        	for(int k = 0; k < caCount; k++)
	        	{
	        		// Both the DN string and the signature must agree; a matching DN alone is not
	        		// enough.
	        		if(cas[k].getSubjectDN().toString().equals(x509Certificates[i].getIssuerDN().toString())
	        				&& isSignedBy(x509Certificates[i], cas[k].getPublicKey()))
	        		{
	                    issuedByPortalCa = true;
	                    break;
	                }
	        		else
	        		{
	                    Log.DEBUG("wrong, DN not match " + k);		               
	        		}
	        	}
	        	if(issuedByPortalCa == false)
	        	{
	                Log.DEBUG("wrong, none of all DN matchs ");
	                continue;
	        	}
	        	anchorFound = true;
	            break;
	        }
	        if(!anchorFound)
	        {
	            throw new java.security.cert.CertificateException("Trust anchor for certification path not found");
	        }
	        // every certificate below the anchor must be signed by the next one
	        for(int j = 0; j < i; j++)
	        {
	            if(!x509Certificates[j].getIssuerDN().toString().equals(x509Certificates[j + 1].getSubjectDN().toString())
	                    || !isSignedBy(x509Certificates[j], x509Certificates[j + 1].getPublicKey()))
	            {
	                throw new java.security.cert.CertificateException("Certificate chain not verified");
	            }
	        }

            Log.DUMP("check if cert expired tag now");
            // serverCertString is the leaf's toString text plus its fingerprint, so any occurrence
            // of "expired" in that text rejects the chain.
            if(serverCertString.contains("expired"))
            {
                throw new java.security.cert.CertificateException("Certificate expired");
            }
            // Only when Log.IsMITMEnabled() is true, the leaf must also be signed directly by one
            // of the portal CAs; the CAs are tried in order, and the first key that verifies ends
            // the search.
            if(Log.IsMITMEnabled())
            {
	            if(x509Certificates.length > 0)
	            {
	            	X509Certificate serverCert = x509Certificates[0];
	            	int k;
		        	for(k = 0; k < caCount; k++)
		        	{
		        		try 
		        		{
		        			if(cas[k] != null)
		        			{
		        				if(cas[k].getPublicKey() != null)
		        				{
						        	Log.DEBUG("cas leng = " + caCount + ",k=" + k + ", the sign alg is " + cas[k].getSigAlgName() + ", cert alg is " + serverCert.getSigAlgName());
						        	PublicKey caKey = cas[k].getPublicKey();
						        	if(caKey != null)
						        	{
						        		serverCert.verify(caKey);
						        		checkCaOk = true;
										break;
						        	}
		        				}
		        			}
		        		}
		        		catch (SignatureException e1) 
		        		{
							Log.PrintExceptionStack(e1);
						}
		        		catch (java.security.cert.CertificateException e2) 
		        		{
							Log.PrintExceptionStack(e2);								
						} 
		        		catch (InvalidKeyException e3) 
		        		{
							Log.PrintExceptionStack(e3);
						}
		        		catch (Exception e) 
		        		{
		        			Log.PrintExceptionStack(e);
		        			
			        		// A padding failure moves on to the next CA. Missing-algorithm and
			        		// missing-provider errors are rethrown and become wrapped
			        		// CertificateExceptions in the outer catch. Any other error is logged
			        		// and the loop continues.
			        		if(e.toString().startsWith("javax.crypto.BadPaddingException"))
			        		{
			        			continue;
							}
			        		if(e.toString().contains("NoSuchAlgorithmException"))
			        		{
			        			Log.ERROR(e.toString());
			        			e.printStackTrace();
			        			throw (NoSuchAlgorithmException) e;
			        		}
			        		if(e.toString().contains("NoSuchProviderException"))
			        		{
			        			Log.ERROR(e.toString());
			        			e.printStackTrace();
			        			throw (NoSuchProviderException) e;
			        		}
			        		Log.PrintExceptionStack(e);
			        		e.printStackTrace();
		        		}
		        	}
		        	if(!checkCaOk)
		            {
		                // k equals caCount here, since the loop ran to its end without a match;
		                // the outer catch turns this into a CertificateException naming the host.
		                throw new SignatureException("cert not verified" + k);
		            }
	            }
            }

	        // Reached only after every check passes; records the CA file, the certificate text and
	        // the now-stripped address for today.
	        rememberVerified(portalCaFile, serverCertString, ipAddress);
	        
	        return;
        }
        catch(FileNotFoundException exception)
        {
            Log.DEBUG("1322");
            exception.printStackTrace();
            Log.ERROR(exception.toString());
            // A missing tca.cer is reported as an absent trust anchor rather than as an I/O error.
            throw new java.security.cert.CertificateException("CertPathValidatorException:,Trust anchor for certification path not found");
        }
        catch(IOException exception)
        {
            Log.DEBUG("1328");
            exception.printStackTrace();
            Log.ERROR(exception.toString());
            throw new java.security.cert.CertificateException(exception);
        }
        catch(javax.security.cert.CertificateException exception)
        {
            Log.ERROR(exception.toString());
            exception.printStackTrace();
            throw new java.security.cert.CertificateException(exception);
        }
        catch(NoSuchAlgorithmException exception)
        {
            Log.ERROR(exception.toString());
            exception.printStackTrace();
            throw new java.security.cert.CertificateException(exception);
        }
        catch(NoSuchProviderException exception)
        {
            Log.ERROR(exception.toString());
            exception.printStackTrace();
            throw new java.security.cert.CertificateException(exception);
        }
        catch(SignatureException exception)
        {
            Log.ERROR("1392, " + exception.toString());
            exception.printStackTrace();
            // Every signature failure, including the one from the leaf-signature check above, is
            // reported with the host name in place of the original message.
            throw new java.security.cert.CertificateException("Signature was not verified, Hostname:" + ipAddress);
        }
    }

    /**
     * Checks the chain against the platform default trust managers only. With checkRevoke set, the
     * leaf's dates and text are checked first, even when verifyCert is off; with verifyCert off,
     * nothing else is checked.
     */
    private void verifyWithSystemStore(X509Certificate ax509Certificate[], String authType)
            throws java.security.cert.CertificateException
    {
        Log.DEBUG("verify it again cert store ");
        try
        {
        	if(config.checkRevoke)
        	{
        		Log.DEBUG("verify it for revoke now, cert=" + ax509Certificate[0].toString());
        		ax509Certificate[0].checkValidity();
        		if(ax509Certificate[0].toString().contains("expired"))
        		{
        			throw new java.security.cert.CertificateException("Certificate expired");
        		}
        	}
        	if(!config.verifyCert)
	        {
                return;
	        }			
	        
			// Default-algorithm factory over the system key store. The first X509TrustManager that
			// accepts ends the method; if all of them reject, the last rejection is rethrown.
			TrustManagerFactory tmFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			Exception lastError = null;
			tmFactory.init((KeyStore) null);
			TrustManager[] tms = tmFactory.getTrustManagers();  
			for(int i = 0; i < tms.length; i++) 
			{
				if(tms[i] instanceof X509TrustManager)
				{
					Log.DEBUG("verify cert " + tms[i].toString() + "\n" + " chain is: " + ax509Certificate.toString());
					Log.DEBUG("cert: " + ax509Certificate[0].toString());
					try
					{
						((X509TrustManager)tms[i]).checkServerTrusted(ax509Certificate, authType);
						Log.DEBUG("verify cert success!");
						return;
					}
					catch(Exception e)
					{
						lastError = e;
						Log.ERROR("error 1207, index=" + i);
						Log.ERROR(e.toString());
					}
				}
			}
			// no trust manager accepted the chain
			if(lastError != null)
			{
				// lastError holds the most recent rejection; when it is a CertificateException,
				// the first catch below logs it and passes it on unchanged.
				throw lastError;
			}
	    	} 
        catch (CertificateException ex1) 
        {
	    	ex1.printStackTrace();
	    	Log.ERROR("error 893");
	    	Log.ERROR(ex1.toString());
	    	throw ex1;
	    }
	    catch (NoSuchAlgorithmException ex2) 
	    {
	    	ex2.printStackTrace();
	    	Log.ERROR("error 1043");
	    	Log.ERROR(ex2.toString());
	    }
	    catch (KeyStoreException ex3) 
	    {
	    	ex3.printStackTrace();
	    	Log.ERROR("error 1048");
	    	Log.ERROR(ex3.toString());
    	}
    	catch (Exception ex) 
    	{
	    	ex.printStackTrace();
	    	Log.ERROR("error 1237");
	    	Log.ERROR(ex.toString());
    	}
    }

    /**
     * Two lowercase hex digits per byte, joined by colons with no trailing colon; e.g. bytes 0x0A
     * and 0xFF give "0a:ff".
     */
    private static String toHex(byte bytes[])
    {
        char hexchars[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder hexStrBuilder = new StringBuilder(2 * bytes.length);
        for(int i = 0; i < bytes.length; i++)
        {
            hexStrBuilder.append(hexchars[(bytes[i] & 0xf0) >> 4]);
            hexStrBuilder.append(hexchars[bytes[i] & 0xf]);
            if(i < bytes.length - 1)
                hexStrBuilder.append(':');
        }

        return hexStrBuilder.toString();
    }

    /**
     * Reports whether key verifies the signature on cert; any failure, including an unsupported
     * algorithm, yields false instead of an exception.
     */
    private static boolean isSignedBy(X509Certificate cert, PublicKey key)
    {
        try
        {
            cert.verify(key);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Splits the pattern at '*'. With no asterisk it is plain equality, and a trailing asterisk
     * also falls here because split drops trailing empty parts. More than one asterisk gives
     * false. Otherwise the host must end with the text after the asterisk, and the part before it
     * must hold no dot, so "*.example.com" matches "vpn.example.com" but not "a.b.example.com".
     */
    private static boolean matchesWildcard(String host, String pattern)
    {
        String parts[] = pattern.split("\\*");
        if(parts.length == 1)
            return host.equals(pattern);
        if(parts.length > 2)
            return false;
        String suffix = parts[1];
        if(host.endsWith(suffix))
            return !host.substring(0, host.indexOf(suffix)).contains(".");
        else
            return false;
    }

    /**
     * Every X509TrustManager from the platform defaults must accept the chain, since a rejection
     * inside the loop is not caught there. In FIPS mode the whole chain then goes to checkFips as
     * concatenated PEM, and only a parsed result of 4 passes. Any failure, including a non-numeric
     * result, is rethrown wrapped in a CertificateException.
     */
    @Override
    public void checkClientTrusted(X509Certificate ax509certificate[], String authType)
            throws java.security.cert.CertificateException
    {
        Log.DEBUG("checkClientTrusted, verify client cert");
        try
        {
        	TrustManagerFactory tmFactory = javax.net.ssl.TrustManagerFactory.getInstance("X509");
        	tmFactory.init((KeyStore) null);
        	TrustManager[] tms = tmFactory.getTrustManagers();
        	for(int i = 0; i < tms.length; i++) 
        	{
        		if(tms[i] instanceof X509TrustManager)
        		{
        			((X509TrustManager)tms[i]).checkClientTrusted(ax509certificate,authType);
        		}
        	}
            if (G.reg.isFipsMode() == true) {
                String pemChain = "";
                for (int i = 0; i < ax509certificate.length; i++) {
                    pemChain += certToPem(ax509certificate[i]);
                    Log.DEBUG("checkClientTrusted: index " + i);
                }
                // bSkipOcspIfCachedCertPreprovisioned becomes true when OCSP checking is disabled
                // or config.portalPrelogin is set; checkFips receives both it and the OCSP
                // setting.
                boolean bSkipOcspIfCachedCertPreprovisioned = false;
                if (!G.reg.isOcspCheckEnabled() || config.portalPrelogin) {
                    bSkipOcspIfCachedCertPreprovisioned = true;
                }
                String log = "checkClientTrusted: checkFips chain.length " + ax509certificate.length + ", ret ";
                String ret = G.panJni.checkFips(pemChain, PanJni.CERT_CLIENT, bSkipOcspIfCachedCertPreprovisioned, G.reg.isOcspCheckEnabled());
                Log.DEBUG(log + ret);
                fipsResult = Integer.parseInt(ret);
                if (fipsResult != 4) {
                    Log.DEBUG("checkClientTrusted: checkFips failed");
                    throw new java.security.cert.CertificateException("FIPS check failed");
                }
                Log.DEBUG("checkClientTrusted: checkFips successful");
            }
        }
        catch (Exception ex1)
        {
        	ex1.printStackTrace();
	    	Log.ERROR("checkClientTrusted error:");
	    	Log.ERROR(ex1.toString());
	    	throw new java.security.cert.CertificateException(ex1);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate ax509certificate[], String authType)
            throws java.security.cert.CertificateException
    {
        // The leaf's text with a SHA-1 fingerprint line is stored in G.reg before any check, so it
        // is recorded even when verification is skipped or fails; the same string feeds the expiry
        // and alternative-name text checks in verifyWithCaFile.
        String serverCert = ax509certificate[0].toString()  + "\n" + "fingerprint=" + sha1Fingerprint(ax509certificate[0]);
        Log.DEBUG("checkServerTrusted: m_lastServerCertString =  " + serverCert);
        Log.DEBUG("checkServerTrusted: bVerifyServerCert  " + (config.verifyCert ? "true" : "false"));

        G.reg.setLastServerCertString(serverCert);
        boolean bFips = G.reg.isFipsMode();

        // With verifyCert off the method returns here, so the FIPS check below is skipped as well.
        if (config.verifyCert == false) {
            Log.DEBUG("checkServerTrusted: not need to verify server cert!");
            return;
        }
        else
        {
            Log.DEBUG("checkServerTrusted: verify server cert now! certFilename="+config.certFile+", pass=xxx, revoke="+config.checkRevoke);
            // Path choice: checkRevoke set or disabled false uses the portal CA file; otherwise a
            // missing cert file or a pass phrase that is null or the literal "NULL" uses only the
            // system store; any other case uses the CA file.
            if( (config.checkRevoke == true) || (config.disabled == false) )
            {
            	verifyWithCaFile(ax509certificate, authType, serverCert);
            }
            else if ( (config.certFile == null) || (config.certPassPhrase == null) || config.certPassPhrase.equals("NULL"))
            {
                verifyWithSystemStore(ax509certificate, authType);
            }
            else
            {
                verifyWithCaFile(ax509certificate, authType, serverCert);
            }
        }

        if (bFips) {
            Log.DEBUG("checkServerTrusted: server chain.length " + ax509certificate.length);

            String pemChain = "";
            for (int i = 0; i < ax509certificate.length; i++) {
                pemChain += certToPem(ax509certificate[i]);
                Log.DEBUG("checkServerTrusted: server index " + i);
            }

            // A single-certificate chain is extended with the first platform-accepted issuer whose
            // subject DN string equals the leaf's issuer DN, so the native check also receives the
            // issuer.
            if (ax509certificate.length == 1) {
                String issuer = ax509certificate[0].getIssuerDN().toString();
                Log.DEBUG("checkServerTrusted: cert issuer " + issuer);
                if (issuer.length() > 0) {
                    X509Certificate[] issuers = getAcceptedIssuers();
                    if (issuers != null) {
                        Log.DEBUG("checkServerTrusted: issuer chain length " + issuers.length);
                        for (int j = 0; j < issuers.length; j++) {
                            String issuerDn = issuers[j].getSubjectDN().toString();
                            Log.DUMP("checkServerTrusted: issuer dn " + issuerDn + " index " + j);
                            if (issuerDn.equals(issuer)) {
                                Log.DEBUG("checkServerTrusted: found issuers index " + j);
                                pemChain += certToPem(issuers[j]);
                                break;
                            }
                        }
                    }
                }
            }

            boolean bSkipOcspIfCachedCertPreprovisioned = false;
            if (!G.reg.isOcspCheckEnabled() || config.portalPrelogin) {
                bSkipOcspIfCachedCertPreprovisioned = true;
            }
            // Same pass rule as for client chains: any result other than 4 rejects the connection,
            // while a non-numeric reply raises NumberFormatException, which is not wrapped here.
            String ret = G.panJni.checkFips(pemChain, PanJni.CERT_SERVER, bSkipOcspIfCachedCertPreprovisioned, G.reg.isOcspCheckEnabled());
            Log.DEBUG("checkServerTrusted: checkFips ret " + ret);
            fipsResult = Integer.parseInt(ret);
            if (fipsResult != 4) {
                Log.DEBUG("checkServerTrusted: checkFips failed");
                throw new java.security.cert.CertificateException("FIPS check failed");
            }
            Log.DEBUG("checkServerTrusted: checkFips successful");
        }
    }

    /**
     * Returns the accepted issuers of the first platform X509TrustManager that answers without
     * throwing, or null if the factory cannot be built or none answers; checkServerTrusted tests
     * for that null.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        Log.DEBUG("getAcceptedIssuers ");
        X509Certificate ax509certificate[] = null;
        try
        {
            TrustManagerFactory tmFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init((KeyStore) null);
            TrustManager[] tms = tmFactory.getTrustManagers();
            for(int i = 0; i < tms.length; i++)
    		{
    			if(tms[i] instanceof X509TrustManager)
    			{
    				try
					{
    					ax509certificate = ((X509TrustManager)tms[i]).getAcceptedIssuers();
					}
    				catch (Exception e)
					{
						Log.ERROR("getAcceptedIssuers error, index=" + i);
						Log.ERROR(e.toString());
						continue;
					}
		            Log.DEBUG("getAcceptedIssuers found the accepted issuers.");
    				break;
    			}
    		}
        }
    	catch (NoSuchAlgorithmException e) 
    	{
			e.printStackTrace();
			Log.ERROR("getAcceptedIssuers error NoSuchAlgorithmException");
			Log.ERROR(e.toString());

    	}
    	catch (KeyStoreException e)
		{
			e.printStackTrace();
			Log.ERROR("getAcceptedIssuers error KeyStoreException");
			Log.ERROR(e.toString());
		}
    	catch (Exception e)
		{
			e.printStackTrace();
			Log.ERROR("getAcceptedIssuers error Exception");
			Log.ERROR(e.toString());
		}
        return ax509certificate;
    }

	/**
	 * Also resets ipAddress from config.address, undoing any port stripping or normalization left
	 * by an earlier verifyWithCaFile call.
	 */
	public void setConfig(ConnectionConfig config) {
		this.config = config;
		this.ipAddress = config.address;
	}
}
