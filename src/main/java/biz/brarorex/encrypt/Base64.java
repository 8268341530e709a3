/*
 * Converts between bytes and base64 characters using the standard alphabet with '=' padding. A
 * static initializer builds the 64-entry encode table and its 128-entry reverse table once, and
 * both encode and decode index into them. encode turns each group of three bytes into four
 * characters, and decode reverses that after checking the length and each character.
 */
package biz.brarorex.encrypt;

/**
*
* Class to encode or decode byte[] using base64 encoding
*
*/
class Base64 {
	private static char[] encodeTable;
	private static byte[] decodeTable;
	static {		
		// Index 0-25 holds A-Z, 26-51 a-z, 52-61 0-9, then 62 '+' and 63 '/'; the reverse table
		// built below depends on this order to recover each 6-bit value.
		encodeTable = new char[64];
		int c=(int)'A'-1;		
		// Add A-Z
		int a=0;
		c++;
		while (c <= (int)'Z') {
			encodeTable[a]=(char)c;
			a++;
			c++;
		}
		// Add a-z
		c = (int)'a';
		while (c <= (int)'z') {
			encodeTable[a]=(char)c;
			a++;
			c++;
		}
		// Add 0-9
		c = (int)'0';
		while (c <= (int)'9') {
			encodeTable[a]=(char)c;
			a++;
			c++;
		}
		// Add + and /
		encodeTable[a++]='+';
		encodeTable[a++]='/';
		
		// Covers every 7-bit char, since decode rejects anything above 127 before indexing; every
		// slot that is not an alphabet character keeps -1 so it fails the negative check in
		// decode.
		decodeTable = new byte[128];
		// Fill with -1 for all's that just aren't here
		for(a=0; a<decodeTable.length; ++a) {
			decodeTable[a]=(byte)((char)-1);
		}
		
		// Map each encoding character back to its 6-bit value
		for(a=0; a<64; ++a) {
			decodeTable[encodeTable[a]]=(byte)a;
		}
	}	

	/**
	 * Encodes byte array using base64 encoding
	 * 
	 * @param decoded is the byte array to encode
	 * @return the encoded character array
	 */
	public static char[] encode(byte[] decoded) {
		int decodedLength=decoded.length;
		// Counts the significant characters before padding: 1 input byte gives (4+2)/3 = 2, so
		// positions 2 and 3 become '=', and 2 bytes give 3, so only the last one does. The buffer
		// itself is always rounded up to whole groups of four.
		int encodedLength = (4*decodedLength + 2) / 3;
		char[] returnBuffer=new char[(decodedLength+2)/3*4];
		
		int i=0, ptr=0;
		while (i<decodedLength) {
			int b0 = decoded[i++] & 0xff;
			int b1, b2;
			if (i<decodedLength) {
				b1 = decoded[i++] & 0xff;
			}
			else {
				b1=0;
			}
			if (i<decodedLength) {
				b2 = decoded[i++] & 0xff;
			}
			else {
				b2=0;
			}

			// Splits 24 bits into four 6-bit indexes; missing bytes were taken as 0, so the last
			// group still yields valid indexes.
			int c0=b0 >>> 2;
			int c1=((b0 & 0x03) << 4) | (b1 >>> 4);
			int c2=((b1 & 0x0f) << 2) | (b2 >>> 6);
			int c3=b2 & 0x3f;
			
			returnBuffer[ptr++]=encodeTable[c0];
			returnBuffer[ptr++]=encodeTable[c1];
			// handle the equals signs on the end of the buffer
			if (ptr>=encodedLength) {
				returnBuffer[ptr++]='=';
			}
			else {
				returnBuffer[ptr++]=encodeTable[c2];					
			}
			if (ptr>=encodedLength) {
				returnBuffer[ptr++]='=';
			}	
			else {
				returnBuffer[ptr++]=encodeTable[c3];					
			}				
		}
		return returnBuffer;
	}

	/**
	 * Decodes a base64 string encoded character array into a byte array
	 * 
	 * @param encoded is the character array to decode
	 * @return a byte array representing the decoded values
	 */
	public static byte[] decode(char[] encoded) {

		int encodedLength=encoded.length;
		if (encodedLength%4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded "+
											   "input string is not a multiple of 4." );
		}
		
		// Trailing '=' are stripped so iLen counts real characters, and the output length is
		// 3*iLen/4; for example "QQ==" gives iLen 2 and one byte.
		int iLen=encodedLength;
		while(iLen>0 && encoded[iLen-1]=='=') iLen--;
		int decodedArrayLength=3*iLen/4;

		byte[] returnBuffer=new byte[decodedArrayLength];

		int ePtr=0, dPtr=0;
		while (ePtr<iLen) {
			char d0 = encoded[ePtr++];
			char d1 = encoded[ePtr++];
			// A missing third or fourth character defaults to 'A', which maps to 0 and adds no
			// bits. The second character is read without a check, so a group with one real
			// character, such as "A===", picks up '=' and is rejected below.
			char d2;
			if (ePtr < iLen) {
				d2 = encoded[ePtr++];
			}
			else {
				d2='A';				
			}
			char d3;
			if (ePtr < iLen) {
				d3 = encoded[ePtr++];
			}
			else {
				d3='A';				
			}
						
			if (!((d0<=127) && (d1<=127) && (d2<=127) && (d3<=127))) {
				throw new IllegalArgumentException("Illegal character in Base64 " +
												   "encoded data." );				
			}
			
			byte b0 = decodeTable[d0];
			byte b1 = decodeTable[d1];
			byte b2 = decodeTable[d2];
			byte b3 = decodeTable[d3];
			if (b0<0 || b1<0 || b2<0 || b3<0) {
				throw new IllegalArgumentException("Illegal character in Base64 " +
												   "encoded data." );
			}

			int c0 = b0;
			int c1 = ((b1 & 0xf) << 4 ) | (b2 >>> 2);
			int c2 = ((b2 & 3) << 6) | b3;
			
			// Set value in array and check cursor is still less than length
			returnBuffer[dPtr++]=(byte)((c0<<2) | (b1>>>4));
			if (dPtr<decodedArrayLength) {
				returnBuffer[dPtr++]=(byte)(c1);
			}					
			if (dPtr<decodedArrayLength) {
				returnBuffer[dPtr++]=(byte)c2;
			}					
		}
		
		return returnBuffer;		
	}

}
