/*
 * Builds a connection's settings from a flat configuration string of key and value tokens split on
 * space, comma and '='. create runs the constructor and then parse, which walks the tokens in
 * order. Each recognised key takes the next token as its value through readString, readYesNo or
 * readInt, and each unrecognised key throws one token away. Once "PanHttpsLite" has been seen,
 * four more keys are honoured: TaskID, ContentType, FileUpload and SpeedTestMode. The fields are
 * public and keep their initial defaults for any key that never appears.
 */
package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.util.DelimitedTokenizer;
import com.norvefen.globalprotect.util.Log;

public class ConnectionConfig
{
   /**
    * Stays 443 unless a "port" key supplies another value.
    */
   public int port = 443;
   public String address;
   public String path;
   public String serverHostName;
   /**
    * Defaults to true; a "bVerifyCert" key with any value other than "yes" sets it to false.
    */
   public boolean verifyCert = true;
   public boolean checkRevoke = false;
   public boolean scepCert = false;
   public String certFile;
   public String certPassPhrase;
   public String certMd5;
   public String proxyUser;
   public String proxyPass;
   public boolean disabled = false;
   public boolean portalPrelogin = false;
   public boolean gatewayPrelogin = false;
   public String taskId;
   public String contentType;
   public boolean fileUpload;
   public boolean speedTestMode;


   /**
    * Private, so instances come only from create, which guarantees that parse has run.
    */
   private ConnectionConfig(String address, String path)
   {
      this.address = address;
      this.path = path;
   }

   private Boolean readYesNo(DelimitedTokenizer st)
   {
      // Only the exact lowercase "yes" gives true; "YES", "true" or a missing token (null) all
      // give false.
      if ("yes".equals(st.nextToken()))
      {
         return true;
      }
      else
      {
         return false;
      }
   }


   public static ConnectionConfig create(String address, String path, String config)
   {
      ConnectionConfig result = new ConnectionConfig(address, path);
      result.parse(config);
      return result;
   }


   private int readInt(DelimitedTokenizer st)
   {
      String val = st.nextToken();
      // A missing or non-integer value makes parseInt throw NumberFormatException, which escapes
      // through parse and create.
      return Integer.parseInt(val);
   }


   private String readString(DelimitedTokenizer st)
   {
      String val = st.nextToken();
      // The literal "NULL" and running out of tokens both give null.
      if (val == null || "NULL".equals(val))
      {
         return null;
      }
      else
      {
         return val;
      }
   }


   private void parse(String config)
   {
      // Keys and values are expected to alternate, so "port=8443,bVerifyCert=no" sets port to 8443
      // and verifyCert to false.
      DelimitedTokenizer st = new DelimitedTokenizer(config, " ,=");
      boolean httpsLite = false;
      while (true)
      {
         String token = st.nextToken();
         // The loop ends when the tokenizer has no more tokens.
         if (token == null)
         {
            break;
         }
         if (token.equals("pszServerHostName"))
         {
            serverHostName = readString(st);
         }
         else if (token.equals("certFileName"))
         {
            certFile = readString(st);
         }
         else if (token.equals("certPassPhrase"))
         {
            certPassPhrase = readString(st);
         }
         else if (token.equals("certMD5"))
         {
            certMd5 = readString(st);
         }
         else if (token.equals("bVerifyCert"))
         {
            verifyCert = readYesNo(st);
         }
         else if (token.equals("CheckRevoke"))
         {
            checkRevoke = readYesNo(st);
         }
         else if (token.equals("bScepCert"))
         {
            scepCert = readYesNo(st);
            Log.LOG_INFO("PanService", "bScepCert=" + scepCert);
         }
         else if (token.equals("port"))
         {
            port = readInt(st);
         }
         else if (token.equals("ProxyUser"))
         {
            proxyUser = readString(st);
         }
         else if (token.equals("ProxyPass"))
         {
            proxyPass = readString(st);
         }
         else if (token.equals("PanHttpsLite"))
         {
            // The value of PanHttpsLite is discarded; only the key's presence sets the flag, so a
            // TaskID that appears before PanHttpsLite is skipped as unknown.
            readString(st);
            httpsLite = true;
         }
         else
         {
            // skip the values of unused parameters
            if (httpsLite)
            {
               // These four keys are honoured only after PanHttpsLite has appeared earlier in the
               // string.
               if (token.equals("TaskID"))
               {
                  taskId = readString(st);
               }
               else if (token.equals("ContentType"))
               {
                  contentType = readString(st);
               }
               else if (token.equals("FileUpload"))
               {
                  fileUpload = readYesNo(st);
               }
               else if (token.equals("SpeedTestMode"))
               {
                  speedTestMode = readYesNo(st);
               }
               else
               {
                  // Consuming exactly one value token keeps the next token lined up as a key.
                  skipToken(st);
               }
            }
            else
            {
               skipToken(st);
            }
         }
      }
   }


   private void skipToken(DelimitedTokenizer st)
   {
      st.nextToken();
   }
}
