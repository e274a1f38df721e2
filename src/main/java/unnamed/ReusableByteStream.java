/*
 * Wraps a byte array as an input stream whose buffer can be swapped in place, and decodes UTF-8
 * bytes into a StringBuffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ReusableByteStream extends ByteArrayInputStream {

	public ReusableByteStream(byte[] list) {
		super(list);
	}
	
	/**
	 * Overwrites the inherited buffer fields so one stream object reads a new array from its
	 * start; length bounds reading and may be shorter than data.
	 */
	public final void setBuffer(byte[] data, int length) {
		this.buf = data;
		this.count = length;
		this.pos = 0;
		this.mark = 0;
	}

	/**
	 * Decodes one-, two- and three-byte sequences among the first max bytes. A sequence with a bad
	 * continuation byte is skipped, and one cut off by max ends the loop. A stray continuation
	 * byte or a four-byte lead returns what was decoded so far.
	 */
	public static final StringBuffer decodeUtf8(byte[] buffer, int max) {
        StringBuffer ret = new StringBuffer((4 * max) / 3 + 40);
        int c;
        int c2;
        int c3;
        for (int i = 0; i < max;) {
        	 c = 0xFF & buffer[i];
             switch (c >> 4) {
             case 0:
             case 1:
             case 2:
             case 3:
             case 4:
             case 5:
             case 6:
             case 7:
                     // 0xxxxxxx
            	 	i++;
            	 	ret.append((char) c);
                     break;
             case 12:
             case 13:
                     // 110x xxxx 10xx xxxx
                     i += 2;
                     if (i > max)
                             break;
                     c2 = buffer[i - 1];
                     if ((c2 & 0xC0) != 0x80)
                             break;
                     // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                     ret.append((char) (((c & 0x1F) << 6) | (c2 & 0x3F)));
                     break;
             case 14:
                     // 1110 xxxx 10xx xxxx 10xx xxxx
                     i += 3;
                     if (i > max)
                             break;
                     c2 = buffer[i - 2];
                     c3 = buffer[i - 1];
                     if ((c2 & 0xC0) != 0x80)
                     	break;
                     if ((c3 & 0xC0) != 0x80)
                     	break;
                    ret.append((char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (((c3 & 0x3F) << 0))));
                     break;
             default:
                     // 10xx xxxx, 1111 xxxx
                     return ret;
             }
         }
        return ret;
		}
	
}
