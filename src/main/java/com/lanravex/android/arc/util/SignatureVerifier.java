/*
 * Works with APK signing certificates. One method hex-encodes a SHA-1 digest of this app's first
 * signature, and another decides whether a package was signed with the platform key. The platform
 * certificates are read lazily from the listed core packages and cached in a static field for
 * later calls. Failures are logged or printed and reported as null or false instead of being
 * thrown.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureVerifier {
  private static final Logger logger = Logger.getLogger(SignatureVerifier.class);
  /**
   * Tried in this order when the system certificates are loaded.
   */
  private static final String [] systemPackages = new String[] {
    "android",
    "com.android.systemui",
    "com.android.packageinstaller",
    "com.android.settings"
  };
  
  /**
   * Null until loadSystemCertificates assigns it; shared by every later call.
   */
  private static X509Certificate[] systemCertificates;

  /**
   * Only the first signature is hashed. Any failure, such as a missing package, leaves the result
   * null.
   */
  public static String getSignatureSha1(Context context) {
    String sha1 = null;
    final PackageManager pm = context.getPackageManager();
    String packageName = context.getPackageName();
    
    try {
      PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      Signature signature = packageInfo.signatures[0];
      MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
      messageDigest.update(signature.toByteArray());
      byte[] digest = messageDigest.digest();
      sha1 = ByteUtils.toHexString(digest);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sha1;
  }
  
  
  /**
   * Returns true as soon as any of the package's certificates matches, or verifies against, any
   * cached system certificate.
   */
  public static boolean isSignedBySystem(Context context, String packageName) {
    boolean signatureOK = false;
    
    try {
      loadSystemCertificates(context);
      
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      
      PackageManager pm = context.getPackageManager();

      PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      Signature[] sigs = info.signatures;
      
      for(int i=0; i  < sigs.length; i++) {

        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()));
        logger.debug("[app] cert("+i+"/" + packageName + ") ===> " + cert.getSubjectDN().toString());
        if(systemCertificates != null) {
          for(int sc = 0; sc < systemCertificates.length; sc++) {
            X509Certificate sysCert = systemCertificates[sc];
            logger.debug("[system] cert("+sc+") ===> " + sysCert.getSubjectDN().toString());

            try {
              // An identical certificate counts as a match without a check. Otherwise verify
              // throws unless the app certificate was signed with the system certificate's key,
              // and that exception moves the loop on to the next pair.
              if (cert.equals(sysCert)) {
              } else {
                cert.verify(sysCert.getPublicKey());
              }
              logger.info("system cert verify : success.");
              return true;
            } catch (Exception e) {
              logger.debug("system cert verify : failed.", e);
            }
          }
        }
      }
      
    } catch(Exception e) {
      logger.debug("", e);
    }
    // Reached only when no pair matched or an exception was raised, so the result here is false.
    return signatureOK;
  }
  
  private static void loadSystemCertificates(Context context) throws PackageManager.NameNotFoundException, CertificateException {
    // Loading runs only while the cache is null. A listed package that is not installed makes
    // getPackageInfo throw out of this method, and isSignedBySystem then returns false.
    if(systemCertificates == null) {
      
      for(String sysPkgName : systemPackages) {
        PackageInfo pinfo = context.getPackageManager().getPackageInfo(sysPkgName, PackageManager.GET_SIGNATURES);

        logger.debug("[system] packageName("+sysPkgName+") pinfo=" + pinfo);
        if (pinfo != null) {
          ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pinfo.packageName, 0);
          // Packages without the system flag are skipped, so their certificates are never cached.
          if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
           
            Signature[] sigs = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            
            // Each qualifying package replaces the array, and the loop stops at the first one that
            // yields at least one certificate. If no package yields any, an empty array stays
            // cached and later calls do not reload it.
            systemCertificates = new X509Certificate[sigs.length];
            
            for(int i = 0; i < sigs.length; i++) {
              X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()));
              systemCertificates[i] = cert;
            }
            
            if(systemCertificates.length > 0)
              break;
          }
        }
      }
    }

  }
}
