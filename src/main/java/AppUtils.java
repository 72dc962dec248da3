/*
 * Static helpers for a MIDP program. They percent-encode and decode text, read query parameters,
 * split comma lists, convert UTF-8, wrap text by pixel width, format hex and process images. The
 * PNG path starts in patchPngPalette, which walks the chunks to PLTE, passes the palette bytes to
 * flattenRgbTriplets and then rewrites the chunk's CRC through crc32. crc32 reads a lookup table
 * that the static initializer fills once. urlEncode builds on toPercentHex and bytesToHex builds
 * on byteToHex. The methods read no shared data except CRC_TABLE.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppUtils
{	
	private static int version = 2;
	
	/**
	 * Only values below 10 are padded, so 7 gives "07" and 12 gives "12".
	 */
	public static String padNumber( int number )
	{
		if( number < 10 )
		{
			return "0" + number;
		}
		return number + "";
	}
	
	public static String toPercentHex( char ch )
	{
		// Integer.toHexString gives lowercase digits with no padding, so a code below 16 needs the
		// extra zero: tab (9) becomes "%09" and space (32) becomes "%20".
		String result = Integer.toHexString( (int)ch );
		if( result.length() == 1 )
		{
			result = "%0" + result;
		}
		else
		{
			result = "%" + result;
		}
		return result;
	}
	
	/**
	 * Escapes only the listed delimiters, whitespace, '%' and '=', and copies every other
	 * character unchanged; null and empty input both give "". For example, "a b&c=1" becomes
	 * "a%20b%26c%3d1".
	 */
	public static String urlEncode( String value )
	{
		StringBuffer encoded = new StringBuffer();
		char[] valueChars;
		int valueLen;
		if(value == null )
		{
			return "";
		}
 		valueChars = value.toCharArray();
		valueLen = valueChars.length;
		if( valueLen == 0 )
		{
			return "";
		}	
		for( int index=0; index < valueLen; ++index )
		{
			if( valueChars[index]== ' ' 
			 || valueChars[index]== '&' 
			 || valueChars[index]== ',' 
			 || valueChars[index]== '\r' 
			 || valueChars[index]== '\t'
			 || valueChars[index]== '\n'
			 || valueChars[index]== '%'
			 || valueChars[index]== '='
			)
			{
				encoded.append( toPercentHex(valueChars[index]) );
				continue;
			}
			// 0x14 and the character following it are always escaped
			if( valueChars[index] == 0x14 )
			{
				encoded.append( toPercentHex(valueChars[index]) );
				continue;
			}
			// This tests the previous input character, not the output, so 0x14 followed by 'A'
			// becomes "%14%41".
			if (index > 0 && valueChars[index - 1] == 0x14)
			{
				encoded.append( toPercentHex(valueChars[index]) );
				continue;
			}
			encoded.append( valueChars[index] );
				
		}
		return encoded.toString();
	}
	
	public static String urlDecode( String value )
	{
		StringBuffer decoded = new StringBuffer();
		char[] valueChars;
		int valueLen;
		String tmpStr;
		char tmpChar;
		if(value == null )
		{
			return "";
		}
 		valueChars = value.toCharArray();
		valueLen = valueChars.length;
		if( valueLen == 0 )
		{
			return "";
		}	
		// Each '%' consumes the next two characters as a hex code and the scan jumps three places.
		// A pair that does not parse becomes a space, so "a%20b" gives "a b" and "%zz" gives " ".
		for( int index=0; index < valueLen; )
		{
			if(valueChars[index] == '%')
			{
				tmpStr  = String.valueOf(valueChars, index+1, 2 );
				tmpChar = ' ';
				try
				{
					tmpChar = (char)Integer.parseInt( tmpStr, 0x10 );
				}
				catch(Exception e)
				{
					tmpChar = ' ';
				}
				decoded.append( tmpChar );
				index += 3;
				continue;
			}
			decoded.append( valueChars[index] );
			index++;
		}
		return decoded.toString();
	}
	
	/**
	 * Returns the raw text between "name=" and the next '&' or the end, without decoding; null
	 * input or an empty query gives "". A plain substring search finds the first "name=" anywhere
	 * in the string. Example: name "b" in "a=1&b=2" is found at 4 and, with no later '&', the
	 * result is "2".
	 */
	public static String getQueryParam( String name, String queryString )
	{
		String value = "";
		String findString = null;
		int    findStringLen = 0;
		int    findIndex = 0;
		int    endIndex = 0;
		if( name == null || queryString == null )
		{
			return "";
		}
		findString = name + "=";
		findStringLen = findString.length();
		if (queryString.length()==0)
		{
			return "";
		}
		if (findStringLen==0)
		{
			return "";
		}
		findIndex  = queryString.indexOf( findString );
		
		if (findIndex == -1)
		{
			return "";
		}
		endIndex = queryString.indexOf( '&', findIndex );
		if( endIndex == -1 )
		{
			value = queryString.substring(findIndex + findStringLen);
		}
		else
		{
			value = queryString.substring( findIndex + findStringLen, endIndex );
		}
		return value;
	}

	/**
	 * Unlike getQueryParam, a null or empty text or a missing key gives null, while a present but
	 * empty value gives "". In "x=1&CKE=ab&y=2" the key sits at 4 and the next '&' at 10, so the
	 * result is "ab".
	 */
	public static String extractCkeParam( String text )
	{
		String value = null;
		String findString = "CKE=";
		int findLen = findString.length();
		int findIndex = 0;
		int endIndex = 0;
		if( text == null || text.length() == 0 )
		{
			return value;
		}
		findIndex = text.indexOf( findString );
		if( findIndex == -1 )
		{
			return null;
		}
		endIndex = text.indexOf('&', findIndex);
		if (findIndex + findLen == endIndex)
		{
			return "";
		}
		if( endIndex == -1 )
		{
			value = text.substring(findIndex+findLen);
		}
		else
		{
			value = text.substring(findIndex+findLen, endIndex );
		}
		return value;
	}
	
	/**
	 * Stores the fields in order and returns how many it stored, stopping once the array is full
	 * so later fields are dropped. Null arguments or a source of 2560 or more characters give -1.
	 * Empty fields are kept: "a,,b" yields "a", "", "b" and returns 3, while an array of length 2
	 * given "a,b,c" holds "a", "b" and returns 2.
	 */
	public static int splitCsv(String array[ ], String source)
	{
		if (array == null || source == null)
		{
			return -1;
		}
		if (source.length() >= 2560)
		{
			return -1;
		}
		String	token;
		int	tokenIndex = 1;
		int reserve = 0;
		int pos = source.indexOf(',');
		if (pos == -1)
		{
			array[0] = source;
			return 1;
		}
		array[0] = source.substring(0, pos);
		reserve = 1;
		if (reserve == array.length)
		{
			return reserve;
		}

		token = source.substring(pos + 1);
		while ((pos = token.indexOf(',')) != -1)
		{
			array[tokenIndex++] = token.substring(0, pos);
			reserve++;
			if (reserve == array.length)
			{
				return reserve;
			}
			token = token.substring(pos + 1);
		}
		array[tokenIndex] = token;
		return ++reserve;
	}

	public static byte[] toUtf8Bytes(String s)
	{
		if (s == null)
			return null;
		int length = s.length();
		// The buffer allows four bytes per char, the longest sequence written, so j cannot run
		// past it before the trim.
		byte[] bb = new byte[length << 2];
		int j = 0;
		for (int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			// Example: 'é' (0xE9) takes the two-byte path as 0xC3 0xA9, and '€' (0x20AC) takes the
			// three-byte path as 0xE2 0x82 0xAC.
			if (c < 0x80)
			{
				// One byte.
				bb[j++] = (byte)c;
			}
			else if (c < 0x800)
			{
				// Two bytes.
				bb[j++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
				bb[j++] = (byte)(0x80 | (c & 0x3F));
			}
			else if (c < 0x10000)
			{
				// Three bytes.
				bb[j++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
				bb[j++] = (byte)(0x80 | ((c >> 6) & 0x3F));
				bb[j++] = (byte)(0x80 | (c & 0x3F));
			}
			else if (c < 0x200000)
			{
				// Four bytes.
				bb[j++] = (byte)(0xF0 | ((c >> 18) & 0x07));
				bb[j++] = (byte)(0x80 | ((c >> 12) & 0x3F));
				bb[j++] = (byte)(0x80 | ((c >> 6) & 0x3F));
				bb[j++] = (byte)(0x80 | (c & 0x3F));
			}
		}
		// Trim byte array. (This is needed because the number of actual bytes was unknown when filling the array.)
		byte[] b = new byte[j];
		for (int i = 0; i < j; i++)
			b[i] = bb[i];

		return b;
	}

	/**
	 * @param bb is assumed to be in UTF-8 format
	 * @return a Unicode string
	 */
	public static String fromUtf8Bytes(byte[] bb) throws IOException
	{
		int length = bb.length;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; )
		{
			char c;
			// Determine number of bytes to translate.
			int b = 0xFF & bb[i++];
			// The top bits of the lead byte choose the length: 0xxxxxxx means one byte, 110xxxxx
			// two, 1110xxxx three and 11110xxx four. Each following byte must be 10xxxxxx,
			// otherwise an IOException is thrown. For C3 A9, (0x03 << 6) + 0x29 gives 0xE9.
			if ((b & 0x80) == 0)
			{
				// One byte.
				c = (char)b;
			}
			else if ((b & 0xF8) == 0xF0)
			{
				// Four bytes.
				int cc = (b & 0x07) << 18;

				b = 0xFF & bb[i++];
				if ((b & 0xC0) != 0x80)
					throw new IOException("Invalid UTF-8 format 41");
				cc += (b & 0x3F) << 12;

				b = 0xFF & bb[i++];
				if ((b & 0xC0) != 0x80)
					throw new IOException("Invalid UTF-8 format 42");
				cc += (b & 0x3F) << 6;

				b = 0xFF & bb[i++];
				if ((b & 0xC0) != 0x80)
					throw new IOException("Invalid UTF-8 format 43");

				c = (char)(cc + (b & 0x3F));
			}
			else if ((b & 0xF0) == 0xE0)
			{
				// Three bytes.
				c = (char)((b & 0x0F) << 12);
				b = 0xFF & bb[i++];
				if ((b & 0xC0) != 0x80)
					throw new IOException("Invalid UTF-8 format 31");
				c += (char)((b & 0x3F) << 6);

				b = 0xFF & bb[i++];
				if ((b & 0xC0) != 0x80)
					throw new IOException("Invalid UTF-8 format 32");
				c += (char)(b & 0x3F);
			}
			else if ((b & 0xE0) == 0xC0)
			{
				// Two bytes.
				c = (char)((b & 0x1F) << 6);
				b = 0xFF & bb[i++];
				if ((b & 0xC0) != 0x80)
					throw new IOException("Invalid UTF-8 format 21");
				c += (char)(b & 0x3F);
			}
			else
			{
				c = (char)-1;
			}
			sb.append(c);
		}
		return sb.toString();
    }
	
	/**
	 * Splits text into lines no wider than the given width.
	 * A wrap character together with the character after it counts as wrapWidth pixels.
	 * @param sString text to split
	 * @param pFont font used to measure characters
	 * @param width maximum line width
	 * @param wrapChar marker character
	 * @param wrapWidth width of a marker and its following character
	 * @return lines, each a char[]
	 */
	public static Vector wrapText(String sString,Font pFont, int width, char wrapChar, int wrapWidth)
	{
		Vector lines = new Vector(5);

		// totalCount is the pixel width of the current line so far and startPosition is its first
		// index; each emitted line is the slice from startPosition up to the break.
		int		totalCount        = 0;
		int		startPosition     = 0;

		char[] str = sString.toCharArray();
		int len = str.length;
		for (int stop = 0; stop < len; stop++)
		{
			if (str[stop] == '\n')
			{
				totalCount = 0;
				int lineLen = stop - startPosition;
				char[] line = new char[lineLen];
				System.arraycopy(str, startPosition, line, 0, lineLen);
				lines.addElement(line);
				startPosition = stop + 1;
				continue;
			}

			char pcmpChar = str[stop];
			// A marker and the character after it are measured together as wrapWidth and skipped
			// as a pair by the extra stop++.
			if (wrapWidth > 0 && pcmpChar == wrapChar)
			{
				if (stop + 1 == len)
				{
					return lines;
				}

				if (totalCount + wrapWidth > width)
				{
					// The decrement cancels the stop++ below, leaving stop on the marker.
					// totalCount now exceeds width, so the line ends before the marker and the
					// pair is processed again on the next line.
					stop--;
				}

				totalCount += wrapWidth;
				stop++;
			}
			else
			{
				int additionalWidth = pFont.charWidth(pcmpChar);
				// Only printable ASCII triggers the look-back. A space, control or non-ASCII
				// character that overflows simply starts the next line itself.
				if (totalCount + additionalWidth > width && pcmpChar > ' ' && pcmpChar < 127)
				{
					// Move the break back to the start of the current word
					for (int reStp = stop - 1; reStp > startPosition; reStp--)
					{
						char cccc= str[reStp];
						if( cccc <= ' '  || cccc >= 127 ||
							   ( reStp-1 > 0 && str[reStp-1] == wrapChar )
						  )
						{
							stop = reStp + 1;
							break;
						}
					}
				}
				totalCount = totalCount + additionalWidth;
			}
			
			// The overflowing width has already been added, so this branch follows every overflow.
			// Stepping stop back lets the loop revisit the new line's first character with the
			// count at zero.
			if (totalCount > width)
			{
				totalCount = 0;
				int lineLen = stop - startPosition;
				char[] line = new char[lineLen];
				System.arraycopy(str, startPosition, line, 0, lineLen);
				lines.addElement(line);
				startPosition = stop;
				stop--;
			}
			else if (stop == len - 1)
			{
				int lineLen = stop + 1 - startPosition;
				char[] line = new char[lineLen];
				System.arraycopy(str, startPosition, line, 0, lineLen);
				lines.addElement(line);
				return lines;
			}
		}

		return lines;
	}
	
	
	/**
	 * Returns only the text from pos onward with every occurrence replaced, recursing once per
	 * match. ("a-b-c", 0, "-", "+") gives "a+b+c", and with pos 2 it gives "b+c".
	 */
	public static String replaceAllOccurrences(String target, int pos, String searchStr, String replaceStr)
	{
		int index = 0;
		if ((index = target.indexOf(searchStr, pos)) == -1)
		{
			return target.substring(pos);
		}
		int len = searchStr.length();
		StringBuffer result = new StringBuffer();
		result.append(target.substring(pos, index)).append(replaceStr).append(replaceAllOccurrences(target, index + len, searchStr, replaceStr));
		
		return result.toString();
	}

	/**
	 * Flattens the PLTE chunk of PNG data to grayscale and recalculates the chunk's CRC.
	 * @param data PNG image bytes
	 */
	public static void patchPngPalette(byte [] data)
	{
		// Starts past the 8-byte PNG signature and steps len + 12 per chunk: a 4-byte length, a
		// 4-byte type, the data and a 4-byte CRC. If fewer than 13 bytes remain, the data is left
		// unchanged.
		int pos = 8;
		int len;
		
		for (;;)
		{
			if (pos + 12 >= data.length)
				return;
			
			len = ((data[pos] & 0xff) << 24) |
				((data[pos + 1] & 0xff) << 16) |
				((data[pos + 2] & 0xff) << 8) |
				(data[pos + 3] & 0xff);
			
			if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E')
				break;
			pos += len + 12;
		}

		flattenRgbTriplets(data, pos + 8, pos + len + 8);
		
		// Recalculate CRC.
		int crc = crc32(data, pos + 4, len + 4);
		// The CRC covers the type and the data, starting at pos + 4, and is stored most
		// significant byte first right after the data.
		data[pos + len + 8] = (byte)(crc >> 24);
		data[pos + len + 9] = (byte)(crc >> 16);
		data[pos + len + 10] = (byte)(crc >> 8);
		data[pos + len + 11] = (byte)crc;
	}
	
	
	/**
	 * Assumes the range holds whole R,G,B triplets.
	 */
	public static void flattenRgbTriplets(byte[] data, int pos, int endOfChunk)
	{
		int a, b, c, x;
		
		for (int i = pos; i < endOfChunk; i += 3)
		{
			// The bytes are read unsigned, so each component lies in 0..255.
			a = data[i] & 0xff;
			b = data[i + 1] & 0xff;
			c = data[i + 2] & 0xff;
			// Average weighted toward G.
			x = (a + 2 * b + c) >>> 2;
			// The weights sum to 4, so the result stays in 0..255: red (255,0,0) gives 63, green
			// 127 and white 255.
			data[i] = data[i + 1] = data[i + 2] = (byte)x;
		}
	}
		
		
	/**
	 * Table-driven CRC-32: the register starts as all ones and is inverted at the end. The & 0xff
	 * keeps only the low byte of the sign-extended xor, so the index stays in 0..255.
	 */
	public static int crc32(byte[] data, int pos, int length)
	{
		int crc = ~0;
		for (int i = pos; i < pos + length; i++)
			crc = CRC_TABLE[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		return ~crc;
	}
	
	
	/**
	 * Like Graphics.drawImage(), but draws only a region of the image.
	 * 
	 * @param image
	 * @param xLocation
	 * @param yLocation
	 * @param xImageOffset offset within image to draw from
	 * @param yImageOffset offset within image to draw from
	 * @param width width to draw
	 * @param height height to draw
	 * @param anchor use Graphics.TOP|Graphics.LEFT (etc.)
	 * @param g
	 */
	public static void drawImageAnchored(Image image, int xLocation, int yLocation, int xImageOffset, int yImageOffset, 
			int width, int height, int anchor, Graphics g)
	{
		// Save the old clip.
		int lastClipX = g.getClipX();
		int lastClipY = g.getClipY();
		int lastClipW = g.getClipWidth();
		int lastClipH = g.getClipHeight();
		// Changes the coordinates based on anchor point
		if (anchor == (Graphics.HCENTER | Graphics.VCENTER))
		{
			// Only the two centred anchors are handled; any other value acts as TOP|LEFT. Example:
			// centred at (120,160) with a 40 by 20 region at offset (10,0), xLocation becomes 90,
			// the clip starts at x 100 and image column 10 lands on it.
			xLocation -= xImageOffset + (width / 2);
			yLocation -= yImageOffset + (height / 2);
			// clipRect intersects with the current clip rather than replacing it; the saved values
			// restore the clip afterwards.
			g.clipRect(xLocation + xImageOffset, yLocation + yImageOffset, width , height );
		}
		else if (anchor == (Graphics.HCENTER | Graphics.TOP))
		{
			xLocation -= xImageOffset + (width / 2);
			yLocation -= yImageOffset;
			g.clipRect(xLocation + xImageOffset, yLocation + yImageOffset, width , height );
		}
		else {
			xLocation -= xImageOffset;
			yLocation -= yImageOffset;
			g.clipRect(xLocation + xImageOffset, yLocation + yImageOffset, width , height );
		}
		g.drawImage(image, xLocation, yLocation, Graphics.TOP | Graphics.LEFT);
		
		// Restore the old clip.
		g.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
	}
	
	
	/**
	 * Two uppercase digits per byte, so {0x0A, -1} gives "0AFF".
	 */
	public static String bytesToHex(byte[] show)
	{
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < show.length; i++)
		{
			hexString.append(byteToHex(show[i]));
		}
		return hexString.toString();
	}

	public static String byteToHex(byte show)
	{
		String hexString = "";
		int temp;
		// A negative byte becomes its unsigned value, so -1 becomes 255, which splits into digits
		// 15 and 15, giving "FF".
		if (show < 0)
		{
			temp = 256 + show;
		}
		else
		{
			temp = show;
		}
		int sz = temp / 16;
		int gz = temp - sz * 16;
		char ic;
		char pc;
		if (sz > 9)
		{
			ic = (char)('A' + (sz - 10)); 
		}
		else
		{
			ic = (char)('0' + sz); 
		}
		
		if (gz > 9)
		{
			pc = (char)('A' + (gz - 10)); 
		}
		else
		{
			pc = (char)('0' + gz); 
		}
		Character ch = new Character(ic);
		hexString += ch.toString();
		ch = new Character(pc);
		hexString += ch.toString();

		return hexString;
	}

	
	/**
	 * Nearest-neighbour scaling in two passes: columns into a dw by oh image, then rows into the
	 * final dw by dh image. When the size already matches, orig itself is returned.
	 */
	public static Image scaleImage(Image orig, int dw, int dh)
	{
		int ow = orig.getWidth();
		int oh = orig.getHeight();
		if (ow == dw && oh == dh)
			return orig;
		
		// Scale horizontally.
		Image im = Image.createImage(dw, oh);
		Graphics g = im.getGraphics();
		// The step is in 16.16 fixed point and starts at half a step to sample span centres. With
		// ow 100 and dw 50 the step is 2 << 16, so column d takes source column 2d + 1.
		int dratiow = (ow << 16) / dw;
		int borig = (dratiow / 2);
		for (int d = 0; d < dw; d++)
		{
			g.setClip(d, 0, 1, oh);
			// Clipping to one column and shifting the whole source copies just that column; anchor
			// 20 is TOP | LEFT.
			g.drawImage(orig, d - (borig >> 16), 0, 20);
			borig += dratiow;
		}
		
		// Final image.
		Image result = Image.createImage(dw, dh);
		g = result.getGraphics();
		int dratioh = (oh << 16) / dh;
		borig = (dratioh / 2);
		for (int d = 0; d < dh; d++)
		{
			g.setClip(0, d, dw, 1);
			g.drawImage(im, 0, d - (borig >> 16), 20);
			borig += dratioh;
		}
		
		return result;
	}

	
	/**
	 * Writes the low 32 bits of v most significant byte first, so 0x1234 is stored as 00 00 12 34.
	 */
	public static void writeIntBigEndian(byte[] data, int pos, long v)
	{
		data[pos] = (byte)(v >> 24);
		data[pos + 1] = (byte)(v >> 16);
		data[pos + 2] = (byte)(v >> 8);
		data[pos + 3] = (byte)v;		
	}
	
	
	public static void copyBytes(byte[] target, int targetOffset, byte[] source, int length)
	{
		for (int i = 0; i < length; i++)
			target[targetOffset + i] = source[i];
	}
	
	
	/**
	 * ==== CRC32 Lookup Table ====
	 * A lookup table used by the crc32 method.
	 */
	private static int[] CRC_TABLE = new int[256];
	
	/**
	 * Static initializers run in textual order, so the array above exists before this block fills
	 * it. Each entry is one byte value's CRC after eight shift-and-xor steps.
	 */
	static
	{
		for (int i = 0; i < 256; i++) {
			int k = i;
			for (int j = 0; j < 8; j++) {
				if ((k & 1) != 0) {
					k = 0xedb88320 ^ (k >>> 1);
				} else {
					k = k >>> 1;
				}
			}
			CRC_TABLE[i] = k;
		}
	}
}
