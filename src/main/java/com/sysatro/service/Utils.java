package com.sysatro.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.sysatro.profootball.SysatroActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class Utils {
	public static final int KEY_NONE		= 0;
	public static final int KEY_UP			= 1;
	public static final int KEY_DOWN		= 2;
	public static final int KEY_LEFT		= 3;
	public static final int KEY_RIGHT		= 4;
	public static final int KEY_SELECT		= 5;
	public static final int KEY_PAGEUP		= 6;
	public static final int KEY_PAGEDOWN	= 7;
	public static final int KEY_HOME		= 8;
	public static final int KEY_END			= 9;
	public static final int KEY_0			= 10;
	public static final int KEY_1			= 11;
	public static final int KEY_2			= 12;
	public static final int KEY_3			= 13;
	public static final int KEY_4			= 14;
	public static final int KEY_5			= 15;
	public static final int KEY_6			= 16;
	public static final int KEY_7			= 17;
	public static final int KEY_8			= 18;
	public static final int KEY_9			= 19;
	public static final int KEY_POUND		= 20;
	public static final int KEY_STAR		= 21;
	
	static public final int BREAK_COULDNT_FIT = -1;
	static public final int BREAK_NONE_NEEDED = -2;
	
	/**
	 * The key used in a Hashtable to stash a base URL
	 */
	static public final String URL_KEY = " URL ";
	
	/**
	 * Parts of a URL
	 */
	static public final int URL_SCHEME		= 0;
	static public final int URL_NETWORK		= 1;
	static public final int URL_PATH		= 2;
	static public final int URL_APP			= 3;
	static public final int URL_QUERY		= 4;
	static public final int URL_FRAGMENT	= 5;
	/**
	 * Decodes an x-www-form-urlencoded string. NOTE: won't handle foreign character sets like UNICODE!
	 * @param s String to convert from a URL-encoded ASCII string to an 8-bit ASCII string
	 * @return The decoded string
	 */
	static public final String URLDecode(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '+':
					buf.append(' ');
					break;
				case '%':
					// A '%' followed by fewer than two chars throws
					// StringIndexOutOfBoundsException. A non-hex digit adds 0. Example: "%2F"
					// gives '/'.
					i++;
					ch = s.charAt(i);
					int p = 0;
					if ((ch >= '0') && (ch <= '9'))
						p = (ch - '0') << 4;
					else if ((ch >= 'A') && (ch <= 'F'))
						p = (ch - 'A' + 10) << 4;
					else if ((ch >= 'a') && (ch <= 'f'))
						p = (ch - 'a' + 10) << 4;
					i++;
					ch = s.charAt(i);
					if ((ch >= '0') && (ch <= '9'))
						p |= (ch - '0');
					else if ((ch >= 'A') && (ch <= 'F'))
						p |= (ch - 'A' + 10);
					else if ((ch >= 'a') && (ch <= 'f'))
						p |= (ch - 'a' + 10);
					buf.append((char)p);
					break;
				default:
					buf.append(ch);
					break;
				}
			}
		return buf.toString();
	}
	
	/**
	 * Encodes a String with the x-www-form-urlencoded MIME type.
	 * @param s String to convert from an 8-bit ASCII string to a URL-encoded ASCII string
	 * NOTE: won't handle foreign character sets like UNICODE!
	 * @return The encoded string
	 */
	static public final String URLEncode(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9')) || (ch == '-') || (ch == '_') || (ch == '.') || (ch == '*'))
				buf.append(ch);
			else if (ch == ' ')
				buf.append('+');
			else {
				// Only the low 8 bits of the char survive, so chars above 0xFF lose their high
				// byte. The mask after the shift undoes sign extension. Example: 0xE9 becomes byte
				// -23, (-23 >> 4) & 0x0f is 0xE, and the output is "%E9".
				byte hex = (byte)ch;
				buf.append('%');
				int c = (hex >> 4) & 0x0f;
				if ((c >= 0) && (c <= 9))
					buf.append((char)('0' + c));
				else
					buf.append((char)('A' + c - 10));
				c = hex & 0x0f;
				if ((c >= 0) && (c <= 9))
					buf.append((char)('0' + c));
				else
					buf.append((char)('A' + c - 10));
				}
			}
		return buf.toString();		
	}
	
	/**
	 * Converts a Hashtable of variables into an x-www-form-urlencoded string, 
	 * without the URL_KEY in it.
	 * @param hash Vars to put into the urlencoded string
	 * @return The urlencoded string representing the Hashtable
	 */
	static public final String makeURLEncoded(Hashtable<String, Object> hash) {
		StringBuffer buf = new StringBuffer();
		
		Enumeration<String> i = hash.keys();
		while (i.hasMoreElements()) {
			String key = i.nextElement();
			if (URL_KEY.equals(key))
				// no "URL" parameters!
				continue;
			
			String encKey = URLEncode(key);
			Object objValue = hash.get(key);
			
			if (objValue instanceof Vector) {				
				// Vector values are emitted last element first. A non-String value throws
				// ClassCastException, and a null value gives "key=". Key order follows Hashtable
				// enumeration, not insertion.
				for (int x = ((Vector)objValue).size() - 1; x >= 0; x--) {
					Object obj = ((Vector)objValue).elementAt(x);
					if (buf.length() > 0)
						buf.append('&');
					
					buf.append(encKey);
					
					buf.append('=');
					
					if (obj != null) {
						if (((String)obj).length() > 0)
							buf.append(URLEncode((String)obj));
						}
					}
				}
			else {
				if (buf.length() > 0)
					buf.append('&');
				
				buf.append(encKey);
				
				buf.append('=');
				
				if (objValue != null) {
					if (((String)objValue).length() > 0)
						buf.append(URLEncode((String)objValue));
					}
				}
			}
		
		return buf.toString();
	}
	
	/**
	 * Accepts a URL with parameters appended and breaks the variables out into
	 * a hash table
	 * @param url String containing a URL to parse with variables appended
	 * @param hash null or a blank Hashtable into which variables can be placed
	 * @return The Hashtable with all variables that generated from the parameters
	 */
	static public final Hashtable<String, Object> processVars(String url, Hashtable<String, Object> hash) {
		// grab the query portion and parse into key-value pairs
		if (hash == null)
			hash = new Hashtable<String, Object>();
		else
			hash.clear();
		
		String baseUrl = url;

		// is there a query string attached to it?
		int sep = url.indexOf('?');
		// Without '?', the first '&' splits the base from the params. Example: "a/b?x=1&y=2"
		// stores URL_KEY "a/b", x "1" and y "2".
		if (sep < 0)
			sep = url.indexOf('&');
		// A separator that is the last char parses nothing, and the separator stays in the stored
		// base URL.
		if ((sep >= 0) && (sep < url.length()-1)) {
			String params = url.substring(sep+1);
			baseUrl = url.substring(0, sep);
			
			getURLDecoded(params, hash);			
			}

		// stash the URL
		hash.put(URL_KEY, baseUrl);
		
		return hash;
	}
	

	/**
	 * Converts a single string of parameters into a Hashtable of variable/value
	 * pairs representing the original argument strings.
	 * @param s String to parse
	 * @param hash Hashtable to add new variables to, or null to create one
	 * @return Hashtable of all of the variables (including prior ones)
	 */
	static public final Hashtable<String, Object> getURLDecoded(String s, Hashtable<String, Object> hash) {
		if (hash == null)
			hash = new Hashtable<String, Object>();
		
		// The trailing '&' flushes the last pair. A key without '=' gets "", and an empty segment
		// such as "&&" stores key "" with value "".
		s += '&';
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		StringBuffer target = key;
	
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '=')
				target = value;
			else if (ch == '&') {
				// Keys are trimmed, so no parsed key can equal URL_KEY, which has spaces at both
				// ends. The value is not trimmed.
				String sKey = URLDecode(key.toString()).trim();
				String sValue = URLDecode(value.toString());
				target = key;
				
				Object objValue = hash.get(sKey);
				// A repeated key turns into a Vector that keeps arrival order.
				if (objValue == null)
					hash.put(sKey, sValue);
				else if (objValue instanceof String) {
					Vector<Object> vect = new Vector<Object>();
					vect.addElement(objValue);
					vect.addElement(sValue);
					hash.put(sKey, vect);
					}
				else if (objValue instanceof Vector) 
					((Vector)objValue).addElement(sValue);
				
				key.delete(0, key.length());
				value.delete(0, value.length());
				}
			else
				target.append(ch);
			}
		
		return hash;
	}


	static public final int str2int(String s, int def) {
		if (s == null)
			return def;
		
		// "50%" returns -50, and "007" is parsed as "7". Input that will not parse returns def, or
		// -def when it ends with '%'.
		boolean percent = false;
		if (s.endsWith("%")) {
			s = s.substring(0, s.length()-1);
			percent = true;
		}
		
		while ((s.length() > 1) && (s.charAt(0) == '0')) 
			s = s.substring(1);
		
		// percentages are returned as negative values
		int rc = def;
		try {
			rc = Integer.parseInt(s);
		}
		catch (Exception e) {}
		
		return percent ? -rc : rc;
	}
	
	/**
	 * "#FF8000" gives 0xFF8000. Any other char after '#' adds its low 4 bits. Past 8 digits the
	 * high digits are shifted out. Without '#' the input is read as decimal.
	 */
	static public final int str2color(String color, int def) {
		if (color == null)
			return def;
		else if (color.startsWith("#")) {
			int rc = 0;
			int size = color.length();
			
			for (int i = 1; i < size; i++) {
				int ch = color.charAt(i);
				if ((ch >= '0') && (ch <= '9'))
					ch -= '0';
				else if ((ch >= 'a') && (ch <= 'f'))
					ch = ch - 'a' + 10;
				else if ((ch >= 'A') && (ch <= 'F'))
					ch = ch - 'A' + 10;
				rc = (rc << 4) | (ch & 0x0f);
			}
			
			return rc;
		}
		else {
			try {
				return Integer.parseInt(color);
			}
			catch (Exception e) {}
		}
		
		return def;
	}
	
	public static final String[] parseUrl(String url) {
		String[] rc = new String[6];
		
		if (url == null)
			return rc;
		
		// get the fragment
		int idx = url.indexOf('#');
		if ((idx >= 0) && ((idx+1) < url.length())) {
			rc[URL_FRAGMENT] = url.substring(idx+1);
			url = url.substring(0, idx);
		}
		
		// get the query
		idx = url.indexOf('?');
		if (idx >= 0) {
			rc[URL_QUERY] = url.substring(idx+1);
			url = url.substring(0, idx);
		}
		
		// get the scheme
		idx = url.indexOf(':');
		// A ':' at index 0 is not taken as a scheme.
		if (idx > 0) {
			rc[URL_SCHEME] = url.substring(0, idx);
			url = url.substring(idx+1);
		}
		
		// get the network name
		if (url.startsWith("//")) {
			idx = url.indexOf('/', 2);
			if (idx >= 2) {
				rc[URL_NETWORK] = url.substring(2, idx);
				url = url.substring(idx);
			}
			else {
				rc[URL_NETWORK] = url.substring(2);
				url = "/";
			}
		}
		
		// get the name of the app and the path
		idx = url.lastIndexOf('/');
		// A url ending in '/', such as "/dir/", goes whole into URL_APP with no URL_PATH.
		if ((idx >= 0) && ((idx+1) < url.length())) {
			// is there a path?
			if (url.startsWith("/")) {
				rc[URL_APP] = url.substring(idx+1);
				if (idx == 0)
					rc[URL_PATH] = "/";
				else
					rc[URL_PATH] = url.substring(0, idx);
			}
			else {
				rc[URL_PATH] = null;
				rc[URL_APP]	= url;
			}
		}
		else if (url.length() > 0)
			rc[URL_APP] = url;
		
		return rc;
	}
	
	/**
	 * Empty pieces between delimiters are kept. Example: "a,,b" gives {"a","","b"}. With no
	 * delimiter the result is {s}.
	 */
	static public final String[] split(String s, char fragChar) {
		Vector<String> frags = new Vector<String>();
		int fromIndex = 0;
		
		while (true) {
			int index = s.indexOf(fragChar, fromIndex);
			if (index < 0)
				break;
			
			frags.addElement(s.substring(fromIndex, index));
			fromIndex = index+1;
		}
		
		if (frags.size() == 0)
			return new String[] {s};
			
		if (fromIndex >= 0)
			frags.addElement(s.substring(fromIndex));

		String[] rc = null;
		if (frags.size() > 0) {
			rc = new String[frags.size()];
			for (int i = 0; i < frags.size(); i++)
				rc[i] = frags.elementAt(i);
		}
		return rc;
	}
	
	/**
	 * Splits a string into an array of strings based on any of the specified
	 * delimiter characters
	 * @param s String to split
	 * @param delims String of characters to use as delimiters
	 * @return The split string, or null
	 */
	static public final String[] split(String s, String delims) {
		Vector<String> v = new Vector<String>();
		String accum = "";
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean found = false;
			for (int j = 0; (j < delims.length()) && !found; j++) {
				if (c == delims.charAt(j)) {
					if (accum.length() > 0) {
						v.addElement(accum);
						accum = "";
					}
					found = true;
				}
			}
			if (!found)
				accum += c;
		}
		
		if ((accum != null) && (accum.length() > 0))
			v.addElement(accum);
		
		String[] verbs = null;
		if (v.size() > 0) {
			verbs = new String[v.size()];
			for (int i = 0; i < v.size(); i++)
				verbs[i] = v.elementAt(i);
		}
		
		return verbs;
	}
	
	final static public String[] DAYS_OF_WEEK = new String[] { "Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri" };
	
	final static public String[] MONTHS = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	
	/**
	 * Split on ", -:", input shaped like "Wdy, DD Mon YYYY HH:MM:SS ZONE" yields eight parts. Too
	 * few parts throw inside the try, and the result is 0.
	 */
	static public final long parseDate(String s) {
		try {
			String[] parts = split(s, ", -:");
			Calendar date = Calendar.getInstance();
			
			// note that java.util.Calendar defaults to Sunday = 1
			for (int i = 0; i < DAYS_OF_WEEK.length; i++)
				if (DAYS_OF_WEEK[i].equals(parts[0])) {
					date.set(Calendar.DAY_OF_WEEK, i);
					break;
				}


			date.set(Calendar.DAY_OF_MONTH, str2int(parts[1], 0));
				
			for (int i = 0; i < MONTHS.length; i++)
				if (MONTHS[i].equals(parts[2])) {
					date.set(Calendar.MONTH, i);
					break;
				}
				
			int year = str2int(parts[3], 0);
			// A two-digit year has 2000 added.
			if (year < 100)
				year += 2000;
			date.set(Calendar.YEAR, year);
				
			date.set(Calendar.HOUR_OF_DAY, str2int(parts[4], 0));
			date.set(Calendar.MINUTE, str2int(parts[5], 0));
			date.set(Calendar.SECOND, str2int(parts[6], 0));
			
			try {
				date.setTimeZone(TimeZone.getTimeZone(parts[7]));
			}
			catch (Exception e) {}
			
			return date.getTime().getTime();
		}
		catch (Exception e) {}
			
		return 0;
	}
	
	
	static public final String makeTimeString(long time, String zone) {
		// An unknown zone ID gives GMT from TimeZone.getTimeZone, but the given zone string is
		// still appended.
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone(zone));
		date.setTime(new Date(time));
		
		// Calendar numbers Sunday 1 through Saturday 7, and 7 % 7 = 0 picks "Sat". The output uses
		// the layout that parseDate reads.
		String s = DAYS_OF_WEEK[date.get(Calendar.DAY_OF_WEEK)%7] + ", ";
		s += date.get(Calendar.DAY_OF_MONTH) + " ";
		s += MONTHS[date.get(Calendar.MONTH)%12] + " ";
		s += date.get(Calendar.YEAR) + " ";
		int val = date.get(Calendar.HOUR_OF_DAY);
		s += (val < 10) ? ("0" + val) + ":" : val + ":";
		val = date.get(Calendar.MINUTE);
		s += (val < 10) ? ("0" + val) + ":" : val + ":";
		val = date.get(Calendar.SECOND);
		s += (val < 10) ? ("0" + val) + " " : val + " ";
		s += zone;

		return s;
	}
	
	
	/**
	 * The path resolves against WidgetService's class, so a path without a leading '/' is taken
	 * relative to its package.
	 */
	public static InputStream getResourceAsStream(String path) throws Exception {
		return WidgetService.getInstance().getClass().getResourceAsStream(path);
	}
	
	
	/**
	 * Reads until read returns -1, which is end of stream. The stream is not closed here.
	 */
	public static byte[] getBufferFromStream(InputStream is) throws Exception {
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int numRead;
		do {
			numRead = is.read(buffer);
			if (numRead > 0)
				bufferStream.write(buffer, 0, numRead);
		} while (numRead > 0);
		return bufferStream.toByteArray();
	}
	
	
	/**
	 * Performs a read until it has been able to load buffer.length
	 * @param is InputStream to read
	 * @param buffer Byte array to read
	 * @throws IOException
	 */
	public static void readFully(InputStream is, byte[] buffer) throws IOException {
		int offset = 0;
		int len = buffer.length;
		int numRead;
		do {
			// At end of stream the loop stops with the rest of the buffer unchanged and no error.
			// An empty buffer returns after a read of length 0.
			numRead = is.read(buffer, offset, len);
			if (numRead < 0)
				break;
			offset += numRead;
			len = buffer.length - offset;
		} while (len > 0);
	}
	

	/**
	 * Base 64 Encoding algorithm
	 * 0 000000 25 011001
	 * 1 000001 26 011010
	 * 2 000010 27 011011
	 * 3 000011 28 011100
	 * 4 000100 29 011101
	 * 5 000101 30 011110
	 * 6 000110 31 011111
	 * 7 000111 32 100000
	 * 8 001000 33 100001
	 * 9 001001 34 100010
	 * 10 001010 35 100011
	 * 11 001011 36 100100
	 * 12 001100 37 100101
	 * 13 001101 38 100110
	 * 14 001110 39 100111
	 * 15 001111 40 101000
	 * 16 010000 41 101001
	 * 17 010001 42 101010
	 * 18 010010 43 101011
	 * 19 010011 44 101100
	 * 20 010100 45 101101
	 * 21 010101 46 101110
	 * 22 010110 47 101111
	 * 23 010111 48 110000
	 * 24 011000 49 110001
	 * ... 50 110010
	 * 51 110011
	 * 52 110100
	 * 53 110101
	 * 54 110110
	 * 55 110111
	 * 56 111000
	 * 57 111001
	 * 58 111010
	 * 59 111011
	 * 60 111100
	 * 61 111101
	 * 62 111110
	 * 63 111111
	 */
	
	protected static final char[] ENCODING_TABLE = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 
		'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 
		'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 
		'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/' };
	
	
	/**
	 * Each char is masked to its low 8 bits and packed three to a 24-bit group, then cut into four
	 * 6-bit table indexes. Example: "Ma" is 0x4D,0x61, which gives the group 0x4D6100 and the
	 * output "TWE=".
	 */
	public static String b64encode(String unencoded) {
		StringBuffer buffer = new StringBuffer();
		int triplet = 0;
		int offset = 2;
		int len = unencoded.length();
		for (int i = 0; i < len; i++) {
			// 3 octets (24 bits) will be converted to 4 "printable" characters (6 bits each)
			triplet = triplet | ((unencoded.charAt(i) & 0xff) << (offset*8));
			if (--offset < 0) {
				buffer.append(ENCODING_TABLE[(triplet >> 18) & 0x3f]);
				buffer.append(ENCODING_TABLE[(triplet >> 12) & 0x3f]);
				buffer.append(ENCODING_TABLE[(triplet >> 6) & 0x3f]);
				buffer.append(ENCODING_TABLE[triplet & 0x3f]);
				offset = 2;
				triplet = 0;
			}
		}
		
		// there's a remainder
		if (offset == 1) {
			// 1 octet remainder: first two characters, then ==
			buffer.append(ENCODING_TABLE[(triplet >> 18) & 0x3f]);
			buffer.append(ENCODING_TABLE[(triplet >> 12) & 0x3f]);
			buffer.append("==");
		}
		else if (offset == 0) {
			// 2 octet remainder: first three characters, then =
			buffer.append(ENCODING_TABLE[(triplet >> 18) & 0x3f]);
			buffer.append(ENCODING_TABLE[(triplet >> 12) & 0x3f]);
			buffer.append(ENCODING_TABLE[(triplet >> 6) & 0x3f]);
			buffer.append("=");
		}
		
		return buffer.toString();
	}
	
	
	/**
	 * Decoding stops at the first char outside the alphabet and '=', so whitespace or line breaks
	 * end it early. A final group of fewer than four chars is dropped. A null input gives an empty
	 * array.
	 */
	public static byte[] b64decode(String encoded) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (encoded == null)
			return bos.toByteArray();
		
		int triplet = 0;
		int count = 0;
		int remainder = 0;
		
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			// four-byte sextuplet at a time, always: if it's less than 4, that's bad encoding
			if ((c >= 'A') && (c <= 'Z'))
				triplet = (triplet << 6) | (c-'A');
			else if ((c >= 'a') && (c <= 'z'))
				triplet = (triplet << 6) | ((c-'a')+26);
			else if ((c >= '0') && (c <= '9'))
				triplet = (triplet << 6) | ((c-'0')+26+26);
			else if (c == '+')
				triplet = (triplet << 6) | 0x3e;
			else if (c == '/')
				triplet = (triplet << 6) | 0x3f;
			else if (c == '=') {
				triplet = (triplet << 6);
				remainder++;
			}
			else
				break;
			
			// Each '=' counts as a padding char and removes one output byte. Example: "TWE=" gives
			// 0x4D,0x61.
			if (++count >= 4) {
				if (remainder == 0) {
					bos.write((triplet >> 16) & 0xff);
					bos.write((triplet >> 8) & 0xff);
					bos.write(triplet & 0xff);
				}
				else if (remainder == 1) {
					bos.write((triplet >> 16) & 0xff);
					bos.write((triplet >> 8) & 0xff);
				}
				else if (remainder == 2) 
					bos.write((triplet >> 16) & 0xff);
				
				count = 0;
				remainder = 0;
				triplet = 0;
			}
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * The dialog is shown at once, and the Ok button cancels it.
	 */
	public static Dialog show_dialog(String title, String message)
	{
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		AlertDialog.Builder winAlert = new AlertDialog.Builder(SysatroActivity.getInstance())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Ok", onClick);

		Dialog rc = winAlert.create();

		rc.show();

		return rc;
	}
}
