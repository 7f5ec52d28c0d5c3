package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class LoggingTrustManager implements X509TrustManager
{

   @Override
   public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
   {
      Log.DEBUG("PanTrustManager checkClientTrusted authType " + authType);

   }


   @Override
   public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
   {
      Log.DEBUG("PanTrustManager checkServerTrusted authType " + authType);
   }


   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      Log.DEBUG("PanTrustManager getAcceptedIssuers");
      return new X509Certificate[0];
   }

}
