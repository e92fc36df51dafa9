/*
 * Represents object identifiers by an int cookie returned from native code, which also supplies
 * the dotted OID and its long and short names. Each child constant is built from its parent's
 * dotted form, so parents must be declared above their children; the static block loads the
 * library before any constant is built. Equality and hashing use only the cookie. Instances can
 * also come from a native text lookup or from DER content octets read off a stream.
 */
package com.fenlefen.security.openssl;

import java.io.IOException;
import java.io.InputStream;

public class ObjectID {
   static {System.loadLibrary("ossljce");}
   
   public static final ObjectID member_body = new ObjectID("1.2", "ISO Member Body", "member-body");
   public static final ObjectID iso_us = new ObjectID(member_body, "840", "ISO US Member Body", "ISO-US");
   public static final ObjectID rsadsi = new ObjectID(iso_us, "113549", "RSA Data Security, Inc.", "rsadsi");
   public static final ObjectID pkcs = new ObjectID(rsadsi, "1", "RSA Data Security, Inc. PKCS", "pkcs");
   public static final ObjectID pkcs9 = new ObjectID(pkcs, "9", null, "pkcs9");
   public static final ObjectID x500 = new ObjectID("2.5", "directory services (X500)", "X500");
   public static final ObjectID x509 = new ObjectID(x500, "4", null, "X509");
   public static final ObjectID commonName = new ObjectID(x509, "3", "commonName", "CN");
   public static final ObjectID emailAddress = new ObjectID(pkcs9, "1", "emailAddress", "emailAddress");
   public static final ObjectID organizationalUnit = new ObjectID(x509, "11", "organizationalUnitName", "OU");
   public static final ObjectID organization = new ObjectID(x509, "10", "organizationName", "O");
   public static final ObjectID locality = new ObjectID(x509, "7", "localityName", "l");
   public static final ObjectID stateOrProvince = new ObjectID(x509, "8", "stateOrProvinceName", "ST");
   public static final ObjectID country = new ObjectID(x509, "6", "countryName", "C");
   public static final ObjectID data = new ObjectID("0.9", null, "data");
   public static final ObjectID pss = new ObjectID(data, "2342", null, "pss");
   public static final ObjectID ucl = new ObjectID(pss, "19200300", null, "ucl");
   public static final ObjectID pilot = new ObjectID(ucl, "100", null, "pilot");
   public static final ObjectID pilotAttributeType = new ObjectID(pilot, "1", "pilotAttributeType", null);
   public static final ObjectID domainComponent = new ObjectID(pilotAttributeType, "25", "domainComponent", "DC");
   public static final ObjectID certExtensions = new ObjectID(x500, "29", null, "id-ce");
   public static final ObjectID subjectKeyIdentifier = new ObjectID(certExtensions, "14", "X509v3 Subject Key Identifier", "subjectKeyIdentifier");
   public static final ObjectID microsoftUniversalPrincipalName = new ObjectID("1.3.6.1.4.1.311.20.2.3");
   
   private static native int txt2nid(String key);
   
   public static ObjectID forText(String text) {
      // The native lookup returns 0 for text it does not know, and that case yields null.
      int nid = txt2nid(text);
      if (nid == 0)
         return null;
      return new ObjectID(nid);
   }
   
   /**
    * The dotted form is the parent's getOID plus a dot and sub, so commonName is built from x509's
    * OID and 3, which in turn comes from 2.5 and 4.
    */
   public ObjectID(ObjectID parent, String sub, String longName, String shortName) {
      this(parent.getOID() + "." + sub, longName, shortName);
   }
   
   public ObjectID(String oid) {
      this(oid, null, null);
   }
   
   public boolean equals(Object rhs) {
      if (!(rhs instanceof ObjectID))
         return false;
      ObjectID rhso = (ObjectID)rhs;
      // Instances are equal exactly when their cookies match, whichever constructor made them.
      return cookie == rhso.cookie;
   }
   
   public int hashCode() {
      return cookie;
   }
   
   public ObjectID(String oid, String longName, String shortName) {
      cookie = nativeConstruct(oid, longName, shortName);
   }
   
   public ObjectID(int value) {
      cookie = value;
   }
   
   public ObjectID() {
   }
   
   public ObjectID(InputStream in, int lengthOctets) throws IOException {
      StringBuffer oid = new StringBuffer();
      int octet = in.read();
      if (octet == -1)
         throw new IOException("unexpected end of stream");
      // The first content octet packs the first two arcs as 40 times the first plus the second, so
      // an octet of 42 becomes 1.2.
      oid.append(octet / 40);
      oid.append(".");
      oid.append(octet % 40);
      // Later octets are base-128 digits with the high bit set on all but the last of each arc;
      // e.g. 0x86 then 0x48 gives (6 << 7) | 72 = 840. lengthOctets includes the first octet, so
      // the loop starts at 1.
      int idr = 0;
      for (int i = 1;i < lengthOctets;i++) {
         octet = in.read();
         if (octet == -1)
            throw new IOException("unexpected end of stream");
         idr = (idr << 7) | (octet & 0x7f);
         if ((octet & 0x80) == 0) {
            oid.append(".");
            oid.append(idr);
            idr = 0;
         }
      }
      cookie = nativeConstruct(oid.toString(), null, null);
   }
   
   private static native int nativeConstruct(String oid, String longName, String shortName);
   
   public native String getLongName();
   public native String getShortName();
   public native String getOID();
   
   public String getName() {
      String s = getLongName();
      if (s != null)
         return s;
      s = getShortName();
      if (s != null)
         return s;
      return getOID();
   }
   
   public String toString() {
      StringBuffer b = new StringBuffer();
      // A null name appears as the text null, because StringBuffer appends a null String that way.
      b.append(getShortName());
      b.append("/");
      b.append(getOID());
      b.append("/");
      b.append(getLongName());
      return b.toString();
   }
   
   public static void main(String[] args) {
      System.out.println(commonName.getOID());
   }

   /**
    * Native identifier behind every accessor; it stays 0 after the no-arg constructor.
    */
   private int cookie;
}
