/*
 * An X509TrustManager that logs each callback and, for server chains, hands the decision to the
 * platform's default trust manager. checkServerTrusted builds a new factory on every call,
 * initialised from the system trust store, and asks that factory's first trust manager. If the
 * delegate rejects the chain, its CertificateException passes straight to the caller.
 */
package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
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
      try
      {
         TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore makes the factory use the platform's default CA store.
         tmFactory.init((KeyStore) null);
         ((X509TrustManager) tmFactory.getTrustManagers()[0]).checkServerTrusted(cert, authType);
      }
      catch (NoSuchAlgorithmException | KeyStoreException e)
      {
         // Setup failures are wrapped so callers only ever see a CertificateException.
         throw new CertificateException(e);
      }
   }


   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      Log.DEBUG("PanTrustManager getAcceptedIssuers");
      // Returns a new empty array, so no accepted issuers are advertised.
      return new X509Certificate[0];
   }

}
