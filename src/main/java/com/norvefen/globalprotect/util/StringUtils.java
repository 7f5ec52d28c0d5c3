/*
 * Static, stateless string helpers: MD5 hex digests, two XML-escaping variants, null-or-empty
 * checks and comparison, integer parsing with a fallback, and yes/no conversion.
 */
package com.norvefen.globalprotect.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

   // generate md5 hash from string, return null if there is error.
   public static String genMD5(String inString) {

      try {

         MessageDigest md = MessageDigest.getInstance("MD5");

         md.reset();

         // getBytes uses the platform default charset, so the same non-ASCII text can hash
         // differently on platforms with different defaults.
         md.update(inString.getBytes());

         byte[] digest = md.digest();

         BigInteger bigInt = new BigInteger(1, digest);

         // %032x keeps leading zeros, so the result is always 32 hex characters.
         return String.format("%032x", bigInt);

      } catch (NoSuchAlgorithmException e) {

         Log.ERROR("PanConfAgent: failed to md5 of partner cc");
      }


      return null;
   }

   public static String getXMLStringFriendly(String str) {
      if (str == null)
         return str;
      String friendlyValue = String.format("%s", str);
      // '&' is replaced first so entities produced by the later replacements are not escaped
      // again: "<" becomes "&lt;", not "&amp;lt;".
      friendlyValue = friendlyValue.replace("&", "&amp;");
      friendlyValue = friendlyValue.replace("<", "&lt;");
      friendlyValue = friendlyValue.replace(">", "&gt;");
      friendlyValue = friendlyValue.replace("'", "&apos;");
      friendlyValue = friendlyValue.replace("\"", "&quot;");
      return friendlyValue;
   }

   public static String getXMLStringFriendly2(String str) {
      if (str==null)
         return str;

      String friendlyValue = String.format("%s", str);
      friendlyValue = friendlyValue.replace("&", "&amp;");
      friendlyValue = friendlyValue.replace("<", "&lt;");
      friendlyValue = friendlyValue.replace(">", "&gt;");

      // Unlike the first variant, this one strips one leading and one trailing double quote before
      // escaping the rest and leaves apostrophes alone: "\"a\"b\"" becomes a&quot;b.
      if (friendlyValue.startsWith("\"")) {
         friendlyValue = friendlyValue.substring(1);
      }

      if (friendlyValue != null && friendlyValue.length() > 0 && friendlyValue.charAt(friendlyValue.length() - 1) == '\"') {
         friendlyValue = friendlyValue.substring(0, friendlyValue.length() - 1);
      }

      return friendlyValue != null ? friendlyValue.replace("\"", "&quot;") : friendlyValue;
   }

   public static boolean hasSameContent(String value1, String value2)
   {
      // null and "" count as equal: ("", null) gives true, while ("a", null) gives false.
      if (value1 == null || value1.isEmpty())
      {
         return (value2 == null || value2.isEmpty());
      }
      else
      {
         return value1.equals(value2);
      }
   }

   /**
    *
    * @param value
    * @return True if the value is null or empty.
    */
   static public final boolean isNullOrEmpty(final String value)
   {
      return ((value == null) || value.isEmpty());
   }

   public static final int stringToInt(String value, int defaultValue) {

       try {

           // null or non-numeric input returns the default: "12" gives 12, while "1x" and null
           // give defaultValue.
           return Integer.parseInt(value);
       }
       catch(NumberFormatException e) {

          return defaultValue;

       }

   }

   public static final String toYesNo(Boolean flag){

      // A null Boolean makes the unboxing throw NullPointerException.
      return flag? "yes" : "no";
   }


   public static final boolean yesNoToBoolean(String yesno) {

      // Only the exact lowercase "yes" is true; null gives false.
      return "yes".equals(yesno);
   }

}
