/*
 * Pull-parses XML from a Reader, returning event codes from nextEvent: 1 for end of input, 2 for
 * start tag, 3 for end tag, and 4 for text. Input is read through a char buffer with a
 * two-character lookahead held in current and next, and advance is the only step that consumes
 * input. Text, names and attribute values are collected as single bytes in one shared buffer, and
 * lookupName turns a tail of that buffer into a String and cuts it off. Open tag names are kept on
 * a stack so end tags can be matched. With relaxed set, many format errors are skipped instead of
 * raising an IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

public final class XmlPullParser {

	/**
	 * Number of open elements; tagStack[0..depth-1] holds their names, innermost last.
	 */
	private int depth;
	private String [] tagStack = new String [8];
	
// input
	
	private Reader reader;
	private char [] charBuffer;
	private int bufferPos;
	private int bufferLength;
	private boolean endOfInput;
	private int line;
	private int column;
	/**
	 * Counts every consumed character, and keeps counting past the end of input.
	 */
	public int position;
	private int current;
	private int next;
	/**
	 * Returns the old current and shifts next into current, refilling the buffer when it is
	 * drained. A CR followed by LF counts one line, and the LF is replaced by 0, which appendByte
	 * drops.
	 */
	private final int advance () throws IOException {
		int r = current;
		current = next;
        // Once current is -1, every further call returns -1, so loops stop on endOfInput or a -1
        // check.
        if (current == -1) {
        	endOfInput = true;
        	position++;
        	return r;
        }
        if (r == 10 || r == 13) {
            line++;
            column = 0;
            if (r == 13 && current == 10)
            	current = 0;
        }
        column++;
        position++;
        if (bufferPos >= bufferLength) {
        	bufferLength = reader.read(charBuffer, 0, charBuffer.length);
        	// A read of 0 characters is treated as end of input, just like -1.
        	if (bufferLength <= 0) {
        		next = -1;
        		return r;
        	}
        	bufferPos = 0;
        }
		next = charBuffer [bufferPos++];
		return r;
	}
	
	/**
	 * Parser options
	 */
	public boolean relaxed;
	
// output
	
	public int eventType;
	private boolean whitespace; 
	/**
	 * Each char is stored through a byte cast, so only its low 8 bits are kept.
	 */
	private byte [] textBuffer = new byte [512];
	private int textLength;

	public String name;

	/**
	 * Factorized attributelist. Estimate size fits the usual use.
	 */
	private boolean emptyElement;
	public int attributeCount;
	private String [] attributes = new String [8];

	private final void fail(String s) throws IOException {
		throw new IOException(s + " pos: " + describePosition());
	}

	/**
	 * Growth example: a full buffer of 512 bytes becomes 512*4/3+4 = 686 bytes.
	 */
	private final void appendByte(int b) {
		if (b == 0)
			return;
		if (textLength == textBuffer.length) {
			byte [] nb = new byte [textLength * 4 / 3 + 4];
			System.arraycopy(textBuffer, 0, nb, 0, textLength);
			textBuffer = nb;
		}
		textBuffer [textLength++] = (byte) b;
	}

	/**
	 * In relaxed mode, a wrong character is consumed and ignored. If c is whitespace, any
	 * remaining whitespace is skipped and one more character is consumed.
	 */
	private final void expect(char c) throws IOException {
		if (advance() != c) {
			if (!relaxed)
				fail("expected: '" + c + "'");
			else {
				if (c <= 32) {
					skipWhitespace();
					advance();
				}
			}
		}
	}

	private final void skipWhitespace() throws IOException {
		while (!endOfInput && current <= 32)
			advance();
	}

	/**
	 * Returns the text from start to the end of the text buffer and
	 * truncates the buffer to start.
	 */
	private final String lookupName(int start) {
		// Compares the leading bytes and the length against each hot name. A match returns the
		// shared constant, so repeated tags do not allocate new Strings.
		String result;
		int len = textLength - start;
		byte c0 = textBuffer [start];
		byte c1 = textBuffer [start+1];
		byte c2 = textBuffer [start+2];
		byte c3 = textBuffer [start+3];
		
		// Tokens should be interned so that later token retrival does not
		// create yet another object.
		// Hot name list
			
		if ( c0 == 105 && c1 == 116 && c2 == 101 && c3 == 109 && len == 4) { //item
			result = TAG_ITEM ;
		} else if (c0 == 116 && c1 == 105 && c2 == 116 && len == 5) { //title
			result = TAG_TITLE;
		} else if (c0 == 100 && c1 == 101 && c2 == 115 && len == 11) { //description
			result = TAG_DESCRIPTION;
		} else if (c0 == 108 && c1 == 105 && c2 == 110 && c3 == 107 && len == 4) {	// link
			result = TAG_LINK;
		} else if (c0 == 100 && c1 == 97 && c2 == 116 && c3 == 101 && len == 4) {	// date
			result = TAG_DATE;
		} else if (c0 == 105 && c1 == 100 && len == 2) {	// id
			result = TAG_ID;
		} else if (c0 == 98 && c1 == 111 && c2 == 111 && c3 == 107 && len == 8) {	// bookmark
			result = TAG_BOOKMARK;
		} else if (c0 == 102 && c1 == 101 && c2 == 101 && c3 == 100 && len == 4) {	// feed
			result = TAG_FEED;
		} else {
			result = new String(textBuffer, start, len);
		}
		// Cutting the buffer back lets a name or attribute value be read without leaving it in the
		// pending text.
		textLength = start;
		return result;
		
	}

	/**
	 * @return name
	 * @throws IOException
	 */
	private final String readName() throws IOException {
		// In strict mode the first character must be a letter, '_' or ':'. At least one character
		// is always consumed, and reading stops at whitespace, '>', '=', '/' or end of input.
		int r = textLength;
		int i = current;
		if (!relaxed
			&& (i < 'a' || i > 'z')
			&& (i < 'A' || i > 'Z')
			&& i != '_'
			&& i != ':') fail("N expected");
		do {
			appendByte(advance());
		} while (
			(i = current) > ' '
			&& i != '>'
			&& i != '='
			&& i != '/'
			&& i != -1);
		return lookupName(r);
	}

	/**
	 * Called with current at '<' and next at '!' or '?'. The two advance calls consume both
	 * characters, and the characters that follow choose a comment, CDATA, DOCTYPE or
	 * processing-instruction form. Only CDATA forces its content to be kept, and the return value
	 * reports whether CDATA was read.
	 */
	private final boolean readSpecial(boolean retainTextBytes) throws IOException {
		
		int c;
		String terminator = "";
		boolean cdata = false;
		advance();
		c = advance();
		char endDelim;
		if (c == '?') {
			endDelim = '?';
		} else if (c == '!') {
			if (current == '-') {
				terminator = COMMENT_START;
				endDelim = '-';
			} else if (current == '['){
				// CDATA content is always kept as text
				terminator = CDATA_START;
				endDelim = ']';
				retainTextBytes = true;
				cdata = true;
			} else {
				terminator = DOCTYPE_KEYWORD;
				endDelim = 0;
			}
		} else {
			fail ("n expected legacy: " + c);
			endDelim = 0; // not reached
		}
		for (int i = 0; i < terminator.length(); i++)
			expect(terminator.charAt(i));
		if (endDelim != 0) {
			for (;;) {
				if (endOfInput)
					fail("Unexpected EOF");
				c = advance();
				if (retainTextBytes)
					appendByte(c);
				// For "-->" or "]]>" this breaks with c as the first delimiter character. For '?'
				// any c qualifies when "?>" follows, so c is the last content character. The two
				// advances after the loop consume the rest, and textLength-- drops only the
				// delimiter byte that was kept.
				if ((endDelim == '?' || c == endDelim) && current == endDelim && next == '>')
					break;
			}
			advance();
			advance();
			if (retainTextBytes && endDelim != '?')
				textLength--;
		} else {
			skipDeclaration();
		}
		return cdata;
	  }

	  /**
	   * Nested '<' and '>' are counted, so "<!DOCTYPE x [<!ENTITY a 'b'>]>" ends only at the final
	   * '>'. The local depth hides the field.
	   */
	  private final void skipDeclaration() throws IOException {
	  	
	  	int c;
	  	
	  	int depth = 1;
	  	do {
	  		switch (c = advance()) {
	  		case '<' : depth++;
	  		continue;
	  		case '>' : if (--depth == 0) return;
	  		continue;
	  		case -1 : fail ("Unexpected EOF");
	  		}
	  	} while (true);
	  }

	/**
	 * Consumes "</" and compares the name character by character with the innermost open tag. Only
	 * an exact match pops the stack.
	 */
	private final void readEndTag() throws IOException {
		advance();
		advance();
		if (depth == 0 && !relaxed) fail("s empty");
		if (depth == 0) {
			return;
		}
		name = tagStack [depth-1];
		int i = 0;
		boolean success = true;
		
		int c;
		do {
			c = advance();
			// The length check catches a closing name longer than the open one, such as "</ab>"
			// against "a".
			if (i == name.length() || name.charAt(i++) != c) {
				success = false;
				break;
			}
		} while ((c = current) > ' ' && c != '>');
		
		/// check for match
		
		if (success && i == name.length())
			depth--;
		else {
			if (!relaxed) fail("expected: " + name);
		}
		
		skipWhitespace();
		expect('>');
	}

	/**
	 * @return event type
	 */
	private final int peekEventType() {
		switch (current) {
			case '<':
				switch (next) {
					case '/' :
						return 3;
					case '!' :
					case '?' :
						return 999;
					default :
						return 2;
				}
			case -1 :
				return 1;
			default :
				return 4;
		}
	}

	/**
	 * Attributes are stored as flat pairs: name at 2k and value at 2k+1. In relaxed mode an
	 * unquoted value ends at whitespace or '>'. "/>" sets emptyElement so the next nextEvent
	 * reports the matching end tag.
	 */
	private final void readStartTag() throws IOException {
		advance();
		name = readName();
		tagStack = ensureCapacity(tagStack, depth + 1);
		tagStack [depth++] = name;
		while (true) {
			skipWhitespace();
			int i;
			if ((i = current) != '>') {
				if (i == '/') {
					emptyElement = true;
					advance();
					skipWhitespace();
					expect('>');
					break;
				} else if (i == -1) {
					fail("Unexpected EOF");
				}
				String attrName = readName();
				if (attrName.length() == 0)
					fail("an expected");
				skipWhitespace();
				expect('=');
				skipWhitespace();
				int delimiter = advance();
				if (delimiter != '\'' && delimiter != '"') {
					if (!relaxed) {
						fail("<" + name + ">: in delim: " + ((char) delimiter));
					} else {
						delimiter = ' ';
					}
				}
				attributes = ensureCapacity(attributes, (attributeCount + 1) << 1);
				int i2 = (attributeCount++ ) << 1;
				attributes [i2++] = attrName;
				// The value is read behind position p and then cut off again by lookupName, so it
				// never joins the text of a later event.
				int p = textLength;
				readUntil(delimiter);
				attributes [i2] = lookupName(p);
				if (delimiter != ' ')
					advance();
			} else {
				advance();
				break;
			}
		}
	}

	/**
	 * Returns the same array when it is big enough. Otherwise it returns a copy with 8 spare slots
	 * beyond required.
	 */
	private static String [] ensureCapacity(String [] arr, int required) {
		if (arr.length >= required)
			return arr;
		String [] bigger = new String [required + 8];
		System.arraycopy(arr, 0, bigger, 0, arr.length);
		return bigger;
	}

	/**
	 * Appends characters to the text buffer up to the delimiter.
	 * @return true if only whitespace was read
	 */
	private final boolean readUntil(int delim) throws IOException {
		boolean whitespace = true;
		for (int i = current; !endOfInput && i != delim && (delim != ' ' || (i > 32 && i != '>')); i = current) {
			if (i > 32)
				whitespace = false;
			appendByte(advance());
		}
		return whitespace;
	}

	/**
	 * @param reader
	 * @param bufferSize buffer size, or -1 to choose one from the free memory
	 * @throws IOException
	 */
	public XmlPullParser(Reader reader, int bufferSize) throws IOException {
		this.reader = reader;

		// Creates an adaptive input buffer - either 8k or 256 chars
		
		if (bufferSize == -1) {
			Runtime r = Runtime.getRuntime();
			charBuffer = new char [r.freeMemory() >= 1024 * 1024 ? 8192 : 256];
		} else
			charBuffer = new char [bufferSize];
		current = reader.read();
		next = reader.read();
		endOfInput = current == -1;
		line = 1;
		column = 1;
	}

	/**
	 * @return description
	 */
	private String describePosition() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("T:").append(eventType);
		sb.append(" @").append(line).append(":").append(column).append(": ");
		
		if (eventType == 2 || eventType == 3) { // start or end tag
			sb.append('<');
			if (eventType == 3)
				sb.append('/');
			sb.append(name);
			sb.append('>');
		} else if (whitespace) {
			sb.append("[whitespace]");
		} else {
			if (cachedText == null) {
				cachedText = lookupName(0);
			}
			sb.append(cachedText);
		} 
		return sb.toString();
	}

	/**
	 * Writes the raw text up to the next end tag.
	 * @param o
	 * @throws IOException
	 */
	public final void readTextInto(ByteArrayOutputStream o) throws IOException {
		while (nextEvent() != 3) {
			if (eventType == 4) {
				o.write(textBuffer, 0, textLength);
				textLength = 0;
			}
		}
	}

	/**
	 * @param index
	 * @return the value of the attribute, or null
	 */
	public final String getAttributeValue(int index) {
		if (index >= attributeCount)
			return null;
		return attributes [(index << 1) + 1];
	}
	
	/**
	 * @param name
	 * @return the value of the attribute, or null
	 */
	public final String getAttributeValue(String name) {
		for (int i = (attributeCount << 1) - 2; i >= 0; i -= 2) {
			if (attributes [i].equals(name)) {
				return attributes [i+1];
			}	
		}
		return null;
	}

	
	/**
	 * Tag the next XML event.  One tag can consist of more than one token.  
	 * 
	 * @return event Token  An integer representing the kind of event.
	 * 
	 */
	
	public final int nextEvent() throws IOException {

		if (emptyElement) {
			eventType = 3;
			emptyElement = false;
			depth--;
			return eventType;
		}
		textLength = 0;
		whitespace = true;
		
		for (;;) {

			attributeCount = 0;
			name = null;
			cachedText = null;

			eventType = peekEventType();
			switch (eventType) {
				case 3 :
					readEndTag();
					break;
				case 2 :
					readStartTag();
					break;
				case 4 :
					whitespace &= readUntil('<');
					break;
				case 1 :
					// Reaching the end of input with elements still open fails even in relaxed
					// mode.
					if (depth > 0)
						fail("Unexpected EOF");
					break;
				default :
					// CDATA is reported as non-whitespace text; other special forms loop again.
					if (readSpecial(false)
						) {
						whitespace = false;
						eventType = 4;
					}
			}

			// Skip comments and declarations and join adjacent text
			if (eventType <= 4
				&& (eventType != 4
					|| peekEventType() < 4)) {
				break;
			}
		}
		
		// whitespace stays true only for text events made entirely of characters up to code 32.
		whitespace &= eventType == 4;
		return eventType;
	}
	
	/* Statics */

	public static String TAG_ITEM = "item";
	public static String TAG_TITLE = "title";
	public static String TAG_DESCRIPTION = "description";
	public static String TAG_LINK = "link";
	public static String TAG_DATE = "date";
	public static String TAG_ID = "id";
	public static String TAG_BOOKMARK = "bookmark";
	public static String TAG_FEED = "feed";														
	/**
	 * Characters that readSpecial expects after "<!" for each declaration kind.
	 */
	public static String COMMENT_START = "--";
	public static String CDATA_START = "[CDATA[";
	public static String DOCTYPE_KEYWORD = "DOCTYPE";
	
	/**
	 * Cleared on every pass of the nextEvent loop.
	 */
	private String cachedText;
	
}
