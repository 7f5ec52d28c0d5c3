/*
 * Lazily created single registry of partner package names, each paired with a fixed string value.
 * Lookups test the given package name against every entry as a regular expression and keep the
 * last match, so an entry later in the list wins over an earlier one that also matches.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.util.ArrayList;

public class PartnerApps {
   private static PartnerApps self;
   /**
    * The list is filled once in the constructor, and no method here adds or removes entries.
    */
   private ArrayList<PartnerApp> apps = null;

   /**
    * Holds one package pattern and the string that findAppByUri returns for it.
    */
   private class PartnerApp {
      private String packageName;
      private String hash;

      PartnerApp(String name, String enc) {
         this.packageName = name;
         this.hash = enc;
      }

      public String getHash() {
         return this.hash;
      }

      public String getPackageName() {
         return this.packageName;
      }

      public void setHash(String hash) {
         this.hash = hash;
      }

      public void setPackageName(String packageName) {
         this.packageName = packageName;
      }
   }

   // package names are matched as regular expressions
   private PartnerApps() {
      // Patterns are regexes, so dots match any character and a trailing ".*" admits every package
      // with that prefix.
      apps = new ArrayList<>();
      apps.add(new PartnerApp("com.norvefen.GPApiTest1", "TLQGep+qmu/3bJmkRfk7aJ50TJrQtD1c9vfqfObFR0g="));
      apps.add(new PartnerApp("com.airwatch.androidagent", "K/6X+N4Lxwc/ECqgy1pqOfzKkgyeovyS4ywlUAg/3L5DabN1d5FaiwWeEIQGvKNp"));
      apps.add(new PartnerApp("com.workspot.client.workspotandroid", "wZcvrMWqlgYWumM2v1tfg5nZ/vsCmjiHUuxzhp5GhAeq9jyaj3Z+NHe6r3AP5RXk"));
      apps.add(new PartnerApp("com.workspot.client.workspotandroid.dev", "33P2pholypuQQRGd0m2iIzbERpenJCQVMMOVKihxDO1eYyie4v6lgJPCBcPqCEsb"));
      apps.add(new PartnerApp("com.workspot.client.workspotandroid.beta", "qwpWrX3bHstgVM/0AEl8Fe+3vA/P3kmUPg0gGPjMc1fKFuzyyrvZslqkNtyX/AWb"));
      apps.add(new PartnerApp("net.soti.mobicontrol.*", "czgWpVsABSWgupwO2PvBVlhK5vRlz1IXC3ZPqQrBVkxHvQ+DuV4omIkDo35VvZAj"));
      apps.add(new PartnerApp("com.mobileiron.*", "4Skhfp2U9k1Ysu3yP05J289ciOaq5EoMZmpS57lPFALZxXQok210LLs3AhLU5CI8"));
      apps.add(new PartnerApp("de.telekom.mdm", "Iie7oYlRdFsHU+j5+4h0kL+9lYNFRpGyaBnBLjNq+yTau9nWLDUkznQagIWIF69R"));
   }

   public static PartnerApps getInstance() {
      if (self == null) {
         self = new PartnerApps();
      }
      return self;
   }

   /**
    * Returns the matching pattern text itself rather than the input. For example, a package
    * "com.example.app" tested against an entry such as "com.example.*" yields "com.example.*";
    * with no match the input comes back unchanged.
    */
   public String getNormalizedUri(String uri) {
      String norm = uri;
      if (this.apps != null) {
         String pattern;
         for (PartnerApp app : this.apps) {
            if (app == null) continue;
            pattern = app.getPackageName();
            if (uri.matches(pattern)) {
               Log.DEBUG("PartnerApp.getNormalizedUri - application " + uri + " found root uri.");
               norm = pattern;
            }
         }
      }
      return norm;
   }

   /**
    * Returns the string of the last matching entry, or "" when nothing matches or uri is null.
    */
   public String findAppByUri(String uri) {
      String hash = "";
      if (this.apps != null && uri != null) {
         for (PartnerApp app : this.apps) {
            if (app == null) continue;
            if (uri.matches(app.getPackageName())) {
               Log.DEBUG("PartnerApp.findAppByUri - application " + uri + " found!");
               hash = app.getHash();
            }
         }
      } else {
         Log.INFO("PartnerApp.findAppByUri - the partner app list is empty, or uri is null.");
      }
      return hash;
   }

   /**
    * Stops at the first match, unlike the other lookups; null or empty input gives false.
    */
   public boolean containsUri(String uri) {
      if (!StringUtils.isNullOrEmpty(uri)) {
         for (PartnerApp app : this.apps) {
            if (app == null) continue;
            if (uri.matches(app.getPackageName())) {
               Log.DEBUG("PartnerApp.findAppByUri - application " + uri + " found!");
               return true;
            }
         }
      }
      return false;
   }
}
