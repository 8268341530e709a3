/*
 * Runs manual round-trip checks and prints the results to the console. main derives a key from the
 * first two entries, encrypts entries 2 and 3 into one copy, decrypts them into another and prints
 * all three lists so the first and last can be compared. main2 checks the UTF-8 and base64 round
 * trips on text that mixes scripts.
 */
package biz.brarorex.encrypt;

import java.util.Vector;

class Test {

  public static void main(String[] args) throws Exception
  {
	  Vector<String> data1=new Vector<String>();
	  
	  data1.add("Abc123");
	  data1.add("12345");
	  data1.add("jdoe");
	  data1.add("password");
	  
	  byte[] key =ExtDeviceEncryptionV1.generateKey(data1.get(0),data1.get(1));
	  
	  System.out.println("Key (base64): "+new String(Base64.encode(key)));
	  
	  Vector<String> data2=new Vector<String>(data1);
	  // Only entries 2 and 3 are replaced; entries 0 and 1 stay as plain text in every copy.
	  data2.set(2, ExtDeviceEncryptionV1.encrypt(key, data2.get(2)));
	  data2.set(3, ExtDeviceEncryptionV1.encrypt(key, data2.get(3)));

	  Vector<String> data3=new Vector<String>(data2);
	  data3.set(2, ExtDeviceEncryptionV1.decrypt(key, data2.get(2)));
	  data3.set(3, ExtDeviceEncryptionV1.decrypt(key, data2.get(3)));

	  System.out.println(data1);
	  System.out.println(data2);
	  System.out.println(data3);

  }
  
  public static void main2(String[] args) throws Exception
  {
    // Mixes ASCII, two-byte and three-byte characters so every branch of both UTF-8 methods runs.
    String contents="The squick brown"+'d'+" fox"+"P"+ (char)(0x753)+ (char)0x901 + (char)(0x01067) +(char)0x9294+" jumps over the lazy dog"+
    			"\u3053\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af"+
    			"\u4e0a\u306e\u5370\u5237\u306e\u5b9f\u884c\u304c"+
    			"\u8981\u6c42\u3055\u308c\u3066\u3044\u308b\u305f"+
    			"\u3081\u3001\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7"+
    			"\u30e7\u30f3\u3092\u9589\u3058\u308b\u3053\u3068"+
    			"\u304c\u3067\u304d\u307e\u305b\u3093\u3002";
    
    byte[] utf8 = EncryptionUtils.convertToUTF8(contents);
    
    
    String contentStr=EncryptionUtils.convertFromUTF8(utf8);
    
    System.out.println(contentStr);
    System.out.println(contentStr.equals(contents) ? "SUCCESS":"FAIL!");
  
	char[] encoded=Base64.encode(utf8);
	
	// The round trip through a String checks that the encoded chars survive that conversion.
	byte[] decoded=Base64.decode(new String(encoded).toCharArray());
	
	System.out.println(new String(encoded));
	System.out.println(arrayEquals(decoded,utf8));
  }

	/**
	 * Returns true for the same reference, including both null, and false if only one is null;
	 * otherwise it compares the lengths and then each byte.
	 */
	public static boolean arrayEquals (byte[] array1, byte[] array2) {
		if (array1==array2) {
			return true;
		}
		if (array1==null || array2==null) {
			return false;
		}
		
		int len=array1.length;
		if (array2.length != len) {
			return false;
		}
		for(int i=0; i<len; ++i) {
			if (array1[i]!=array2[i]) {
				return false;
			}
		}
		return true;
	}  
}
