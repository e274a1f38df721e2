package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class GzipReader extends Reader {
	
	/* Input buffer variables */
	private InputStream input;

	private byte[] inputBuffer = new byte[256];
	private int inputPos = 256;
	private int inputLimit = 256;

	private int bitBuffer;
	private int bitCount;

	/* Sliding window into output */
	public byte[] window;
	public int windowPos;

	/* Decoding Variables */
	private int lastBlock = 0, blockType = 0;
	private boolean needHeader = true, copyPending = false;
	private int[] literalTree;
	private int[] distanceTree;

	/* Decoding buffer */
	private int copyRemaining;
	private int copyIndex;
	private int copyStart;
	private byte[] codeLengths = new byte[19];
	private int[] lengthCounts = new int[17];
	private int[] offsets = new int[17];

	/* Output support */
	private char[] outChars;
	private int outPos;
	private int outLimit;

	private char[] singleChar = new char[1];

	/* Extra bits required to encode a length */
	private static final int[] LENGTH_EXTRA_BITS = {
		0, 0, 0, 0, 0, 0, 0, 0, // 0 - 7
		1, 1, 1, 1, // 8 - 11
		2, 2, 2, 2, // 12 - 15
		3, 3, 3, 3, // 16 - 19
		4, 4, 4, 4, // 20 - 23
		5, 5, 5, 5, // 24 - 27
		0, 99, 99
	};

	/* Base match length of each length symbol (symbol - 257) */
	private static final int[] LENGTH_BASE = {
		3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35,
		43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
	};

	/* Number of extra bits needed for each distance */
	private static final int[] DIST_EXTRA_BITS = {
		0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7,
		8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
	};

	/* Base match distance of each distance symbol */
	private static final int[] DIST_BASE = {
		1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257,
		385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
	};

	/* The order of chars is defined in the specification */
	private static final int[] CODE_LENGTH_ORDER = {
		16, 17, 18, 0, 8, 7, 9, 6,
		10, 5, 11, 4, 12, 3, 13, 2,
		14, 1, 15
	};

	public GzipReader(InputStream in, int buffSize) throws IOException {
		input = in;
		readHeader(buffSize);
	}

	private void readHeader(int buffSize) throws IOException {
    // Check id bytes and compression method
    if (readBits(16) != 0x8b1f || readBits(8) != 8) {
      throw new IOException("Invalid gzip format");
    }
    int flags = readBits(8);
    // Skip the time, extra flags and OS bytes
    skipInput(6);
    if ((flags & 4) != 0)
      skipInput(readBits(16));
    if ((flags & 8) != 0)
      while (readInputByte() != 0);
    if ((flags & 16) != 0)
      while (readInputByte() != 0);
    if ((flags & 2) != 0)
      skipInput(2);
    // Create sliding window
    if (buffSize > 32768) {
      buffSize = 32768;
    }
    window = new byte[buffSize];
  }

  private int readInputByte() throws IOException {
    if (inputPos >= inputLimit) {
      inputLimit = input.read(inputBuffer);
      if (inputLimit == -1) {
        throw new EOFException();
      }
      inputPos = 0;
    }
    return inputBuffer[inputPos++] & 0xFF;
  }

  private void skipInput(int count) throws IOException {
    while (count-- > 0)
      readInputByte();
  }

  public final void close() {
    // Do not close underlying inputstream. This reader is transparent.
  }
  
  
  public final int inflateAll() throws IOException {
		int result = -1;
		outChars = null;
		outPos = 0;
		outLimit = window.length;
		while (outPos < outLimit && (result = inflateBlock()) != -1) {
		}
		return result;
	}
  
  public final int read() throws IOException {
    outChars = singleChar;
    outPos = 0;
    outLimit = 1;
    while (outPos == 0 && inflateBlock() != -1) {
    }
    if (outPos != 0) {
      return singleChar[0] & 0xFF;
    } else {
      return -1;
    }
  }

  public final int read(char[] outBuffer, int offset, int length) throws IOException {
		int result = -1;
		if (length == 0) {
			return 0;
		}
		outChars = outBuffer;
		outPos = offset;
		outLimit = offset + length;
		
		while (outPos == offset && inflateBlock() != -1) {
		}
		result = outPos - offset;
		if (result == 0) {
			result = -1;
		}
		return result;
	}

  private int inflateBlock() throws IOException {
    if (lastBlock != 0 && needHeader) {
      return -1;
    }
    if (needHeader) { // Read header if needed
      lastBlock = readBits(1);
      blockType = readBits(2); // Read block type from block header 
    }
    if (blockType == 1) { // Fixed Huffman
      if (needHeader) {
        // Build fixed huffman tree literals
        byte[] codeLengths = new byte[288];
        for (int i = 0; i < 144; i++)
          codeLengths[i] = 8;
        for (int i = 144; i < 256; i++)
          codeLengths[i] = 9;
        for (int i = 256; i < 280; i++)
          codeLengths[i] = 7;
        for (int i = 280; i < 288; i++)
          codeLengths[i] = 8;
        this.literalTree = buildTree(codeLengths, 287);
        // Build fixed huffman tree distances
        codeLengths = new byte[32];
        for (int i = 0; i < codeLengths.length; i++)
          codeLengths[i] = 5;
        this.distanceTree = buildTree(codeLengths, 31);
        needHeader = false;
      }
      decodeBlock(this.literalTree, this.distanceTree);
    } else if (blockType == 2) { // Dynamic Huffman
      if (needHeader) {
        // Number of literal/length codes
        int literals = readBits(5) + 257;
        // Number of distance codes
        int distances = readBits(5) + 1;
        // Number of code length codes
        int codeLengthCount = readBits(4) + 4;
        for (int i = 0; i < codeLengths.length; i++)
          codeLengths[i] = 0;
          // Decode code lengths
        for (int i = 0; i < codeLengthCount; i++)
        	codeLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(3);
        // Build code length tree
        int[] codeLengthTree = buildTree(codeLengths, 18);
        // Build literal tree
        byte[] lengths = readCodeLengths(codeLengthTree, literals + distances);
        this.literalTree = buildTree(lengths, literals - 1);
        // Build distance tree from the lengths that follow the literal lengths
        byte[] distanceLengths = new byte[distances];
        System.arraycopy(lengths, literals, distanceLengths, 0, distances);
        this.distanceTree = buildTree(distanceLengths, distances - 1);
        needHeader = false;
      }
      decodeBlock(this.literalTree, this.distanceTree);
    } else if (blockType == 0) { // Stored
      if (needHeader) {
        bitCount = 0; // the length starts at the next byte boundary
        copyRemaining = readBits(16);
        readBits(16); // one's complement of the length
        needHeader = false;
      }
      while (copyRemaining > 0 && outPos < outLimit) {
        int b = readInputByte();
        window[windowPos++ % window.length] = (byte) b;
        if (outChars != null)
          outChars[outPos] = (char) b;
        outPos++;
        copyRemaining--;
      }
      needHeader = copyRemaining == 0;
    } else {
      throw new IOException("Invalid gzip block");
    }
    return outPos;
  }

  /* Decodes a deflated block */
  private void decodeBlock(int[] literalTree, int[] distanceTree) throws IOException {
    int i = 0, dist = 0, lenBase = 0;
    // Check partial matches in buffer
    if (copyPending) {
      while (copyIndex < copyRemaining) {
        i = (copyStart + copyIndex) % window.length;
        window[windowPos++ % window.length] = window[i];
        if (outChars != null)
          outChars[outPos] = (char) (window[i] & 0xFF);
        outPos++;
        if (outPos >= outLimit) {
          copyPending = ++copyIndex < copyRemaining;
          return;
        }
        copyIndex++;
      }
      copyPending = false;
    }
    for (;;) {
      // 1. Decode next symbol
      i = decodeSymbol(literalTree);
      if (i == 256) {
        // 1.1 Terminating symbol
        break;
      } else if (i > 256) {
        // 1.2.1 Get base value of specified length
        i -= 257;
        lenBase = LENGTH_BASE[i];
        // 1.2.2 Add extra bits for length if necessary
        if ((i = LENGTH_EXTRA_BITS[i]) > 0) {
          lenBase += readBits(i);
        }
        // 1.2.3 Decode distance symbol
        i = decodeSymbol(distanceTree);
        // 1.2.4 Get base value of specified distance
        dist = DIST_BASE[i];
        // 1.2.5 Add extra bits for distance if necessary
        if ((i = DIST_EXTRA_BITS[i]) > 0) {
          dist += readBits(i);
        }
        // 1.2.6 Copy data from specified relative distance (length is indeterminate)
        copyIndex = 0; // Setup for (partial) copy
        copyRemaining = lenBase;
        copyStart = windowPos - dist;
        while (copyIndex < copyRemaining) {
          i = (copyStart + copyIndex) % window.length;
          window[this.windowPos++ % window.length] = window[i];
          if (outChars != null)
            outChars[outPos] = (char) (window[i] & 0xFF);
          outPos++;
          if (outPos >= outLimit) {
            copyPending = ++copyIndex < copyRemaining;
            return;
          }
          copyIndex++;
        }
      } else {
        // 1.3 Literal symbol (used directly as it is a byte)
        window[this.windowPos++ % window.length] = (byte) i;
        if (outChars != null)
          outChars[outPos] = (char) (i & 0xFF);
        outPos++;
        if (outPos >= outLimit) {
          return;
        }
      }
    }
    needHeader = true;
  }

  private int readBits(int amount) throws IOException {
    int bits;
    if (this.bitCount == 0) {
      this.bitBuffer = readInputByte() & 0xFF;
      bits = this.bitBuffer;
    } else {
      bits = bitBuffer >> bitCount;
    }
    int shift = 8 - bitCount;
    while (shift < amount) {
      this.bitBuffer = readInputByte() & 0xFF;
      bits |= bitBuffer << shift;
      shift += 8;
    }
    bitCount += amount;
    bitCount &= 0x07;
    amount = (1 << amount) - 1;
    bits = bits & amount;
    return bits;
  }

  private int decodeSymbol(int[] tree) throws IOException {
    int i = tree[0];
    while (i >= 0) {
      if (bitCount == 0) {
        this.bitBuffer = readInputByte() & 0xFF;
      }
      if ((bitBuffer & (1 << bitCount)) == 0) {
        i = tree[i >> 16];
      } else {
        i = tree[i & 0xFFFF];
      }
      bitCount++;
      bitCount &= 0x07;
    }
    return i & 0xFFFF;
  }

  /* Builds a tree as an int array: an inner node holds the index of the
   * child for a 0 bit in its high 16 bits and for a 1 bit in its low 16 bits.
   * A leaf has the sign bit set and the symbol in its low 16 bits. */
  private int[] buildTree(byte[] codeLengths, int maxSymbol) {
    int length = lengthCounts.length;
    // 0. Set all count variables in preparation
    int i = 0;
    for ( ; i < length; i++)
      lengthCounts[i] = 0;
    length = maxSymbol + 1;
    for (i = 0; i < length; i++)
      lengthCounts[codeLengths[i]]++; // assert all entries in codeLengths[] are
                                     // within 0..15
    lengthCounts[0] = 0;
    // 1. Compute nextCode values at start of each bitlength
    int code;
    for (code = 0, i = 1; i <= 16; i++) {
      offsets[i] = code = (code + lengthCounts[i - 1]) << 1;
    }
    // 2. Allocate storage for tree - 2*(number of codes) entries
    int[] tree = new int[(maxSymbol << 1) + 16];
    int node = 1; // Allocate tree[0] to store first entry
    // 3. Fill tree structure
    for (int sym = 0; sym <= maxSymbol; sym++) {
      // Set node to root
      int loc = 0; // Set location to root of tree
      // 3.1 Lookup code length of this symbol
      if ((length = codeLengths[sym]) == 0) { // Wont occupy node!
        continue;
      }
      // 3.2 Set code to this symbol's Huffman code
      code = offsets[length]++;
      // 3.3 Add symbol to tree
      for (int bit = length - 1; bit >= 0; bit--) {
        if ((code & (1 << bit)) == 0) {
          if ((tree[loc] >> 16) == 0) { // Branch slot is free
            tree[loc] |= node << 16; // Set right branch
            loc = node++; // Set loc pointing to new node
          } else {
            loc = tree[loc] >> 16; // Augment tree
          }
        } else {
          if ((tree[loc] & 0xFFFF) == 0) { // Branch slot is free
            tree[loc] |= node; // Set left branch
            loc = node++; // Set loc pointing to new node
          } else {
            loc = tree[loc] & 0xFFFF; // Augment tree
          }
        }
      }
      // 3.4 Set symbol at this location
      tree[loc] = sym | 0x80000000;
    }
    return tree;
  }

  private byte[] readCodeLengths(int[] codeTree, int length) throws IOException {
    int i = 0, repeat, code = 0;
    int prev = 0;
    byte[] result = new byte[length];
    while (i < length)
    {
      code = decodeSymbol(codeTree);
      if (code >= 16) { // values 16 to 18 represent code lengths repeat x time
        if (code == 16) {
          repeat = 3 + readBits(2);
          code = prev;
        } else if (code == 17) {
          repeat = 3 + readBits(3);
          code = 0;
        } else {
          repeat = 11 + readBits(7);
          code = 0;
        }
        while (repeat-- > 0) {
          result[i++] = (byte) code;
        }
      } else if (code != 0) {
        result[i++] = (byte) code;
      } else {
        i++;
      }
      prev = code;
    }
    return result;
  }

}
