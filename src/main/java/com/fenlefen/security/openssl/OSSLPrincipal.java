/*
 * Wraps a native distinguished name, held through the cookie handle, as an iterable of RDNs. The
 * constructors create the native object from encoded bytes or from null, and addRDN extends it;
 * the name, each RDN and the count are read back from native code on every call. Equality and
 * hashing go through the string from getName. dispose and finalize both call destroy.
 */
package com.fenlefen.security.openssl;

import com.fenlefen.dispose.DefaultDisposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OSSLPrincipal extends DefaultDisposable implements Name {
  static { System.loadLibrary("ossljce"); }
  private long cookie;
  
  private OSSLPrincipal(long cookie) {
    this.cookie = cookie;
  }

  public OSSLPrincipal(byte[] encoded) {
    this.cookie = nativeInit(encoded);
  }

  private native RDN getRDN(int i);
  private native int getRDNCount();
  
  @Override
  public Iterator<RDN> iterator() {
    return new Iterator<RDN>() {
      private int idx = 0;
      @Override
      public boolean hasNext() {
        // The count is re-read on every call, so RDNs added through addRDN during iteration are
        // included.
        return idx < getRDNCount();
      }
      @Override
      public RDN next() {
        return getRDN(idx++);
      }
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public OSSLPrincipal() {
    this.cookie = nativeInit(null);
  }
  
  private native long nativeInit(byte[] encoded);
  
  @Override
  public boolean equals(Object o) {
    // Compares the name strings rather than calling equalsN, which keeps equals consistent with
    // hashCode below.
    return (o instanceof OSSLPrincipal) && getName().equals(((OSSLPrincipal)o).getName());
  }
  
  @Override
  public int hashCode() {
    return getName().hashCode();
  }
  public native boolean equalsN(OSSLPrincipal other);
  public native int hashN();
  public native void destroy();
  
  public void dispose() {
    destroy();
  }
  
  @Override
  public void finalize() {
    destroy();
  }
  
  public native String getNameN();
  
  @Override
  public String getName() {
    return getNameN();
  }
  
  @Override
  public String toString() {
    return getName();
  }
  
  @Override
  public native void addRDN(RDN rdn);
  
  Iterable<Object> valuesForOID(String s) {
    final ObjectID oid = ObjectID.forText(s);
    // Text that ObjectID.forText cannot turn into an ID yields the shared empty list rather than
    // null.
    return (oid != null) ? valuesForOID(oid) : empty;
  }
  
  Iterable<Object> valuesForOID(final ObjectID id) {
    return new Iterable<Object>() {
      public Iterator<Object> iterator() {
        return new Iterator<Object>() {
          
          private void seekNext() {
            while(idx < getRDNCount() && !getRDN(idx).getType().equals(id)) {
              idx++;
            }            
          }
          
          // This field must stay above the initializer block: initializers run in text order, and
          // if idx = 0 ran after seekNext it would undo the seek.
          int idx=0;
          {
            // Moves to the first matching RDN; for types [C, O, CN, CN] and CN, idx starts at 2,
            // next returns RDN 2 and then RDN 3, and hasNext is false once idx reaches 4.
            seekNext();
          }
          
          @Override
          public boolean hasNext() {
            return idx < getRDNCount();
          }
          
          @Override
          public Object next() {
            Object r = getRDN(idx++).getValue();
            seekNext();
            return r;
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
          
          
        };
      };
    };
  }
  
  public static void main(String[] args) throws Exception {
    for(String arg : args) {
      File f = new File(arg);
      try (FileInputStream fis = new FileInputStream(f)) {
        try (ByteArrayOutputStream bos= new ByteArrayOutputStream()) {
          Util.relay(fis, bos);
          OSSLPrincipal p = new OSSLPrincipal(bos.toByteArray());
          for(RDN rdn : p) {
            System.out.println(rdn);
          }
          for(Object o : p.valuesForOID("2.5.4.3")) {
            System.out.println("value: " + o);
          }
        }
      }
    }
  }

  private static List<Object> empty = Arrays.asList();
}
