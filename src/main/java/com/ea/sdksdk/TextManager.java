/*
 * Loads localized string tables and fonts from the app's assets, measures, wraps and draws encoded
 * strings, and stores small binary records in an SQLite table, keeping all of its state in static
 * fields. setMidlet has to come first, because text, charmap, image and manifest reads all go
 * through that Activity's assets. loadTextHeader parses the text header and sizes the per-group
 * buffers, setCurrentLanguage selects a language, and loadStringsChunk fills a group buffer before
 * getString can point an EncodedString into it. Fonts pass through packFontData into an Object
 * array that setFont unpacks. Measuring and drawing then use either an Android Paint or the glyph
 * tables, and wrapSubString builds the offsets array that drawWrappedString reads back. Records
 * map virtual IDs onto keyed entries packed inside row blobs.
 */
package com.ea.sdksdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class TextManager {
	
	/**
	 * Set to "SDKUtils::" by the static initializer only in debug builds. Every message using it
	 * passes through logMessage, which logs only in debug.
	 */
	private static String logPrefix                  = null;  // only debug
	/**
	 * True only while setCurrentLanguage rereads loaded chunks. It makes loadStringsChunk skip its
	 * already-loaded check so the group is filled again in the new language.
	 */
	private static boolean _reloadingLanguage   = false;

	/**
	 * Anchor values are bits and can be combined; for example, ANCHOR_TOP | ANCHOR_HCENTER is 17.
	 */
	static int ANCHOR_BASELINE			= 64;
	static int ANCHOR_TOP					= 16;
	static int ANCHOR_BOTTOM				= 32;
	static int ANCHOR_HCENTER					= 1;
	static int ANCHOR_VCENTER					= 2;
	static int ANCHOR_LEFT				= 4;
	static int ANCHOR_RIGHT				= 8;
	
	
	/**
	 * Byte length of each chunk's string data, indexed [language][chunk] and read as unsigned
	 * 16-bit. Entry 0 of each language is the header slot and stays 0.
	 */
	private static short[][] _chunkStringSizes;
	/**
	 * String count of each chunk, with entry 0 for the header chunk. Running sums over this array
	 * turn a global string ID into a chunk and a position inside it.
	 */
	private static short[] _numStringsPerChunk;
	/**
	 * Storage group of each chunk, from the low six bits of its header byte. Chunks in one group
	 * share one data buffer and one offsets buffer, so at most one of them is held at a time.
	 */
	private static byte[]  _chunkGroups;
	/**
	 * Top two bits of each chunk's header byte. 0x40 marks a chunk shared by all languages and
	 * read from language 0's asset. Either bit makes getString treat the chunk as two-byte units.
	 */
	private static byte[]  _chunkFlags;
	/**
	 * Encoding number per language. 0 means two bytes per unit, and values above 1 make
	 * loadCharMap fetch the Unicode table for codes 128-255.
	 */
	private static byte[]  _languageEncodings;
	/**
	 * Asset layout: 0 means all chunks of a language are concatenated in one asset, 1 means each
	 * chunk has its own asset. loadStringsChunk rejects any other value.
	 */
	private static byte    _chunkConfig;
	/**
	 * Which chunk currently occupies each group's buffers. isChunkLoaded compares it to a chunk ID
	 * together with a non-null data buffer.
	 */
	private static byte[]  _groupChunkIndex;
	/**
	 * 24-bit mask of encodings present. Bit n set means encoding n has a 256-byte block in the
	 * charmap asset (see loadCharMap).
	 */
	private static int     _textEncodings;
	/**
	 * Language codes trimmed from 5-byte header fields. They also name the text assets as "t_" +
	 * code, plus the chunk ID in the separate layout.
	 */
	private static String[] _languageISOCodes;
	/**
	 * Unicode values for byte codes 128-255 of the current encoding, in code order. utfToIsoCode
	 * binary-searches it, so that lookup needs the values ascending.
	 */
	private static short[] _charMap;    
	private static byte[]  _languageFontDifferentiator;
	/**
	 * Largest chunk data size of any chunk in a group across all languages, so one buffer per
	 * group fits every chunk that can be loaded into it.
	 */
	private static short[] _groupMaxSizes;
	/**
	 * Largest string count plus one of any chunk in a group. This is the size of that group's
	 * offsets buffer.
	 */
	private static short[] _groupMaxNumOffsets;
	/**
	 * Scratch offsets buffer wrapSubString uses when the caller passes null. It grows in steps of
	 * 50, and callers receive a trimmed copy.
	 */
	private static short[] _wrapOffsets;
	/**
	 * String bytes per storage group. Slot 0 holds the header strings of all languages as one
	 * block.
	 */
	private static byte[][]  _chunkStringData;
	/**
	 * Slot 0 holds numLangs blocks of header string offsets. Other slots hold the offsets of
	 * whichever chunk occupies the group: its string count plus one, so each string ends where the
	 * next begins.
	 */
	private static short[][]   _chunkStringOffsets;
	/**
	 * Reused builder for system-font text with soft hyphens removed.
	 */
	private static StringBuffer _drawBuffer     = null;
	private static StringBuffer _logBuffer       = null;
	/**
	 * Either an android.graphics.Paint or the Object array built by packFontData. setFont assigns
	 * it last, and other methods treat null as "no font loaded".
	 */
	private static Object _font                = null;
    /**
     * Image at element 0 of a packed font. Bitmap glyph parts are drawn from it by drawRegion.
     */
    private static Object _fontTarget;
    private static Graphics _graphics;
    
	/**
	 * Twelve bytes: 0 and 1 are the text and line direction as read, 2 the signed leading, 3 the
	 * ascent (baseline), 4 the descent, 5 the space width, 6 the per-character spacing, 7 the
	 * transform, 8 and 9 the direction and orientation used when drawing, 10 the kind bits (1
	 * bitmap, 2 rectangle, 4 system, 0x80 rotation), and 11 the encoding the code table's upper
	 * half was built for.
	 */
	private static byte[] _fontParams;
	/**
	 * Packed 32-bit colors of rectangle font parts, indexed by each part's color byte. Null for
	 * bitmap fonts.
	 */
	private static int[] _fontColors;
    
	/**
	 * Unicode codes the font has glyphs for, searched by binarySearch. That search compares
	 * entries as unsigned and needs them ascending.
	 */
	private static short[]  _charCodeTable;
    
    /**
     * 256-entry table from byte code to an index into _glyphIndexes. loadFontChunk fills codes
     * 0-127 and refreshISOOffsets fills codes 128-255.
     */
    private static short[]  _charIndexOffsets;
    /**
     * Offset into _glyphData for each character in _charCodeTable order, plus a trailing -1
     * returned for any code the font lacks.
     */
    private static short[]  _glyphIndexes;
    /**
     * Each glyph starts with a width byte and a part count byte, followed by its parts of 4, 5 or
     * 6 bytes each (see loadFontChunk).
     */
    private static byte[]  _glyphData;
    /**
     * Angle stored by packFontRecord. packFontData always stores -1.
     */
    private static int    _fontAngle;


    /**
     * Activity whose assets supply the text files, charmap, images and manifest. setMidlet sets
     * it.
     */
    static Activity midlet;
    
    
	
	/**
	 * Zero-length blob that selectRecord writes into the filler rows it inserts.
	 */
	private static final byte[] emptyData;
	/**
	 * Cursor state set by selectRecord and read right after by saveRecord or loadRecord. Each call
	 * overwrites it, so these operations must not interleave.
	 */
	private static boolean recordFound = false;
	private static int virtualKey = -1;
	private static int physicalId = -1;
	private static int recordOffset = -1;
	private static byte[] recordData = null;
	private static SQLiteDatabase database = null;
	/**
	 * Number of virtual record IDs that map to distinct row and key pairs: with N =
	 * Constants.recordRowCount() rows and a one-byte key, that is N * 256.
	 */
	public static final int MAX_SPAN;
	/**
	 * Helper fetched again on every selectRecord. releaseDatabase clears it.
	 */
	private static SdkDatabaseHelper recordStore = null;
    /**
     * Currently selected language. It starts at 0 and indexes the per-language arrays in string,
     * encoding and chunk lookups.
     */
    private static byte _languageIndex = 0;

    /**
     * Pen position (x, y) advanced after each drawn character by adjustPosition.
     */
    private static int[] _drawPosition = new int[2];
    /**
     * The four candidate offsets of a bitmap glyph part, filled per part in drawSubString.
     */
    private static int[] _drawOffsets  = new int[4];
    /**
     * Two-byte scratch for readShort when reading big-endian shorts from asset streams.
     */
    private static byte[]  _charBuffer   = new byte[2];
	
    
	  /**
	   * Lowercases the default locale string (for example "pt_br") and walks the codes in order. A
	   * code longer than the locale that starts with it ends the search with -1. The first code
	   * the locale starts with is returned. With codes {"en", "pt"} and locale "pt_br" the result
	   * is 1. A locale shorter than 2 characters gives -1.
	   */
	  private static byte matchLocaleIndex(String[] languageCode)
	  {
		  String locale = Locale.getDefault().toString();
		  if (locale != null) {
			  locale = locale.toLowerCase().trim();
			  if (locale.length() < 2) {
				  return -1;
			  }
			  for (byte i = 0; i < languageCode.length; i += 1) {
				  if( languageCode[i].length() > locale.length() && languageCode[i].startsWith(locale)) {
					  return -1;
				  }
				  if (locale.startsWith(languageCode[i])) {
					  return i;
				  }
			  }
		  }
		  return -1;
	  }
	  
	
	/**
	 * Returns the space width from _fontParams[5] as unsigned. With no font set, _fontParams is
	 * null and this throws.
	 */
	public static int getSpaceSize()
  {
    if ((_font == null) && 
      (DebugFlags.isDebug())) {
      logMessage(logPrefix + "getSpaceSpacing::no font loaded, use setFont(Object)", 4);
    }
    return _fontParams[5] & 0xFF;
  }
	public static int getStringSize(EncodedString string)
  {
    return getSubStringSize(string, 0, string.getLength());
  }
	
	public static int getSubStringSize(EncodedString string, int offset, int length) {
	    if ((_font == null) && 
	      (DebugFlags.isDebug())) {
	      logMessage(logPrefix + "getSubStringSize::no font loaded, use setFont(Object)", 4);
	    }
	    // Stays 0 when neither a system font nor a glyph font is enabled in DebugFlags.
	    int sizeX = 0;
	    if (((_fontParams[10] & 0x4) != 0) && (DebugFlags.isSystemFontSupported()))
	    {
	      // Paint.measureText takes the end index, not the length
	      sizeX = (int)((Paint)_font).measureText(string.toString(), offset, offset + length);
	    }
	    else if ((DebugFlags.isBitmapFontSupported()) || 
	      (DebugFlags.isRectFontSupported()))
	    {
	      // Glyph fonts sum charWidth per unit, so spacing is counted once per character. With
	      // spacing 1 and widths 5, 6 and 4, the result is 18.
	      int encoding = string.getEncoding();
	      for (int i = offset; i < offset + length; i += 1) {
	        sizeX += charWidth(mapCharacter(string.unitAt(i), encoding));
	      }
	    }
	    return sizeX;
	  }
	/**
	 * Makes a single read call, so the return value is the byte count actually read, or -1 at end
	 * of stream.
	 */
	public static int readBytes(InputStream midletIs, byte[] buffer, int _off, int _datasize) throws IOException
	  {
	    return midletIs.read(buffer, _off, _datasize);
	  }
	/**
	 * Parses the text header and returns the number of languages, or 0 when no midlet is set or
	 * the format byte is not 1. Layout: format, chunk config, 3-byte encoding mask, header string
	 * count, language, group and chunk counts. Then each language's 5-byte code, encoding, font
	 * byte and header offsets, then the header string data. Last come one entry per chunk, each
	 * holding a flags and group byte, a string count and one size per language.
	 */
	public static int loadTextHeader(byte[] textData)
  {
    byte numLangs;
    if (midlet == null) {
      if (DebugFlags.isDebug()) {
        logMessage(logPrefix + "loadTextHeader::the MIDlet must be set first, use setMidlet(MIDlet)", 4);
      }
      numLangs = 0;
    }
    else {
    int dataIndex = 0;
    
    byte TEXT_FORMAT_VERSION=1;
    byte HEADER_CHUNK_INDEX=0;
    
    byte textFormat = textData[dataIndex++];
    if (textFormat != TEXT_FORMAT_VERSION)
    {
      if (DebugFlags.isDebug()) {
        logMessage(logPrefix + "loadTextHeader::unsupported text header format:" + textFormat, 4);
      }
      numLangs = 0;
    }
    else {
    _chunkConfig = textData[(dataIndex++)];
    
    // Three bytes big-endian, so 0x00 0x00 0x0D gives 13, meaning encodings 0, 2 and 3 are
    // present.
    _textEncodings = ((textData[(dataIndex++)] & 0xFF) << 16 | (textData[(dataIndex++)] & 0xFF) << 8 | textData[(dataIndex++)] & 0xFF);
    
    short numHeaderStrings = readShort(textData, dataIndex);
    dataIndex += 2;
    numLangs = textData[(dataIndex++)];
    byte numGroups = textData[(dataIndex++)];
    byte numChunks = textData[(dataIndex++)];
    // Group and chunk counts exclude slot 0, which is kept for the header chunk. Two groups and
    // five chunks give arrays of 3 and 6.
    int numStorageChunks = numGroups;
    numStorageChunks += 1;
    int numActualChunks = numChunks;
    numActualChunks += 1;
    

    int lang;
    if (DebugFlags.isDebug())
    {
      logMessage(logPrefix + "loadTextHeader::_chunkConfig = " + _chunkConfig, 1);
      logMessage(logPrefix + "loadTextHeader::_textEncodings = " + _textEncodings, 1);
      logMessage(logPrefix + "loadTextHeader::numHeaderStrings = " + numHeaderStrings, 1);
      logMessage(logPrefix + "loadTextHeader::numLangs = " + numLangs, 1);
      logMessage(logPrefix + "loadTextHeader::numGroups = " + numGroups, 1);
      logMessage(logPrefix + "loadTextHeader::numChunks = " + numChunks, 1);
      logMessage(logPrefix + "loadTextHeader::numStorageChunks = " + numStorageChunks, 1);
      logMessage(logPrefix + "loadTextHeader::numActualChunks = " + numActualChunks, 1);
    }
    _languageEncodings = new byte[numLangs];
    _languageISOCodes = new String[numLangs];
    _languageFontDifferentiator = new byte[numLangs];
    _numStringsPerChunk = new short[numActualChunks];
    _chunkFlags = new byte[numActualChunks];
    _chunkGroups = new byte[numActualChunks];
    _chunkStringSizes = new short[numLangs][numActualChunks];
    _groupMaxSizes = new short[numActualChunks];
    _groupMaxNumOffsets = new short[numActualChunks];
    _groupChunkIndex = new byte[numActualChunks];
    _chunkStringData = new byte[numStorageChunks][];
    _chunkStringOffsets = new short[numStorageChunks][];
    
    _numStringsPerChunk[HEADER_CHUNK_INDEX] = numHeaderStrings;
    
    // One offset more than strings, so each string's end is the next entry. Three header strings
    // give four offsets per language.
    short numHeaderOffsets = (short) (numHeaderStrings + 1);
    for (lang = 0; lang < numLangs; lang += 1)
    {
      // Codes are padded to 5 bytes, and trim removes the padding.
      _languageISOCodes[lang] = new String(textData, dataIndex, 5).trim();
      dataIndex += 5;
      _languageEncodings[lang] = textData[(dataIndex++)];
      _languageFontDifferentiator[lang] = textData[(dataIndex++)];
      if (DebugFlags.isDebug())
      {
        logMessage(logPrefix + "loadTextHeader::_languageISOCodes[" + lang + "]: " + _languageISOCodes[lang], 1);
        logMessage(logPrefix + "loadTextHeader::_languageEncodings[" + lang + "]: " + _languageEncodings[lang], 1);
        logMessage(logPrefix + "loadTextHeader::_languageFontDifferentiator[" + lang + "]: " + _languageFontDifferentiator[lang], 1);
      }
      if (numHeaderStrings > 0)
      {
        if (DebugFlags.isDebug()) {
          logMessage(logPrefix + "loadTextHeader::reading header string offsets for lang: " + lang, 1);
        }
        // Allocated once for all languages while the first one is read.
        if (_chunkStringOffsets[HEADER_CHUNK_INDEX] == null) {
          _chunkStringOffsets[HEADER_CHUNK_INDEX] = new short[numLangs * numHeaderOffsets];
        }
        for (int index = 0; index < numHeaderOffsets; index += 1)
        {
          // Language blocks follow each other, so with 4 offsets per language, language 1's offset
          // 2 lands at index 1 * 4 + 2 = 6.
          _chunkStringOffsets[HEADER_CHUNK_INDEX][(lang * numHeaderOffsets + index)] = readShort(textData, dataIndex);
          if (DebugFlags.isDebug()) {
            logMessage(logPrefix + "loadTextHeader::_chunkStringOffsets[HEADER_CHUNK_INDEX][" + (lang * numHeaderOffsets + index) + "]: " + (_chunkStringOffsets[HEADER_CHUNK_INDEX][(lang * numHeaderOffsets + index)] & 0xFFFF), 1);
          }
          dataIndex += 2;
        }
      }
    }
    if (numHeaderStrings > 0)
    {
      // All languages' header strings share one data block, so its length is the last offset of
      // the last language.
      short headerChunkLen = _chunkStringOffsets[HEADER_CHUNK_INDEX][(numLangs * numHeaderOffsets - 1)];
      if (DebugFlags.isDebug()) {
        logMessage(logPrefix + "loadTextHeader::headerChunkLen = " + headerChunkLen, 1);
      }
      _chunkStringData[HEADER_CHUNK_INDEX] = new byte[headerChunkLen];
      System.arraycopy(textData, dataIndex, _chunkStringData[HEADER_CHUNK_INDEX], 0, headerChunkLen);
      dataIndex += headerChunkLen;
    }
    else if (DebugFlags.isDebug()) {
      logMessage(logPrefix + "loadTextHeader::skipping allocation and reading of header string offsets and data because numHeaderStrings == 0", 1);
    }
    for (int currentChunk = 1; currentChunk < numActualChunks; currentChunk += 1)
    {
      if (DebugFlags.isDebug()) {
        logMessage(logPrefix + "loadTextHeader::reading data for chunk: " + currentChunk, 1);
      }
      // upper two bits are flags, lower six bits the storage group
      _chunkFlags[currentChunk] = ((byte)(textData[dataIndex] & 0xC0));
      _chunkGroups[currentChunk] = ((byte)(textData[dataIndex] & 0x3F));
      dataIndex++;
      _numStringsPerChunk[currentChunk] = readShort(textData, dataIndex);
      dataIndex += 2;
      // The group's offsets buffer must fit the largest chunk that can be loaded into it. A chunk
      // with 9 strings needs 10 entries.
      if (_numStringsPerChunk[currentChunk] + 1 > _groupMaxNumOffsets[_chunkGroups[currentChunk]])
      {
        _groupMaxNumOffsets[_chunkGroups[currentChunk]] = ((short)(_numStringsPerChunk[currentChunk] + 1));
        if (DebugFlags.isDebug()) {
          logMessage(logPrefix + "loadTextHeader::setting _groupMaxNumOffsets[" + _chunkGroups[currentChunk] + "]: " + _groupMaxNumOffsets[_chunkGroups[currentChunk]], 1);
        }
      }
      if (DebugFlags.isDebug())
      {
        logMessage(logPrefix + "loadTextHeader::_chunkFlags[" + currentChunk + "]: " + _chunkFlags[currentChunk], 1);
        logMessage(logPrefix + "loadTextHeader::_chunkGroup[" + currentChunk + "]: " + _chunkGroups[currentChunk], 1);
        logMessage(logPrefix + "loadTextHeader:: _numStringsPerChunk[" + currentChunk + "]: " + _numStringsPerChunk[currentChunk], 1);
      }
      for (lang = 0; lang < numLangs; lang += 1)
      {
        _chunkStringSizes[lang][currentChunk] = readShort(textData, dataIndex);
        if (DebugFlags.isDebug()) {
          logMessage(logPrefix + "loadTextHeader::chunkSize[" + lang + "][" + currentChunk + "]: " + (_chunkStringSizes[lang][currentChunk] & 0xFFFF), 1);
        }
        // Sizes compare as unsigned 16-bit, so chunks over 32767 bytes still raise the maximum.
        if ((_chunkStringSizes[lang][currentChunk] & 0xFFFF) > (_groupMaxSizes[_chunkGroups[currentChunk]] & 0xFFFF))
        {
          _groupMaxSizes[_chunkGroups[currentChunk]] = _chunkStringSizes[lang][currentChunk];
          if (DebugFlags.isDebug()) {
            logMessage(logPrefix + "loadTextHeader::setting _groupMaxSize[" + _chunkGroups[currentChunk] + "]: " + (_groupMaxSizes[_chunkGroups[currentChunk]] & 0xFFFF), 1);
          }
        }
        dataIndex += 2;
      }
    }
    // Loads the charmap for whichever language is selected (0 unless set earlier) when its
    // encoding uses codes above 127 from a table.
    if (_languageEncodings[_languageIndex] > 1) {
      loadCharMap(_languageEncodings[_languageIndex]);
    }
    }
    }
    return numLangs;
  }
	
	  /**
	   * Recursive search over [first, last] of an ascending table compared as unsigned 16-bit. It
	   * returns the index of searchItem, or searchList.length when it is absent. Searching 65 in
	   * {32, 65, 97} probes index (0 + 2) >> 1 = 1 and matches at once.
	   */
	  private static int binarySearch(short[] searchList, int searchItem, int first, int last)
	  {
	    if (first > last) {
	      return searchList.length;
	    }
	    int index = first + last >> 1;
	    int listItem = searchList[index] & 0xFFFF;
	    if (searchItem == listItem) {
	      return index;
	    }
	    if (searchItem < listItem) {
	      return binarySearch(searchList, searchItem, first, index - 1);
	    }
	    return binarySearch(searchList, searchItem, index + 1, last);
	  }
	  /**
	   * Returns the byte count actually skipped, which callers here do not check.
	   */
	  public static long skipBytes(InputStream midletIs, long datasize)
		    throws IOException
		  {
		    return midletIs.skip(datasize);
		  }
		
		/**
		 * Points string at header string nbString of the given language without copying. The
		 * header data is always read as two-byte units (encoding 0).
		 */
		public static EncodedString getHeaderString(int language, int nbString, EncodedString string)
			  {
			    if (DebugFlags.isDebug())
			    {
			      logMessage(logPrefix + "getHeaderString::getting stringID: " + nbString + " for language: " + language, 1);
			      if (nbString >= _numStringsPerChunk[0]) {
			        logMessage(logPrefix + "getHeaderString::stringID: " + nbString + " is not in the header strings chunk, use getString(int,SDKString)", 4);
			      }
			    }
			    // With 3 header strings, language 1 and string 2 give (3 + 1) * 1 + 2 = 6.
			    int offsetPos = (_numStringsPerChunk[0] + 1) * language + nbString;
			    if (string == null) {
			      string = new EncodedString();
			    }
			    string.bytes = _chunkStringData[0];
			    string.offset = _chunkStringOffsets[0][offsetPos];
			    // Bytes between this offset and the next, halved into two-byte units, so offsets
			    // 10 and 18 give length 4.
			    string.length = ((short)(_chunkStringOffsets[0][(offsetPos + 1)] - _chunkStringOffsets[0][offsetPos] >> 1));
			    string.flags = 0;
			    if (DebugFlags.isDebug())
			    {
			      logMessage(logPrefix + "getHeaderString::string.toString(): " + string.toString(), 1);
			      logMessage(logPrefix + "getHeaderString::string.off: " + string.offset, 1);
			      logMessage(logPrefix + "getHeaderString::string.len: " + string.length, 1);
			      logMessage(logPrefix + "getHeaderString::string.encoding: " + string.flags, 1);
			    }
			    return string;
			  }
				/**
				 * Maps a global string ID (header strings count first) to its chunk and points
				 * string into that chunk's group buffer. The chunk must already be loaded by
				 * loadStringsChunk, or the buffer may hold another chunk of the same group.
				 */
				public static EncodedString getString(int nbString, EncodedString string)
				  {
				    if (DebugFlags.isDebug())
				    {
				      logMessage(logPrefix + "getString::getting stringID: " + nbString, 1);
				      if (_languageIndex == -1) {
				        logMessage(logPrefix + "getString::language must be selected first!", 4);
				      }
				    }
				    // With counts {3, 5, 4}, string 6 passes sums 3 and then 8, so it falls in
				    // chunk 1.
				    int sumStringsPerChunk = 0;
				    int chunkID = -1;
				    for (int index = 0; index < _numStringsPerChunk.length; index += 1)
				    {
				      sumStringsPerChunk += _numStringsPerChunk[index];
				      if (nbString < sumStringsPerChunk)
				      {
				        chunkID = index;
				        if (!DebugFlags.isDebug()) break;
				        logMessage(logPrefix + "getString::found stringID: " + nbString + " in chunkID: " + chunkID, 1);
				        
				        break;
				      }
				    }
				    if (DebugFlags.isDebug()) {
				      if (chunkID == -1) {
				        logMessage(logPrefix + "getString::failed to get the chunkID for stringID: " + nbString, 4);
				      } else if (chunkID == 0) {
				        logMessage(logPrefix + "getString::use getHeaderString(int,int,SDKString) to load stringID: " + nbString, 4);
				      }
				    }
				    // Position inside the chunk: 6 - (8 - 5) = 3 in that example.
				    int chunkOffset = nbString - (sumStringsPerChunk - _numStringsPerChunk[chunkID]);
				    byte groupID = _chunkGroups[chunkID];
				    if (DebugFlags.isDebug())
				    {
				      logMessage(logPrefix + "getString::calculated first stringID for this chunk as: " + (sumStringsPerChunk - _numStringsPerChunk[chunkID]), 1);
				      logMessage(logPrefix + "getString::chunkOffset: " + chunkOffset, 1);
				      logMessage(logPrefix + "getString::groupID: " + groupID, 1);
				      if (_chunkStringData[groupID] == null) {
				        logMessage(logPrefix + "getString::first load chunkID: " + chunkID + " before you can get stringID: " + nbString, 4);
				      }
				    }
				    if (string == null) {
				      string = new EncodedString();
				    }
				    string.bytes = _chunkStringData[groupID];
				    // Offsets are unsigned, so the difference is the byte length. For encoding 0
				    // it is halved below.
				    string.offset = (_chunkStringOffsets[groupID][chunkOffset] & 0xFFFF);
				    string.length = ((short)((_chunkStringOffsets[groupID][(chunkOffset + 1)] & 0xFFFF) - (_chunkStringOffsets[groupID][chunkOffset] & 0xFFFF)));
				    int encoding = _languageEncodings[_languageIndex];
				    // Either flag bit makes the chunk two-byte units regardless of the language's
				    // encoding.
				    if ((_chunkFlags[chunkID] & 0xFFFFFFC0) != 0) {
				      encoding = 0;
				    }
				    // encoding 0 stores two bytes per character
				    if (encoding == 0) {
				      string.length = ((short)(string.length >> 1));
				    }
				    string.flags = ((byte)encoding);
				    if (DebugFlags.isDebug())
				    {
				      logMessage(logPrefix + "getString::string.toString(): " + string.toString(), 1);
				      logMessage(logPrefix + "getString::string.off: " + string.offset, 1);
				      logMessage(logPrefix + "getString::string.len: " + string.length, 1);
				      logMessage(logPrefix + "getString::string.encoding: " + string.flags, 1);
				    }
				    return string;
				  }
				
				/**
				 * RGB_565 has no alpha channel.
				 */
				public static Drawable createBlankImage(int width, int height)
				  {
				    Drawable image=new BitmapImage();
				    image.setSurface(Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565));
				    return image;
				  }
				
				public static Drawable loadImageStream(InputStream midletIs)
				  {
					Drawable image=new BitmapImage();
				    image.setSurface(BitmapFactory.decodeStream(midletIs));
				    return image;
				  }
				
				/**
				 * The stream is closed only when decoding returns.
				 */
				public static Drawable loadImageAsset(String filename)  throws IOException
				  {
				    InputStream is=midlet.getAssets().open(filename);
				    Drawable image = loadImageStream(is);
				    is.close();
				    return image;  
				  }
				  
				  public static Drawable decodeImage(byte[] _data,
						    int _dataOffset, int _dataSize) 	{
					    Drawable image=new BitmapImage();
					    image.setSurface(BitmapFactory.decodeByteArray(_data, _dataOffset, _dataSize));
					    return image;
					  }
				  /**
				   * Packs a sprite image and raw font bytes into the array setFont expects, with
				   * angle -1. Returns null if loadFontChunk returns null.
				   */
				  public static Object packFontData(Drawable midImage, byte[] params)
					  {
					    return packFontRecord(midImage, params, -1);
					  }
					  private static Object packFontRecord(Object midImage, byte[] fontData, int fontAngle)
					  {
					    Object[] args = loadFontChunk(fontData);
					    if (args == null) {
					    	return null;
					    }
					    // setFont unpacks this layout: [0] sprite image, [1] params, [2] char
					    // code table, [3] code-to-index table, [4] glyph index table, [5] glyph
					    // data, [6] colors, [7] angle. It has to stay in step with the array
					    // returned by loadFontChunk.
					    return new Object[] { midImage, args[0], args[1], args[2], args[3], args[4], args[5], new Integer(fontAngle) };
					  }
					  /**
					   * Reverse charmap lookup: the position of utfCode in _charMap plus 128. An
					   * absent code gives 128 + 128 = 256.
					   */
					  static short utfToIsoCode(short utfCode)
					  {
					    int charIndex = binarySearch(_charMap, utfCode, 0, _charMap.length - 1);
					    if ((charIndex == _charMap.length) && 
					      (DebugFlags.isDebug())) {
					      logMessage(logPrefix + "utf2iso::character code: " + utfCode + " is not defined in encoding: " + _languageEncodings[_languageIndex], 3);
					    }
					    charIndex += 128;
					    return (short)charIndex;
					  }
					  /**
					   * Returns the glyph data offset for a string unit, or -1 when the font has
					   * no glyph.
					   */
					  private static short mapCharacter(short stringUnit, int encoding)
					  {
					    if (encoding == 0)
					    {
					      // an unknown character hits the trailing -1 entry of _glyphIndexes
					      return _glyphIndexes[binarySearch(_charCodeTable, stringUnit, 0, _charCodeTable.length - 1)];
					    }
					    // Table-encoded units above 127 only map through the code table when the
					    // string uses the encoding that table was built for.
					    if ((stringUnit >= 128) && 
					      (encoding != _languageEncodings[_languageIndex]))
					    {
					      return -1;
					    }
					    return _glyphIndexes[
					      (_charIndexOffsets[stringUnit] & 0xFFFF)];
					  }
					  /**
					   * Big-endian: bytes 0x01 0x2C give 300.
					   */
					  static short readShort(byte[] byteArray, int offset)
					  {
					    return (short)((byteArray[offset] & 0xFF) << 8 | byteArray[(offset + 1)] & 0xFF);
					  }
					  
					  /**
					   * Reads the 128 Unicode values for codes 128-255 of the given encoding from
					   * the "charmap" asset into _charMap.
					   */
					  private static void loadCharMap(byte encoding)
					  {
					    if (DebugFlags.isDebug()) {
					      if (encoding < 2)
					      {
					        logMessage(logPrefix + "loadCharMap::encoding: " + encoding + " should not be searched in the charmap binary!", 4);
					      }
					      else {
					        logMessage(logPrefix + "loadCharMap::loading charmap for encoding: " + encoding, 1);
					      }
					    }
					    // every encoding present before this one occupies 256 bytes of the charmap file
					    int skipLen = 0;
					    // Counts present encodings from 1 up to this one. With mask bits 1, 2 and
					    // 3 set, encoding 3 skips 2 blocks, that is 2 << 8 = 512 bytes.
					    for (int index = 1; index < encoding; index += 1) {
					      if ((_textEncodings & 1 << index) != 0) {
					        skipLen++;
					      }
					    }
					    // Allocated once and overwritten for each encoding.
					    if (_charMap == null) {
					      _charMap = new short[128];
					    }
					    InputStream midletIs = null;
					    try
					    {
					      midletIs = midlet.getAssets().open("charmap");
					      skipBytes(midletIs, skipLen << 8);
					      for (int index = 0; index < 128; index += 1)
					      {
					        _charBuffer[0] = ((byte)midletIs.read());
					        _charBuffer[1] = ((byte)midletIs.read());
					        _charMap[index] = readShort(_charBuffer, 0);
					      }
					      midletIs.close();
					    }
					    catch (IOException e)
					    {
					      if (DebugFlags.isDebug()) {
					        logMessage(logPrefix + "loadCharMap::IOException, e.msg: " + e.getMessage(), 4);
					      }
					    }
					    // Glyph fonts keep a code table built from _charMap, so it must be rebuilt
					    // after the charmap changes. System fonts skip this step.
					    if ((_font != null) && ((_fontParams[10] & 0x4) == 0) && ((DebugFlags.isBitmapFontSupported()) || (DebugFlags.isRectFontSupported()))) {
					      refreshISOOffsets();
					    }
					  }
					  
					  /**
					   * Writes into the same params array setFont took from the packed font, so
					   * the packed font sees the change too.
					   */
					  public static void setSpaceSize(int space)
					  {
					    _fontParams[5] = ((byte)space);
					  }
					  
					  /**
					   * Maps a virtual ID to a row and a key byte. With N = Constants.recordRowCount(),
					   * the row is virtualId % N + 1 and the key is virtualId / N; for virtualId
					   * 2N + 3 that gives row 4 and key 2. Leaves recordData as the row's blob and
					   * recordOffset at the key's entry, or past the end with recordFound false.
					   */
					  private static void selectRecord(final int virtualId, final boolean create) {
					    // Starts as found and is cleared below when the row or the key is missing.
					    recordFound = true;
					    physicalId = virtualId % Constants.recordRowCount() + 1;
					    // The byte cast makes keys above 127 negative (200 becomes -56), matching
					    // how stored key bytes compare in the scan below.
					    virtualKey = (byte)(virtualId / Constants.recordRowCount());
					    
					    recordStore = SdkDatabaseHelper.getInstance();
					    database = recordStore.getWritableDatabase();
					    
					    recordOffset = 0;
					    if (create) {
					    	// Inserts empty rows until the table has physicalId rows. The lookup
					    	// by id then only finds the row if ids count up from 1 with each
					    	// insert.
					    	for (int rec = countRecords() + 1; rec <= physicalId; ++rec) {
			    	            final ContentValues values = new ContentValues(1);
			    	            values.put("data", TextManager.emptyData);
			    	            database.beginTransaction();
			    	            try {
			    	                database.insert("sdktable", "", values);
			    	                database.setTransactionSuccessful();
			    	            }
			    	            finally {
			    	                database.endTransaction();
			    	            }
					    	}
					    	
					    }
					    else if (countRecords() < physicalId) {
					        // Reading never creates rows. A missing row leaves recordData from any
					        // earlier call untouched.
					        recordFound = false;
					        return;
					    }
					    database.beginTransaction();
					    try {
					        final Cursor cursor = database.rawQuery("SELECT data FROM sdktable WHERE id = " + String.valueOf(physicalId) + ";", null);
					        cursor.moveToFirst();
					        TextManager.recordData = cursor.getBlob(0);
					        cursor.close();
					        database.setTransactionSuccessful();
					    }
					    finally {
					        database.endTransaction();
					    }
				
					    if (recordData == null) {
					        recordFound = false;
					    }
					    else {
					        // a physical row holds virtual records as [key][length high][length low][data]
					        while (recordOffset < TextManager.recordData.length && TextManager.recordData[recordOffset] != virtualKey) {
					        	// Steps over one entry. An entry with key 0 and length 10 at
					        	// offset 0 moves the scan to 13.
					        	recordOffset += ((TextManager.recordData[recordOffset + 1] & 0xFF) << 8 | (TextManager.recordData[recordOffset + 2] & 0xFF));
					            TextManager.recordOffset += 3;
					        }
					        // Key not found: recordOffset is now the blob's end, where saveRecord
					        // appends a new entry.
					        if (recordOffset >= TextManager.recordData.length) {
					            recordFound = false;
					        }
					    }
					}
					  
					  /**
					   * Writes data under virtualID, replacing any earlier value. Errors are
					   * caught and logged only in debug, so a failed save returns without notice.
					   */
					  public static void saveRecord(final int virtualID, final byte[] data) {
						    if (DebugFlags.isDebug()) {
						        logMessage(TextManager.logPrefix + "saveRecord::saving '" + data.length + "' bytes to virtualId: " + virtualID, 1);
						    }
						    try {
						        selectRecord(virtualID, true);
						        // The row's blob came back null, so the blob is rebuilt holding
						        // only this entry.
						        if (recordData == null) {
						            
						            if (DebugFlags.isDebug()) {
						                if (data.length + 3 > TextManager.getFreeSpace()) {
						                    logMessage(TextManager.logPrefix + "saveRecord::Not enough free space to create the new record!", 4);
						                }
						                else {
						                    logMessage(TextManager.logPrefix + "saveRecord::creating physical record " + physicalId, 1);
						                }
						            }
						            TextManager.recordData = new byte[data.length + 3];
						            TextManager.recordData[0] = (byte)virtualKey;
						            TextManager.recordData[1] = (byte)(data.length >> 8);
						            TextManager.recordData[2] = (byte)(data.length & 0xFF);
						            System.arraycopy(data, 0, TextManager.recordData, 3, data.length);
						            updateRecordRow(physicalId, TextManager.recordData, 0, TextManager.recordData.length);
						        }
						        else {
						            int oldSize = 0;
						            // An entry was found only when recordOffset is inside the
						            // blob. Otherwise the old size stays 0.
						            if (recordOffset < recordData.length) {
						                oldSize = ((TextManager.recordData[recordOffset + 1] & 0xFF) << 8 | (TextManager.recordData[recordOffset + 2] & 0xFF));
						            }
						            // Same length: the data bytes are overwritten in place after
						            // the 3-byte header.
						            if ((oldSize == data.length) && (recordOffset < recordData.length)) {
						                if (DebugFlags.isDebug()) {
						                    logMessage(TextManager.logPrefix + "saveRecord::old record has the same size as new record. Overwriting...", 1);
						                }
						                TextManager.recordOffset += 3;
						                System.arraycopy(data, 0, TextManager.recordData, TextManager.recordOffset, data.length);
						                updateRecordRow(physicalId, TextManager.recordData, 0, TextManager.recordData.length);
						            }
						            else if (oldSize > data.length) {
						                if (DebugFlags.isDebug()) {
						                    logMessage(TextManager.logPrefix + "saveRecord::new records is smaller than old record.", 1);
						                }
						                // Shrinking an entry of a 20-byte blob at offset 0 from 10
						                // to 6 bytes writes the new length and data. It then moves
						                // bytes 13-19 to 9-15 and stores the first 16 bytes.
						                TextManager.recordOffset += 1;
						                TextManager.recordData[TextManager.recordOffset++] = (byte)(data.length >> 8);
						                TextManager.recordData[TextManager.recordOffset++] = (byte)(data.length & 0xFF);
						                System.arraycopy(data, 0, TextManager.recordData, TextManager.recordOffset, data.length);
						                System.arraycopy(TextManager.recordData, TextManager.recordOffset + oldSize, TextManager.recordData, TextManager.recordOffset + data.length, TextManager.recordData.length - TextManager.recordOffset - oldSize);
						                updateRecordRow(physicalId, TextManager.recordData, 0, TextManager.recordData.length - oldSize + data.length);
						            }
						            else {
						                if (DebugFlags.isDebug()) {
						                    if (oldSize == 0) {
						                        logMessage(TextManager.logPrefix + "saveRecord::The physical records exists, but the virtual record does not. Creating...", 1);
						                    }
						                    else {
						                        logMessage(TextManager.logPrefix + "saveRecord::The virtual record exists but it's smaller than the new one. Growing the record...", 1);
						                    }
						                }
						                // New blob size. An absent entry also needs its 3-byte
						                // header, so a 10-byte blob plus 4 new bytes gives 17 with
						                // the entry at offset 10.
						                int newSize = recordData.length + data.length - oldSize;
						                if (oldSize == 0) {
						                    newSize += 3;
						                }
						                if (DebugFlags.isDebug() && newSize - recordData.length > TextManager.getFreeSpace()) {
						                    logMessage(TextManager.logPrefix + "saveRecord::Not enough free space to create the new record!", 4);
						                }
						                final byte[] temp = new byte[newSize];
						                // Keeps everything before the entry. recordOffset then
						                // advances past the new header, so the old entry's end is
						                // recordOffset + oldSize.
						                System.arraycopy(recordData, 0, temp, 0, recordOffset); 
						                temp[recordOffset++] = (byte)virtualKey;
						                temp[recordOffset++] = (byte)(data.length >> 8); 
						                temp[recordOffset++] = (byte)(data.length & 0xFF); 
						                System.arraycopy(data, 0, temp, recordOffset, data.length); 
						                if (oldSize != 0) {
						                    // Growing an entry at offset 5 from 4 to 8 bytes in a
						                    // 20-byte blob copies old bytes 12-19 to 16-23 of the
						                    // 24-byte result.
						                    System.arraycopy(recordData, recordOffset + oldSize, temp, recordOffset + data.length, recordData.length - (oldSize + recordOffset));
						                }
						                updateRecordRow(physicalId, temp, 0, temp.length);
						            }
						        }
						        closeDatabase();
						    }
						    catch (Exception e) {
						        if (DebugFlags.isDebug()) {
						            logMessage(TextManager.logPrefix + "saveRecord::Exception, e.msg: " + e.getMessage(), 4);
						        }
						    }
						}
					  /**
					   * Writes the first length bytes from offset as the row's whole blob, inside
					   * its own transaction.
					   */
					  private static void updateRecordRow(final int rowID, final byte[] updateData, final int offset, final int length) {
						    final byte[] trimmedData = new byte[length];
						    System.arraycopy(updateData, offset, trimmedData, 0, length);
						    final ContentValues values = new ContentValues(1);
						    values.put("data", trimmedData);
						    database.beginTransaction();
						    try {
						        database.update("sdktable", values, "id = " + String.valueOf(rowID), null);
						        database.setTransactionSuccessful();
						    }
						    finally {
						        database.endTransaction();
						    }
						}
					  
					  
					 static void setMidlet(final Activity midlet) {
						    TextManager.midlet = midlet;
						}
					 
					 public static void drawString(EncodedString string, int posX, int posY, int style)
					  {
					    drawSubString(string, 0, string.getLength(), posX, posY, style);
					  }
					/**
					 * Draws length units from offset at (posX, posY) using the anchor bits in
					 * style. System fonts are drawn with Canvas.drawText; glyph fonts are drawn
					 * part by part along the font's text direction.
					 */
					public static void drawSubString(EncodedString string, int offset, int length, int posX, int posY, int style)
					{
					    if(DebugFlags.isDebug()) {
					    if (_graphics == null) {
					    	logMessage(logPrefix + "drawSubString::Graphics are null, use setGraphics(Graphics)", 4);
					    }
					    if (_font == null) {
					    	logMessage(logPrefix + "drawSubString ::Font is null, use setFont(Object)", 4);
					    }
					    if ((!DebugFlags.isSystemFontSupported()) && 
					      (!DebugFlags.isBitmapFontSupported()) && 
					      (!DebugFlags.isRectFontSupported())) {
					    	logMessage(logPrefix + "drawSubString ::no font support enabled, you must enable at least 1 type of font support in SDKConfig", 4);
					    }
					    }
					    if (((_fontParams[10] & 0x4) != 0) && (DebugFlags.isSystemFontSupported()))
					    {
					        if (_drawBuffer == null) {
					        	_drawBuffer = new StringBuffer();
					        }
					        _drawBuffer.setLength(0);
					        // soft hyphens are only drawn at the end of the substring
					        for (int unit = offset; unit < offset + length; unit += 1)
					        {
					          char c = string.charAt(unit);
					          // Unit 173 is kept only as the last unit of the substring.
					          if ((c != 173) || (unit == offset + length - 1)) {
					        	  _drawBuffer.append(c);
					          }
					        }
					        if ((_fontParams[7] != 0) && 
					          (DebugFlags.isDebug())) {
					          logMessage(logPrefix + "drawSubString ::rendering of system fonts does not support transform: " + _fontParams[7], 4);
					        }
							// Width is measured on the original units, soft hyphens included.
							if ((style & ANCHOR_RIGHT) != 0)
							{
							  posX -= getSubStringSize(string, offset, length);
							}
							else if ((style & ANCHOR_HCENTER) != 0)
							{
							  posX -= getSubStringSize(string, offset, length) >> 1;
							}
							// Canvas.drawText places text by its baseline. A top-anchored call at
							// y 100 with baseline 12 draws at 112, and a bottom anchor with line
							// size 15 draws at 100 - (15 - 12) = 97.
							if ((style & ANCHOR_BOTTOM) != 0) {
							  posY -= getLineSize() - getBaselinePosition();
							}
							else if (((style & ANCHOR_TOP) != 0) || ((style & ANCHOR_BASELINE) == 0))
							{
							  posY += getBaselinePosition();
							}
					        drawText(_graphics, _drawBuffer.toString(), posX, posY, style);
					    }
					    else if ((DebugFlags.isBitmapFontSupported()) || 
					        (DebugFlags.isRectFontSupported()))
					    {
					        int baselinePos = _fontParams[3] & 0xFF;
					        int lineHeight = getLineSize();
					        byte direction = _fontParams[8];
					        byte orientation = _fontParams[9];
					        if (_fontAngle != -1) {
					        }
					          // Offsets are worked out along the text line, then turned into
					          // screen x and y by the direction below.
					          int xOffset = 0;
					          int yOffset = 0;
					          boolean usingRectFonts = (_fontParams[10] & 0x2) != 0;
					          boolean significantRotation = (_fontParams[10] & 0xFFFFFF80) != 0;
					          // A right anchor with a 40-pixel string makes xOffset -40, so
					          // direction 1 starts drawing at posX - 40.
					          if ((style & ANCHOR_RIGHT) != 0) {
					            xOffset -= getSubStringSize(string, offset, length);
					          }
					          else if ((style & ANCHOR_HCENTER) != 0) {
					            xOffset -= (getSubStringSize(string, offset, length) >> 1);
					          }
					          if ((style & ANCHOR_BASELINE) != 0) {
					            yOffset -= baselinePos;
					          }
					          else if ((style & ANCHOR_BOTTOM) != 0) {
					            yOffset -= lineHeight;
					          }
					          // Direction 4 draws leftward, so the signs flip. Directions 2 and 8
					          // run vertically, so the along-line offset moves y and the
					          // across-line offset moves x.
					          if (direction == 1) {
					            posX += xOffset;
					            posY += yOffset;
					          }
					          else if (direction == 4) {
					            posX -= xOffset;
					            posY -= yOffset;
					          }
					          else if (direction == 2) {
					            posX -= yOffset;
					            posY += xOffset;
					          }
					          else if (direction == 8) {
					            posX -= yOffset;
					            posY -= xOffset;
					          }
					          _drawPosition[0] = posX;
					          _drawPosition[1] = posY;
					          int encoding = string.getEncoding();
					          if ((encoding != 1) && 
					            (encoding != 0) && 
					            (encoding != _languageEncodings[_languageIndex]) && 
					            (DebugFlags.isDebug())) {
					            logMessage(logPrefix + "drawSubString::SDKString [" + string.toString() + "] has encoding=" + string.getEncoding() + " but the currently set language has encoding: " + _languageEncodings[_languageIndex], 4);
					          }
					          // pick which entries of _drawOffsets apply on each screen axis for the text direction and line orientation
					          byte offsetIndexX = (byte)((direction & 0x5) != 0 ? (direction & 0x4) >> 1 : ((orientation & 0x1) << 1) + ((~orientation & 0x2) >> 1));
					          // Direction 1 gives offsetIndexX 0 (spriteX); direction 4 gives 2
					          // (-spriteX - spriteWidth), which mirrors the part. Direction 1 with
					          // orientation 2 gives offsetIndexY 2 + 1 = 3.
					          byte offsetIndexY = (byte)((direction & 0xA) != 0 ? (direction & 0x8) >> 2 : (orientation & 0x2) + (~orientation & 0x1));
					          if (DebugFlags.isDebug())
					          {
					            logMessage(logPrefix + "drawSubString::offset = " + offset + " len = " + length + " \"" + string.toString() + "\"", 1);
					            if ((usingRectFonts) && 
					              (DebugFlags.isRectFontSupported()) && (_fontParams[7] != 0)) {
					              logMessage(logPrefix + "drawSubString ::rendering of rectangle fonts does not currently support transform: " + _fontParams[7], 4);
					            }
					          }
						      // The color is restored at the end, and primColor avoids setColor
						      // calls when consecutive parts share a color.
						      int prePrimColor = _graphics.getColor();
						      int primColor = prePrimColor;
						      for (int i = offset; i < offset + length; i++) {
						    	short unit = string.unitAt(i);
								if(((unit == 173)&&(i==offset+length - 1))||(unit != 173)){
									  short glyphIndex = mapCharacter(unit, encoding);
								      int charSize = charWidth(glyphIndex);
								      // A unit with no glyph advances by the space width plus
								      // spacing (charWidth of -1). Any unit other than a space
								      // also gets a green box with a red cross of that width and
								      // the line height.
								      if (glyphIndex == -1) {
								        if (unit != 32)
								        {
								          if (DebugFlags.isDebug()) {
								        	  String s=logPrefix + "drawSubString::character not in Font: \\u";
								              if ((encoding != 0) && (unit >= 128)) {
								                unit = isoToUtfCode(unit);
								              }
								              s+=unit;
								              logMessage(s, 4);
								          }
								            _graphics.setColor(0xff00);//GREEN
								            _graphics.fillRect(_drawPosition[0], _drawPosition[1], charSize, lineHeight);
								            _graphics.setColor(0xff0000);
								            // Marking red here makes the next rectangle part set
								            // its own color again.
								            primColor = 0xff0000;//red
								            _graphics.drawLine(_drawPosition[0], _drawPosition[1], _drawPosition[0] + charSize, _drawPosition[1] + lineHeight);
								            _graphics.drawLine(_drawPosition[0], _drawPosition[1] + lineHeight, _drawPosition[0] + charSize, _drawPosition[1]);
								        }
								        adjustPosition(_drawPosition, charSize);
								      }
								      else
								      {
								        // the first byte of a glyph is its width, the second its part count
								        short glyphDataIndex = (short)(glyphIndex + 1);
								        int glyphPolyCount = _glyphData[(glyphDataIndex++)] & 0xFF;
								        for (int glyphPoly = 0; glyphPoly < glyphPolyCount; glyphPoly += 1)
								        {
								          if ((usingRectFonts) && 
								            (DebugFlags.isRectFontSupported()))
								          {
								            int colorIndex = _glyphData[(glyphDataIndex++)] & 0xFF;
								            byte glyphX = _glyphData[(glyphDataIndex++)];
								            byte glyphY = _glyphData[(glyphDataIndex++)];
								            int baseLength;
								            int baseWidth;
								            // Rotation fonts pack length and width into one byte
								            // as high and low nibbles. Others use one byte each,
								            // so parts take 4 or 5 bytes.
								            if (significantRotation)
								            {
								              baseLength = _glyphData[glyphDataIndex] >> 4 & 0xF;
								              baseWidth = _glyphData[(glyphDataIndex++)] & 0xF;
								            }
								            else
								            {
								              baseLength = _glyphData[(glyphDataIndex++)] & 0xFF;
								              baseWidth = _glyphData[(glyphDataIndex++)] & 0xFF;
								            }
								            if (_fontColors[colorIndex] != primColor)
								            {
								              _graphics.setColor(_fontColors[colorIndex]);
								              primColor = _fontColors[colorIndex];
								            }
								            // Part y is measured up from the baseline. With pen y
								            // 100, baseline 12 and part y 8, the rectangle starts
								            // at y 104.
								            _graphics.fillRect(glyphX + _drawPosition[0], _drawPosition[1] + baselinePos - glyphY, baseLength, baseWidth);
								          }
								          if ((!usingRectFonts) && (DebugFlags.isBitmapFontSupported()))
								          {
								            // Bitmap parts are six bytes: color index, frame
								            // index, signed x and y, then unsigned width and
								            // height.
								            int colorIndex = _glyphData[(glyphDataIndex++)] & 0xFF;
								            int frameIndex = _glyphData[(glyphDataIndex++)] & 0xFF;
								            int spriteX = _glyphData[glyphDataIndex++];
								            int spriteY = _glyphData[glyphDataIndex++];
								            int spriteWidth = _glyphData[glyphDataIndex++] & 0xFF;
								            int spriteHeight = _glyphData[glyphDataIndex++] & 0xFF;
								            // The four candidates give the part's offset measured
								            // from each side; offsetIndexX and offsetIndexY pick
								            // the pair for the current direction and orientation.
								            _drawOffsets[0] = spriteX;
								            _drawOffsets[1] = spriteY - baselinePos;
								            _drawOffsets[2] = -spriteX - spriteWidth;
								            _drawOffsets[3] = baselinePos - spriteY - spriteHeight;
								            int targetOffsetX = _drawPosition[0] + _drawOffsets[offsetIndexX];
								            int targetOffsetY = _drawPosition[1] + _drawOffsets[offsetIndexY];
								            _graphics.drawRegion((Drawable)_fontTarget, 
								              colorIndex, frameIndex, spriteWidth, spriteHeight, 
								              _fontParams[7], targetOffsetX, targetOffsetY, 0);
								          }
								        }
								        adjustPosition(_drawPosition, charSize);
								      }
								}
						      }
						      _graphics.setColor(prePrimColor);
					    }
					  }
					
					  /**
					   * Draws lines firstLine to firstLine + numLines - 1 from an offsets array
					   * built by wrapSubString. Line numbers start at 1, because offsets[0] holds
					   * the line count.
					   */
					  public static void drawWrappedString(EncodedString string, short[] offsets, int firstLine, int numLines, int posX, int posY, int style)
					  {
					    if (DebugFlags.isDebug())
					    {
					      if (_graphics == null) {
					        logMessage(logPrefix + "drawWrappedString::Graphics are null, use setGraphics(Graphics)", 4);
					      }
					      if (_font == null) {
					        logMessage(logPrefix + "drawWrappedString::Font is null, use setFont(Object)", 4);
					      }
					    }
					    int linespace = getLineSize();
					    
					    // shift of the whole text block along the line direction
					    int blockOffset;
					    if ((style & ANCHOR_VCENTER) != 0)
					    {
					      // The block is shifted back by half its height less the leading. Three
					      // lines of 12 with leading 2 give (36 - 2) >> 1 = 17.
					      blockOffset = offsets[0] * linespace - _fontParams[2] >> 1;
					      // The vertical anchor is used up here, and every line is drawn by its
					      // top.
					      style ^= ANCHOR_VCENTER;
					    }
					    else if ((style & ANCHOR_BOTTOM) != 0)
					    {
					      blockOffset = offsets[0] * linespace - _fontParams[2];
					      style ^= ANCHOR_BOTTOM;
					    }
					    else {
					      blockOffset = 0;
					    }
					    // Each line is then drawn anchored by its top, one line size apart.
					    style |= ANCHOR_TOP;
					    
					    int lineStepX = 0;
					    int lineStepY = 0;
					    // Orientation 1 steps lines toward +x, 4 toward -x, 2 toward +y, and any
					    // other value toward -y. The block shift goes against the step.
					    if(_fontParams[9] == 1) {
					    	lineStepX = linespace;
					    	posX -= blockOffset;
					    }
					    else if(_fontParams[9] == 4) {
					    	posX += blockOffset;
					    	lineStepX = -linespace;
					    }
					    else if(_fontParams[9] == 2) {
					    	posY -= blockOffset;
					    	lineStepY = linespace;
					    }
					    else {
					    	lineStepY = -linespace;
					    	posY += blockOffset;
					    }
					    
					    
					    // The soft newline symbol is stored two entries after the last line start.
					    short newlineSymbol = offsets[(offsets[0] & 0xFFFF) + 2];
					    for (int line = firstLine; line < firstLine + numLines; line++)
					    {
					      int offset = offsets[line] & 0xFFFF;
					      int lineLength = (offsets[(line + 1)] & 0xFFFF) - offset;
					      short lastChar = string.unitAt((offsets[(line + 1)] & 0xFFFF) - 1);
					      if ((lastChar == newlineSymbol) || (lastChar == 32)) {
					        lineLength--;
					      }
					      
					      drawSubString(string, offset, lineLength, posX, posY, style);
					      posY += lineStepY;
					      posX += lineStepX;
					    }
					  }
					
					  /**
					   * A system font already set is attached to the new Graphics, because drawing
					   * reads the Paint from it.
					   */
					  public static void setGraphics(Graphics midletGraphics)
					  {
					    _graphics = null;
					    _graphics = midletGraphics;
					    if ((_font != null) && ((_fontParams[10] & 0x4) != 0) && 
					      (DebugFlags.isSystemFontSupported())) {
					      setFontPaint(_graphics, _font);
					    }
					  }
					  
					  
					  /**
					   * Only valid when g is a PaintGraphics, which createGraphics returns.
					   */
					  private static void setFontPaint(Graphics g, Object font) {
						((PaintGraphics)g).paint = (Paint)font;
					}
					

					  
					  private static void drawText(Graphics g, String string, int posX, int posY, int style) {
			                ((PaintGraphics)g).canvas.drawText(string, (float)posX, (float)posY, (Paint)TextManager._font);
			            }

						/**
						 * Clears all font state first, so null or an unsupported object leaves no
						 * font set. A Paint becomes a system font (kind bit 4, directions 1 and 2)
						 * and needs system font support; any other object must be the array built by
						 * packFontData. _font is assigned last.
						 */
						public static void setFont(Object osFont)
					  {
					    // Every field is cleared before the new font is read, so a failure part
					    // way leaves no half-set font.
					    _font = null;
					    _fontParams = null;
					    _fontTarget = null;
					    _charCodeTable = null;
					    _charIndexOffsets = null;
					    _glyphIndexes = null;
					    _glyphData = null;
					    _fontColors = null;
					    if (osFont != null) {
					      if (((osFont instanceof Paint)) && 
					        (DebugFlags.isSystemFontSupported()))
					      {
					        // A Paint gets synthetic params: direction 1 (left to right),
					        // orientation 2 (lines downward), no transform, and kind bit 4.
					        _fontParams = new byte[12];
					        _fontParams[0] = 1;
					        _fontParams[1] = 2;
					        _fontParams[7] = 0;
					        
					        _fontParams[8] = 1;
					        _fontParams[9] = 2;
					        _fontParams[10] = 4;
					        if (_graphics != null) {
					          setFontPaint(_graphics, osFont);
					        }
					      }
					      else if ((DebugFlags.isBitmapFontSupported()) || 
						          (DebugFlags.isRectFontSupported()))
					      {
					        // Element order follows packFontRecord: 0 image, 1 params, 2 code
					        // table, 3 byte-code table, 4 glyph offsets, 5 glyph data, 6 colors, 7
					        // angle.
					        Object[] args = (Object[])osFont;
					        _fontParams = (byte[])args[1];
					        _fontTarget = args[0];
					      
					        _fontAngle = ((Integer)args[7]).intValue();
					        _charCodeTable = (short[])args[2];
					        _charIndexOffsets = (short[])args[3];
					        _glyphIndexes = (short[])args[4];
					        _glyphData = (byte[])args[5];
					        _fontColors = (int[])args[6];
					        // The font's upper code table is rebuilt when it was built for a
					        // different encoding than the current language uses.
					        if ((_languageEncodings != null) && 
					          (_fontParams[11] != _languageEncodings[_languageIndex]) && (_languageEncodings[_languageIndex] > 1)) {
					          refreshISOOffsets();
					        }
					      }
					    }
					    _font = osFont;
					  }
						
						
						  /**
						   * Levels are 1 info, 2 S, 3 warning and 4 error. Nothing below
						   * DebugFlags.getMinLogLevel() is logged, and warnings and errors are
						   * also posted to SDKCanvas.
						   */
						  static void logMessage(String s, int level) {
				                // Levels outside 1 to 4 write nothing to Log. Any level of 3 or
				                // more is still posted.
				                if (level >= DebugFlags.getMinLogLevel() && DebugFlags.isDebug()) {
				                    if (TextManager._logBuffer == null) {
				                        TextManager._logBuffer = new StringBuffer();
				                    }
				                    TextManager._logBuffer.setLength(0);
				                    switch (level) {
				                        case 1: {
				                            Log.i("I:", s);
				                            TextManager._logBuffer.append("I:");
				                            break;
				                        }
				                        case 2: {
				                            Log.i("S:", s);
				                            TextManager._logBuffer.append("S:");
				                            break;
				                        }
				                        case 3: {
				                            Log.w("W:", s);
				                            TextManager._logBuffer.append("W:");
				                            break;
				                        }
				                        case 4: {
				                            Log.e("E:", s);
				                            TextManager._logBuffer.append("E:");
				                            break;
				                        }
				                        default:
				                            break;
				                    }
				                    if (level >= 3) {
				                        SDKCanvas.getInstance().post(new LogMessageTask(s));
				                    }
				                    TextManager._logBuffer.append(s);
				                }
				            }

						
						
					  /**
					   * Moves pos by advance along _fontParams[8]: 1 toward +x, 4 toward -x, 2
					   * toward +y, 8 toward -y; any other value leaves pos unchanged.
					   */
					  private static void adjustPosition(int[] pos, int advance)
					  {
					    if (_fontParams[8] == 1) {
					      pos[0] += advance;
					    } else if (_fontParams[8] == 4) {
					      pos[0] -= advance;
					    } else if (_fontParams[8] == 2) {
					      pos[1] += advance;
					    } else if (_fontParams[8] == 8) {
					      pos[1] -= advance;
					    }
					  }
					  
					  /**
					   * Splits the substring into lines no wider than maxLineWidth, breaking after
					   * the last space or soft hyphen, or inside a word that has none. Result: [0]
					   * line count, [1..count] line starts, [count + 1] end, [count + 2]
					   * softNewlineSymbol. A caller-supplied array is not grown and needs count +
					   * 3 entries.
					   */
					  public static short[] wrapSubString(EncodedString string, int offset, int length, short[] offsets, int maxLineWidth, short softNewlineSymbol)
					  {
					    if ((_font == null) && 
					      (DebugFlags.isDebug()))
					    {
					      logMessage(logPrefix + "wrapSubString ::Font is null, use setFont(Object)", 4);
					    }
					    boolean allocateBuffer = false;
					    if (offsets == null)
					    {
					    	if (_wrapOffsets == null)
					        {
					    		if (DebugFlags.isDebug()) {
					              logMessage(logPrefix + "wrapSubString ::allocating initial _wrapOffsets[] with size: " + 50, 1);
					          }
					    		_wrapOffsets = new short[50];
					        }
					    	offsets = _wrapOffsets;
					        allocateBuffer = true;
					    }
					    int encoding = string.getEncoding();
					    int lastBreakPos = -1;
					    // The first line always starts at offset, so line starts begin at index 1.
					    offsets[1] = (short)offset;
					    int lineWidth = 0;
					    
					    // next free slot for a line start in offsets
					    int lineIndex = 2;
					    // width of the text after the last break position
					    int breakOffset = 0;
					    
					    for (int unitPos = offset; unitPos < offset + length; unitPos += 1)
					    {
					      short unit = string.unitAt(unitPos);
					      // Only the internal buffer grows, by 50, keeping room for the end and
					      // symbol entries written after the loop.
					      if ((lineIndex + 3 >= offsets.length) && (allocateBuffer))
					      {
					        	 if (DebugFlags.isDebug()){
					                 logMessage(logPrefix + "wrapSubString ::_wrapOffsets[] is growing to size: " + (offsets.length + 50), 1);
					        	 }
					        	 _wrapOffsets = new short[offsets.length + 50];
					        	 System.arraycopy(offsets, 0, _wrapOffsets, 0, offsets.length);
					             offsets = _wrapOffsets;
					      }
					      // A soft newline starts a new line right after it and resets all width
					      // tracking.
					      if (unit == softNewlineSymbol) {
					    	  
					        offsets[lineIndex++] = ((short)(unitPos + 1));

					        breakOffset = 0;
					        lineWidth = 0;
					        lastBreakPos = -1;
					      }
					      else
					      {
					    	  
					        int charSize = 0;
					        int widthWithChar;
					        if (((_fontParams[10] & 0x4) != 0) && 
					          (DebugFlags.isSystemFontSupported()))
					        {
					          // System fonts measure each character alone, so kerning between
					          // characters is not counted.
					          charSize = (int)((Paint)_font).measureText(
					            new char[] { string.charAt(unitPos) }, 0, 1);
					        }
					        else if ((DebugFlags.isBitmapFontSupported()) || 
					          (DebugFlags.isRectFontSupported())) {
					          charSize = charWidth(mapCharacter(unit, encoding));
					        }
					        // widthWithChar is the line width if this unit joins the current line.
					        // lineWidth is provisionally the width from the last break position
					        // through this unit, the new line's width if a break happens there.
					        widthWithChar=lineWidth + charSize;
					        lineWidth = breakOffset + charSize;
					        
					        
					       // With widths of 10 and a limit of 30, "ab cd" reaches 40 at 'c'. The
					       // last break is the space at 2, so a line starts at 3.
					       if (widthWithChar > maxLineWidth)
					        {
					          // No break position on this line, so the word is cut before this
					          // unit.
					          if (lastBreakPos == -1)
					          {
					        	  offsets[lineIndex++] = ((short)unitPos);
					            lineWidth = charSize;
					            breakOffset = 0;
					          }
					          else
					          {
					            offsets[lineIndex++] = ((short)(lastBreakPos + 1));
					            // An overflowing space or soft hyphen becomes the next line's
					            // first break position.
					            if ((unit == 32) || (unit == 173)) {
					              lastBreakPos = unitPos;
					            }
					            else {
					              lastBreakPos = -1;
					            }
					            breakOffset = 0;
					          }
					        }
					        else if ((unit != 32) && (unit != 173))
					        {
					          // The width up to this point becomes the base for a later break.
					          breakOffset = lineWidth;
					          lineWidth = widthWithChar;
					        }
					        else
					        {
					          // A space or soft hyphen is a break position. Text after it is
					          // measured from zero.
					          breakOffset = 0;
					          lineWidth = widthWithChar;
					          lastBreakPos = unitPos;
					        }
					      }
					    }
					    
					    // For the "ab cd" example the result is {2, 0, 3, 5, symbol}.
					    offsets[0] = ((short)(lineIndex - 1));
					    offsets[lineIndex] = ((short)(offset + length));
					    
					    offsets[(lineIndex + 1)] = softNewlineSymbol;
					    if (DebugFlags.isDebug()) {
					      for (int i = 0; i <= lineIndex + 1; i += 1) {
					        logMessage(logPrefix + "wrapSubString::offsets[" + i + "] = " + (offsets[i] & 0xFFFF), 1);
					      }
					    }
					    // The internal buffer is reused, so the caller gets a copy of exactly
					    // count + 3 entries.
					    if (allocateBuffer)
					    {
					      short[] result = new short[lineIndex + 2];
					      System.arraycopy(offsets, 0, result, 0, result.length);
					      return result;
					    }
					    return offsets;
					  }
					  
					  
					  public static short[] wrapString(EncodedString string, short[] offsets, int maxLineWidth, short softNewlineSymbol)
					  {
					    return wrapSubString(string, 0, string.getLength(), offsets, maxLineWidth, softNewlineSymbol);
					  }
					  
					   
					  /**
					   * Leading is returned signed, unlike ascent and descent, so it can shrink
					   * line size.
					   */
					  public static int getLeadingSpacing()
					  {
					    if ((_font == null) && 
					      (DebugFlags.isDebug())) {
					      logMessage(logPrefix + "getLeadingSpacing::no font loaded, use setFont(Object)", 4);
					    }
					    return _fontParams[2];
					  }
					  
					  /**
					   * Opens the compiled manifest, moves to the first start tag (2) or end of
					   * document (1), and returns the named attribute of a root "manifest"
					   * element, interned. Errors give null.
					   */
					  private static String readManifestAttribute(String name)
					  {
					    try (XmlResourceParser parser = midlet.getAssets().openXmlResourceParser("AndroidManifest.xml"))
					    {
					      // Starts as end of document, so a failure on the first read returns
					      // null.
					      int eventType = 1;
					      try
					      {
					        do
					        {
					          eventType = parser.next();
					        } while ((eventType != 2) && (eventType != 1));
					      }
					      catch (Exception e) {}
					      if (eventType != 2) {
					        return null;
					      }
					      if (!parser.getName().equals("manifest")) {
					        return null;
					      }
					      int count = parser.getAttributeCount();
					      int index = -1;
					      // With duplicate names the last match wins.
					      for (int i = 0; i < count; i++) {
					        if (parser.getAttributeName(i).equals(name)) {
					          index = i;
					        }
					      }
					      return parser.getAttributeValue(index).intern();
					    }
					    catch (Exception e) {}
					    return null;
					  }
					  /**
					   * Valid only for codes 128-255, which index _charMap at code - 128.
					   */
					  static short isoToUtfCode(short stringUnit)
					  {
					    if (((stringUnit < 128) || (stringUnit > 255)) && 
					      (DebugFlags.isDebug()))
					    {
					      logMessage(logPrefix + "iso2utf::character code: " + stringUnit + " is out of bounds for this method (must be in the range 128-255)", 4);
					    }
					    return _charMap[(stringUnit - 128)];
					  }
					
					  /**
					   * True only when the chunk's group holds data and was last filled with this
					   * chunk.
					   */
					  public static boolean isChunkLoaded(int chunkID)
					  {
					    byte groupID = _chunkGroups[chunkID];
					    return (_chunkStringData[groupID] != null) && (_groupChunkIndex[groupID] == chunkID);
					  }
					  
					  /**
					   * Parses raw font bytes into params, the sorted character table, the
					   * byte-code table, glyph offsets, glyph data and colors. The version's low
					   * six bits are expected to be 33. Bit 0x80 marks a rectangle font and bit
					   * 0x40 a rotation font.
					   */
					  private static Object[] loadFontChunk(byte[] data)
					  {
					    int index = 0;
					    int fontVersion = data[(index++)];
					    if ((DebugFlags.isDebug()) && 
					      ((fontVersion & 0x3F) != 33))
					    {
					      logMessage(logPrefix + "loadFontChunk::unsupported font version:" + fontVersion, 4);
					    }
					    
					    boolean rectangleFont = (fontVersion & 0x80) != 0;
					    boolean rotationFont = (fontVersion & 0x40) != 0;
					    if ((rectangleFont) && (!DebugFlags.isRectFontSupported())) {
					      logMessage(logPrefix + "loadFontChunk::detected rectangle font but support disabled, use SDKConfig to enable", 4);
					    }
					    byte[] fontParams = new byte[12];
					    // Seven bytes from the data become params 0-6. Params 8 and 9 copy 0 and 1
					    // as the drawing direction and orientation.
					    System.arraycopy(data, index, fontParams, 0, 7);
					    index += 7;
					    fontParams[7] = 0;
					    fontParams[8] = fontParams[0];
					    fontParams[9] = fontParams[1];
					    if (rectangleFont) {
					      fontParams[10] = 2;
					    }
					    else {
					      fontParams[10] = 1;
					    }
					    if (rotationFont) {
					      fontParams[10] |= 0xFFFFFF80;
					    }
					    short numChars = readShort(data, index);
					    index += 2;
					    short numTotalGlyphs = readShort(data, index);
					    index += 2;
					    if (DebugFlags.isDebug())
					    {
					      logMessage(logPrefix + "loadFontChunk::fontVersion = " + fontVersion, 1);
					      logMessage(logPrefix + "loadFontChunk::textDirection = " + fontParams[0], 1);
					      logMessage(logPrefix + "loadFontChunk::lineDirection = " + fontParams[1], 1);
					      logMessage(logPrefix + "loadFontChunk::leading = " + fontParams[2], 1);
					      logMessage(logPrefix + "loadFontChunk::ascent = " + fontParams[3], 1);
					      logMessage(logPrefix + "loadFontChunk::descent = " + fontParams[4], 1);
					      logMessage(logPrefix + "loadFontChunk::space space= " + fontParams[5], 1);
					      logMessage(logPrefix + "loadFontChunk::char space= " + fontParams[6], 1);
					      logMessage(logPrefix + "loadFontChunk::numChars = " + numChars, 1);
					      logMessage(logPrefix + "loadFontChunk::numTotalGlyphs = " + numTotalGlyphs, 1);
					    }
					    short[] charTable = new short[numChars];
					    for (int counter = 0; counter < numChars; counter += 1)
					    {
					      charTable[counter] = readShort(data, index);
					      index += 2;
					    }
					    short[] glyphTable = new short[numChars + 1];
					    for (int counter = 0; counter < numChars; counter += 1)
					    {
					      glyphTable[counter] = readShort(data, index);
					      index += 2;
					    }
					    glyphTable[numChars] = -1;
					    
					    // Part sizes are 4 for rotated rectangles, 5 for other rectangles and 6
					    // for bitmap parts, plus 2 header bytes per character. Ten characters with
					    // 30 bitmap parts take 30 * 6 + 20 = 200 bytes.
					    int glyphArrayLength = numTotalGlyphs * (rectangleFont && DebugFlags.isRectFontSupported() ? rotationFont ? 4 : 5 : 6);
					    
					    glyphArrayLength += numChars << 1;
					    byte[] glyphArray = new byte[glyphArrayLength];
					    System.arraycopy(data, index, glyphArray, 0, glyphArrayLength);
					    index += glyphArrayLength;
					    int[] fontColors = null;
					    if ((rectangleFont) && 
					      (DebugFlags.isRectFontSupported()))
					    {
					      // Color count is a signed byte, followed by 4-byte big-endian colors.
					      int numColors = data[index];
					      fontColors = new int[numColors];
					      index++;
					      for (int colorCounter = 0; colorCounter < numColors; colorCounter += 1)
					      {
					        fontColors[colorCounter] = ((data[index] & 0xFF) << 24 | (data[(index + 1)] & 0xFF) << 16 | (data[(index + 2)] & 0xFF) << 8 | data[(index + 3)] & 0xFF);
					        index += 4;
					      }
					    }
					    // Codes 0-127 map directly by search. A code the font lacks gets numChars,
					    // which hits the trailing -1 in the glyph offsets.
					    short[] codeTable = new short[256];
					    
					    for (short counter = 0; counter < 128; counter = (short)(counter + 1))
					    {
					      codeTable[counter] = ((short)binarySearch(charTable, counter, 0, numChars - 1));
					    }
					    
					    // Marks the upper half of codeTable as built for encoding 1, so setFont
					    // rebuilds it for any language whose encoding is above 1.
					    fontParams[11] = 1;
					    return new Object[] { fontParams, charTable, codeTable, glyphTable, glyphArray, fontColors };
					  }
					  
					  /**
					   * Distance from the top of a line to its baseline. A Paint ascent of -11.5
					   * gives 11.
					   */
					  public static int getBaselinePosition()
					  {
					    if ((_font == null) && 
					      (DebugFlags.isDebug())) {
					      logMessage(logPrefix + "getBaselinePosition::no font loaded, use setFont(Object)", 4);
					    }
					    if (((_fontParams[10] & 0x4) != 0) && (DebugFlags.isSystemFontSupported()))
					    {
					      return (int)(-((Paint)_font).ascent());
					    }
					    if ((!DebugFlags.isBitmapFontSupported()) && (!DebugFlags.isRectFontSupported())) {
					      return -1;
					    }
					    return _fontParams[3] & 0xFF;
					  }
					
					  /**
					   * Reads a chunk's offsets and string data for the current language into its
					   * group's buffers, evicting any other chunk of that group. It returns the
					   * chunk's string count. Chunk 0 is the header and is not loaded here.
					   */
					  public static int loadStringsChunk(int chunkID)
					  {
					    if (DebugFlags.isDebug())
					    {
					      if (_languageIndex == -1) {
					        logMessage(logPrefix + "loadStringsChunk::language must be selected first!", 4);
					      }
					      if ((chunkID < 1) || (chunkID >= _chunkGroups.length))
					      {
					        logMessage(logPrefix + "loadStringsChunk::chunkID '" + chunkID + "' is out of bounds, valid range is [1," + _chunkGroups.length + "] inclusive", 4);
					      }
					      if (midlet == null) {
					        logMessage(logPrefix + "loadStringsChunk::midlet is null, use setMidlet(MIDlet)", 4);
					      }
					    }
					    // An already loaded chunk is kept, except during a language reload.
					    if ((isChunkLoaded(chunkID)) && (!_reloadingLanguage))
					    {
					      if (DebugFlags.isDebug()) {
					        logMessage(logPrefix + "loadStringsChunk::chunkID: " + chunkID + " already loaded, it won't be loaded again", 3);
					      }
					    }
					    else {
					      try
					      {
					        
					        byte languageIndex = 0;
					        InputStream textChunk = null;
					        // chunks flagged 0x40 are shared by all languages and stored with the first one
					        if ((_chunkFlags[chunkID] & 0x40) == 0) {
					          languageIndex = _languageIndex;
					        }
					        // The concatenated layout stores each chunk as (count + 1) two-byte
					        // offsets followed by its data.
					        if (_chunkConfig == 0)
					        {
					          if (DebugFlags.isDebug()) {
					            logMessage(logPrefix + "loadStringsChunk::chunkID: " + chunkID + " is being loaded using CHUNK_CONFIG_CONCAT for resIndex: " + languageIndex, 1);
					          }
					          textChunk = midlet.getAssets().open("t_" + _languageISOCodes[languageIndex]);
					          // A chunk with 4 strings and 100 bytes is skipped as 110 bytes.
					          // Shared chunks exist only in language 0's asset, so other languages
					          // skip only their own chunks.
					          for (int index = 1; index < chunkID; index += 1) {
					            if (((_chunkFlags[index] & 0x40) == 0) || (languageIndex == 0)) {
					              skipBytes(textChunk, (_numStringsPerChunk[index] + 1 << 1) + (_chunkStringSizes[languageIndex][index] & 0xFFFF));
					            }
					          }
					        }
					        else if (_chunkConfig == 1)
					        {
					          if (DebugFlags.isDebug()) {
					            logMessage(logPrefix + "loadStringsChunk::chunkID: " + chunkID + " is being loaded using CHUNK_CONFIG_SEPARATE for resIndex: " + languageIndex, 1);
					          }
					          textChunk = midlet.getAssets().open("t_" + _languageISOCodes[languageIndex] + chunkID);
					        }
					        else if (DebugFlags.isDebug()) {
					          logMessage(logPrefix + "loadStringsChunk::illegal value of chunk config: " + _chunkConfig, 4);
					        }
					        byte groupID = _chunkGroups[chunkID];
					        // Buffers are sized once per group to its maximum and reused for every
					        // chunk loaded into it.
					        if (_chunkStringOffsets[groupID] == null)
					        {
					          _chunkStringOffsets[groupID] = new short[_groupMaxNumOffsets[groupID]];
					          if (DebugFlags.isDebug()) {
					            logMessage(logPrefix + "loadStringsChunk::allocating _chunkStringOffsets[" + groupID + "] to be of size: " + _groupMaxNumOffsets[groupID], 1);
					          }
					        }
					        for (int index = 0; index < _numStringsPerChunk[chunkID] + 1; index += 1)
					        {
					          _charBuffer[0] = ((byte)textChunk.read());
					          _charBuffer[1] = ((byte)textChunk.read());
					          _chunkStringOffsets[groupID][index] = readShort(_charBuffer, 0);
					          if (DebugFlags.isDebug()) {
					            logMessage(logPrefix + "loadStringsChunk::_chunkStringOffsets[" + groupID + "][" + index + "]: " + (_chunkStringOffsets[groupID][index] & 0xFFFF), 1);
					          }
					        }
					        if (_chunkStringData[groupID] == null)
					        {
					          _chunkStringData[groupID] = new byte[_groupMaxSizes[groupID] & 0xFFFF];
					          if (DebugFlags.isDebug()) {
					            logMessage(logPrefix + "loadStringsChunk::allocating _chunkStringData[" + groupID + "] to be of size: " + (_groupMaxSizes[groupID] & 0xFFFF), 1);
					          }
					        }
					        // Reads only this chunk's size for this language, which may be less
					        // than the buffer.
					        readBytes(textChunk, _chunkStringData[groupID], 0, _chunkStringSizes[languageIndex][chunkID] & 0xFFFF);
					        
					        
					        _groupChunkIndex[groupID] = ((byte)chunkID);
					        if (DebugFlags.isDebug()) {
					          logMessage(logPrefix + "loadStringsChunk::_groupMap[" + groupID + "]: " + chunkID, 1);
					        }
					        textChunk.close();
					      }
					      catch (IOException e)
					      {
					        if (DebugFlags.isDebug())
					        {
					          logMessage(logPrefix + "loadStringsChunk::IOException, e.msg: " + e.getMessage(), 4);
					        }
					      }
					    }
					    return _numStringsPerChunk[chunkID];
					  }
					  
					  /**
					   * Advance of a glyph: its width byte plus the font spacing. A missing glyph
					   * (-1) advances by the space width plus spacing.
					   */
					  private static int charWidth(short charIndex) {
					    final int glyphWidth = TextManager._fontParams[6] & 0xFF;
					    if (charIndex == -1) {
					      return glyphWidth + (TextManager._fontParams[5] & 0xFF);
					    }
					    return glyphWidth + (TextManager._glyphData[0xFFFF & charIndex] & 0xFF);
					  }

					  /**
					   * Ascent plus descent plus leading, so 10, 3 and 2 give 15. A system font
					   * uses Paint.getFontSpacing instead.
					   */
					  public static int getLineSize()
					  {
					    if ((_font == null) && 
					      (DebugFlags.isDebug())) {
					      logMessage(logPrefix + "getLineSize::no font loaded, use setFont(Object)", 4);
					    }
					    if (((_fontParams[10] & 0x4) != 0) && (DebugFlags.isSystemFontSupported()))
					    {
					      return (int)((Paint)_font).getFontSpacing();
					    }
					    if ((!DebugFlags.isBitmapFontSupported()) && (!DebugFlags.isRectFontSupported())) {
					      return -1;
					    }
					    return (_fontParams[3] & 0xFF) + (_fontParams[4] & 0xFF) + _fontParams[2];
					  }
					
					  
					  /**
					   * Drops the buffers of the chunk's group, which also unloads any other chunk
					   * of that group. isChunkLoaded then returns false. Chunk 0 is never freed.
					   */
					  public static void freeStringsChunk(int chunkID)
					  {
					    if (DebugFlags.isDebug()) {
					      logMessage(logPrefix + "freeStringsChunk::freeing chunkID: " + chunkID, 1);
					    }
					    if (chunkID > 0)
					    {
					      _chunkStringData[_chunkGroups[chunkID]] = null;
					      _chunkStringOffsets[_chunkGroups[chunkID]] = null;
					    }
					    else if (DebugFlags.isDebug()) {
					      logMessage(logPrefix + "freeStringsChunk::you are not allowed to free chunkID: " + chunkID, 3);
					    }
					  }
					  public static int getLanguageIndex()
					  {
					    return _languageIndex;
					  }
					  
					  /**
					   * Selects a language and, if it changed, rereads every loaded chunk that is
					   * not shared and the charmap when the encoding changed. An invalid index
					   * keeps the current language.
					   */
					  public static boolean setCurrentLanguage(int languageIndex)
					  {
					    byte tmpLangIndex = _languageIndex;
					    if ((_languageISOCodes != null) && (languageIndex >= 0) && (languageIndex < _languageISOCodes.length))
					    {
					      if (DebugFlags.isDebug()) {
					        logMessage(logPrefix + "setCurrentLanguage::setting _langIndex: " + languageIndex, 1);
					      }
					      _languageIndex = (byte)languageIndex;
					    }
					    else if (DebugFlags.isDebug())
					    {
					      logMessage(logPrefix + "setCurrentLanguage::invalid index: " + languageIndex, 4);
					    }
					    if (_languageIndex != tmpLangIndex)
					    {
					      _reloadingLanguage = true;
					      for (int index = 1; index < _chunkGroups.length; index += 1)
					      {
					        if (DebugFlags.isDebug()) {
					          logMessage(logPrefix + "setCurrentLanguage::checking storage for chunkID: " + index + " ,groupID: " + _chunkGroups[index], 1);
					        }
					        // Shared chunks are read from language 0's asset, so they stay valid
					        // across languages.
					        if ((isChunkLoaded(index)) && ((_chunkFlags[index] & 0x40) == 0)) {
					          loadStringsChunk(index);
					        }
					      }
					      _reloadingLanguage = false;
					      if ((_languageEncodings[_languageIndex] != _languageEncodings[tmpLangIndex]) && (_languageEncodings[_languageIndex] > 1)) {
					        loadCharMap(_languageEncodings[_languageIndex]);
					      }
					    }
					    // True when the requested index is now current, including when it already
					    // was.
					    return _languageIndex == languageIndex;
					  }
					  
					  /**
					   * Returns languageIndex unchanged unless it is -1, in which case the device
					   * locale is matched against the language codes. With a single language it
					   * returns 0.
					   */
					  public static int chooseLanguage(int languageIndex) {
					        if (midlet == null && DebugFlags.isDebug()) {
					            logMessage(TextManager.logPrefix + "chooseLanguage::midlet instance not set. Call setMidlet() first!", 4);
					        }
					        if (_languageISOCodes.length == 1) {
					        	languageIndex = 0;
					        }
					        else {
							        // Works on a copy so the shortened codes never replace
							        // _languageISOCodes.
							        final String[] original = new String[_languageISOCodes.length];
							        System.arraycopy(_languageISOCodes, 0, original, 0, original.length);
							        if (languageIndex == -1) {
							            byte mode = 2;
							            String locale = null;
							            if (locale == null) {
							                locale = null;
							                mode = 2;
							            }
							            else {
							                locale = locale.toLowerCase();
							                locale = locale.trim();
							                if (locale.length() < 2) {
							                    mode = 2;
							                }
							                else if (locale.equals("menu")) {
							                    mode = 1;
							                }
							                else if (locale.startsWith("auto-")) {
							                    locale = locale.substring(5);
							                    mode = 3;
							                }
							                else {
							                    mode = 4;
							                }
							            }
							            // shorten codes to their two-letter language when no other code shares that prefix
							            for (int lang = 0; lang < original.length; ++lang) {
							                // {"en_us", "pt_br", "pt_pt"} becomes {"en", "pt_br",
							                // "pt_pt"}, because "en" has no other code sharing it.
							                if (original[lang].length() > 2) {
							                    final String pattern = original[lang].substring(0, 2);
							                    boolean leaf = true;
							                    for (int i = 0; i < original.length; ++i) {
							                        if (lang == i) {
							                            continue;
							                        }
							                        if (original[i].startsWith(pattern)) {
							                            leaf = false;
							                            break;
							                        }
							                    }
							                    if (leaf) {
							                        original[lang] = pattern;
							                    }
							                }
							            }
							            if (mode == 2 || mode == 3 || mode == 1) {
							                // With codes shortened to {"en", "pt"}, a device
							                // locale of "pt_br" matches index 1.
							                languageIndex = matchLocaleIndex(original);
							                if (mode == 1 && languageIndex > -1) {
							                    languageIndex = -1 - languageIndex;
							                }
							            }
							            if (mode == 4 || (mode == 3 && languageIndex == -1)) {
							                for (int lang = 0; lang < original.length; ++lang) {
							                    if (locale.startsWith(original[lang])) {
							                        languageIndex = lang;
							                        break;
							                    }
							                }
							            }
							            if (mode == 4 && languageIndex == -1) {
							                languageIndex = matchLocaleIndex(original);
							            }
							        }
					        	
					        }
					        return languageIndex;
					    }
					  
			            /**
			             * The next selectRecord gets the helper from getInstance again.
			             */
			            public static void releaseDatabase() {
			                SdkDatabaseHelper.resetInstance();
			                recordStore = null;
			            }
					  
					  
					  public static int getFontDifferentiator(int languageIndex)
					  {
					    if (((DebugFlags.isDebug()) && (languageIndex < 0)) || (languageIndex >= _languageFontDifferentiator.length))
					    {
					      logMessage(logPrefix + "getFontDifferentiator::langIndex out of bounds", 4);
					    }
					    return _languageFontDifferentiator[languageIndex];
					  }
				
					  static Graphics createGraphics() {
				            return new PaintGraphics();
				    }
					 /**
					  * Falls back to 1 when the attribute is missing or not a number, since
					  * Integer.parseInt(null) throws NumberFormatException.
					  */
					 public static int getVersionCode() {
						    int versionCode = 1;
						    try {
						        versionCode = Integer.parseInt(readManifestAttribute("versionCode"));
						    }
						    catch (Exception ex) {}
						    return versionCode;
						}
					  
					  /**
					   * Returns a copy of the data stored under virtualID, or null when the row or
					   * key is missing or an error occurs.
					   */
					  public static byte[] loadRecord(final int virtualID)	  {
						    if (DebugFlags.isDebug()) {
						        logMessage(TextManager.logPrefix + "loadRecord::loading virtualId: " + virtualID, 1);
						    }
						    try {
						        selectRecord(virtualID, false);
						        if (TextManager.recordFound) {
						            if (DebugFlags.isDebug()) {
						                logMessage(TextManager.logPrefix + "loadRecord::record found at physical ID: " + TextManager.physicalId, 1);
						            }
						            // Length is the big-endian pair after the key byte, and the
						            // data follows the 3-byte header.
						            final int dataSize = (TextManager.recordData[recordOffset + 1] & 0xFF) << 8 | (TextManager.recordData[recordOffset + 2] & 0xFF);
						            final byte[] retVal = new byte[dataSize];
						            System.arraycopy(TextManager.recordData, recordOffset + 3, retVal, 0, retVal.length);
						            closeDatabase();
						            return retVal;
						        }
						        closeDatabase();
						        if (DebugFlags.isDebug()) {
						            logMessage(TextManager.logPrefix + "loadRecord::record not found.", 1);
						        }
						    }
						    catch (Exception e) {
						        if (DebugFlags.isDebug()) {
						            logMessage(TextManager.logPrefix + "loadRecord::Exception, e.msg: " + e.getMessage(), 4);
						        }
						    }
						    return null;
						}
					  
					  /**
					   * Returns "" rather than null when the attribute cannot be read.
					   */
					  public static String getVersionName() {
						    final String versName = readManifestAttribute("versionName");
						    return (versName == null) ? "" : versName;
						}
					  
			            private static void closeDatabase() {
			                database.close();
			            }
			            
			            /**
			             * Counts every row by fetching all of them. selectRecord compares this
			             * count with the row it needs.
			             */
			            private static int countRecords() {
			                database.beginTransaction();
			                try {
			                    final Cursor cursor = database.rawQuery("SELECT * FROM sdktable;", null);
			                    final int count = cursor.getCount();
			                    cursor.close();
			                    database.setTransactionSuccessful();
			                    return count;
			                }
			                finally {
			                    database.endTransaction();
			                }
			            }
			            
			            /**
			             * Returns SQLiteDatabase.getMaximumSize. saveRecord compares it with the
			             * needed bytes only to log a debug error.
			             */
			            private static long getFreeSpace() {
			                return database.getMaximumSize();
			            }
			            /**
			             * Rebuilds entries 128-255 of the font's code table through the current
			             * charmap and records the encoding in _fontParams[11], which setFont
			             * compares to decide whether a rebuild is needed. _charMap must already
			             * hold that encoding.
			             */
			            private static void refreshISOOffsets() {
			                if (DebugFlags.isDebug()) {
			                    TextManager.logMessage(TextManager.logPrefix + "refreshISOOffsets::mapping offsets for encoding: " + TextManager._languageEncodings[TextManager._languageIndex], 1);
			                }
			                // Each code 128-255 goes through the charmap to Unicode and then into
			                // the font's character table. A character the font lacks gets its
			                // table length, which hits the trailing -1.
			                for (short code = 128; code < 256; ++code) {
			                    TextManager._charIndexOffsets[code] = (short)TextManager.binarySearch(TextManager._charCodeTable, TextManager.isoToUtfCode(code), 0, TextManager._charCodeTable.length - 1);
			                }
			                TextManager._fontParams[11] = TextManager._languageEncodings[TextManager._languageIndex];
			            }
	

					
					
					static  {
						emptyData = new byte[0];
						
						if (DebugFlags.isDebug()) {
							logPrefix = "SDKUtils::";
						}
						// Equals the total of distinct row and key pairs, for example 10 rows
						// giving 2560 virtual IDs.
						MAX_SPAN = Constants.recordRowCount() * 256;
					}
}
