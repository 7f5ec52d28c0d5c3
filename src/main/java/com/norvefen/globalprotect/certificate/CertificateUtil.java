/*
 * Pulls tagged fields out of a multi-line text dump of a certificate, builds a readable summary
 * from them, hashes files with MD5 and logs TLS defaults. Every field lookup goes through
 * extractField, which finds the first occurrence of a tag, skips whitespace and returns either a
 * bracketed value or the rest of the line. getCertSummary combines the subject, issuer, validity
 * and fingerprint lookups into one text block. describeSession, computeFileMd5 and logSslInfo each
 * work on their own, and the class keeps no state beyond a constant log tag.
 */
package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;

import javax.net.ssl.SSLContext;

public class CertificateUtil
{
   /**
    * Tag for the direct android.util.Log calls in logSslInfo, separate from the tags the project's
    * Log wrapper adds.
    */
   private static final String TAG = "PanGP";

   /**
    * Compose a human-readable summary of client-certificate selection.
    */
   public static String describeSession(Principal[] chain, String keyType, String host,
                                        int port)
   {
      // Builds "protocol=<keyType>, hostName=<host>, portNumber=<port>"; for example "RSA", "gw"
      // and 443 give "protocol=RSA, hostName=gw, portNumber=443".
      String description = "";

      description += "protocol=";

      description += keyType;

      description += ", hostName=";

      description += host;

      description += ", portNumber=";

      description += port;

      return description;

   }

   public static String getDnsName(String certDescription)
   {
      // Returns the value after the first "dNSName[2]:" tag, or null when the tag does not appear.
      return extractField(certDescription, "dNSName[2]:");
   }


   public static String getIpAddress(String certDescription)
   {
      // The "iPAddress[7]:" form is tried first, and "IP Address:" only when that tag is absent;
      // the result can still be null, and it is logged either way.
      String value = extractField(certDescription, "iPAddress[7]:");

      if (value == null)
      {
         value = extractField(certDescription, "IP Address:");
      }
      Log.DEBUG("GetAltIpFromCert=" + value);
      return (value);

   }

   private static String extractFingerprint(String certDescription)
   {
      // Takes everything after the first "fingerprint=" up to the end of the whole string, not
      // just to the end of the line, so the fingerprint has to be the last field in the
      // description.
      return certDescription.substring(certDescription.indexOf("fingerprint=") + "fingerprint=".length());
   }

   private static String getIssuerLine(String certDescription)
   {
      return extractField(certDescription, "Issuer:");
   }


   public static String computeFileMd5(String filePath)
   {

      // Stays null when anything fails, which is how callers detect an error.
      String ret = null;

      InputStream is = null;

      try
      {

         MessageDigest md = MessageDigest.getInstance("MD5");

         is = new FileInputStream(filePath);

         byte[] buffer = new byte[8192];

         int read;

         // Reads in 8 KB chunks and stops when read returns 0 or -1 (end of stream).
         while ((read = is.read(buffer)) > 0)
         {
            md.update(buffer, 0, read);
         }


         byte[] md5sum = md.digest();

         // BigInteger with signum 1 treats the digest as positive, and %032x pads it to 32 hex
         // digits, so leading zero bytes survive: a digest starting 0x00 0x1f prints as "001f...".
         ret = String.format("%032x", new BigInteger(1, md5sum));

      }
      catch (Exception e)
      {
         // on failure the result stays null
      }
      finally
      {
         // The stream is closed whether hashing succeeded or not; a failure to close is only
         // printed and does not change the result.
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      return ret;


   }

   public static String getCertSummary(String certDescription)
   {
      // Returns null when the description is null or has no "Subject:" field.
      if (certDescription == null)
      {
         return null;
      }
      String issuedToLine = getSubjectLine(certDescription);
      if (issuedToLine == null)
      {
         return null;
      }
      // Keeps the text after the first '=', so "CN=gw" becomes "gw"; with no '=', indexOf gives -1
      // and the start becomes 0, which keeps the whole line.
      String issuedTo = issuedToLine.substring(issuedToLine.indexOf('=') + 1);
      String issuedBy = getIssuerLine(certDescription);
      issuedBy = issuedBy.substring(issuedBy.indexOf('=') + 1);
      // Produces four lines: issued to, issued by, the raw validity value, and the fingerprint
      // after "Fingerprint(SHA1):".
      return "Issued to: " + issuedTo + "\n" + "Issued by: " + issuedBy + "\n" + "Validity " + getValidityLine(certDescription) + "\n Fingerprint(SHA1):"
              + extractFingerprint(certDescription);
   }

   private static String getSubjectLine(String certDescription)
   {
      return extractField(certDescription, "Subject:");
   }

   private static String getValidityLine(String certDescription)
   {
      return extractField(certDescription, "Validity:");
   }

   /**
    * Only the first occurrence of the tag counts, so a later repeat of the same tag is ignored.
    */
   private static String extractField(String certDescription, String tag)
   {
      String value = null;

      if (certDescription.contains(tag))
      {
         // position points at the first character after the tag.
         int position = certDescription.indexOf(tag) + tag.length();

         char[] charArray = certDescription.toCharArray();

         // skip whitespace after the tag
         while ((position < charArray.length) && isWhitespace(charArray[position]))
         {
            ++position;
         }

         int end = position;


         // A value starting with '[' is read up to the matching ']': "Validity: [From A, To B]"
         // gives "From A, To B". Any other value runs to the line end: "Subject: CN=gw\n" gives
         // "CN=gw".
         if (position < charArray.length && '[' == charArray[position])
         {
            // Skips the '[' so that neither bracket ends up in the returned value.
            end = ++position;

            // a bracketed value ends at the closing ']'
            while (charArray[end] != ']')
            {
               ++end;
            }
         }
         else
         {
            // a plain value ends at the end of the line
            while (charArray[end] != '\n')
            {
               ++end;
            }
         }

         // end points at the terminator (']' or '\n'), and substring excludes it.
         value = certDescription.substring(position, end);
      }

      return value;
   }

   /**
    * Only space, tab and newline count as whitespace here.
    */
   private static boolean isWhitespace(int i)
   {
      return ' ' == i || '\t' == i || '\n' == i;
   }

   /**
    * Print system certificate store name.
    *
    * Print out what SSL/TLS algorithm is supported.
    */
   public static void logSslInfo()
   {
      try
      {
         // System properties are logged as they are; a property that is not set shows up as
         // "null".
         android.util.Log.d(TAG, "system store name is" + System.getProperty("javax.net.ssl.KeyStore"));
         android.util.Log.e(TAG, "https.cipherSuites = " + System.getProperty("https.cipherSuites") + ", it is not working!");

         // "Default" is the platform's preconfigured SSLContext; each cipher suite in its default
         // parameters is logged, and a NoSuchAlgorithmException is printed rather than thrown.
         SSLContext sslcontext = SSLContext.getInstance("Default");
         Log.DEBUG("ssl context for tls 1.2 is " + sslcontext);

         String ciphers[] = sslcontext.getDefaultSSLParameters().getCipherSuites();
         for (int i = 0; i < ciphers.length; i++)
         {
            Log.DEBUG("support " + ciphers[i]);
         }
      }
      catch (NoSuchAlgorithmException e)
      {
         e.printStackTrace();
      }
   }
}
