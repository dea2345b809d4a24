/*
 * Converts strings to and from byte encodings and formats byte counts as short size labels.
 * getEncodedBytes encodes a string and falls back to toLatinBytes when the named charset is
 * unsupported; byteLength reports the length of that result. decodeText reinterprets text whose
 * chars each hold one byte, and can take the charset from an HTML meta declaration. formatSize
 * scales a count by the shared unit factors and uses truncateDecimal to cut the number to four
 * characters.
 */
package zenbelia.util;

import java.io.UnsupportedEncodingException;

public class TextEncodingUtil {

	/**
	 * Binary units: each factor is 1024 times the one before, so megabyte is 1048576 and gigabyte
	 * is 1073741824.
	 */
	private static long kilobyte = 1024;
	private static long megabyte = kilobyte * kilobyte;
	private static long gigabyte = megabyte * kilobyte;

	/**
	 * Converts a String to a Latin byte array.
	 *
	 * @param source the string to be converted to a Latin byte array.
	 * @return a Latin byte array representing the string.
	 */
	public static byte[] toLatinBytes(String source) {
		byte es[];

		int len = source.length();
		es = new byte[len];
		// This deprecated String.getBytes overload keeps only the low eight bits of each char, so
		// the array holds exactly one byte per char.
		source.getBytes(0, len, es, 0);

		return es;
	}

	/**
	 * Returns the length in bytes of a string in the specified encoding.
	 *
	 * @param source the string to be converted for its byte length.
	 * @param encoding The character encoding to be used for string conversion.
	 * @return a long representing the byte length of the string.
	 */
	public static long byteLength(String source, String encoding) {
		byte eSource[];
		byte buf[] = new byte[source.length() * 3];

		// An unsupported encoding goes through the Latin fallback, so the result is then the char
		// count.
		eSource = getEncodedBytes(source, encoding);

		return eSource.length;
	}

	public static byte[] getEncodedBytes(String source, String encoding)
	{
		byte eSource[];
		byte buf[] = new byte[source.length() * 3];

		// An empty encoding name selects the platform default charset.
		if (encoding.length() <= 0) {
			eSource = source.getBytes();
		}
		else {
			try {
				eSource = source.getBytes(encoding);
			}
			catch (java.io.UnsupportedEncodingException e) {
				// The caller is not told that the charset name is unknown; the string is encoded
				// one byte per char instead.
				eSource = toLatinBytes(source);
			}
		}

		return eSource;
	}

	/**
	 * Decodes Latin text into a particular encoding.
	 *
	 * @param text Latin text to be decoded
	 * @param encoding specifies the encoding. It should not be guessed. If it is the defalt("") specified, a guess will be made. 
	 * @return a string of decoded text
	 */
	 public static String decodeText(String text, String encoding) {
		String result;
		try {
			if (encoding.length() <= 0) {
				//use guessing to determine the encoding...
				//create an intermediate string to evaluate the meta data
				String intermediate = text;
				// use this currently only for guessing encodings in html...
				int encPos = text.toLowerCase().indexOf("charset=");
				int packSize = 20;
				// A charset= at index 0 is ignored, as is its absence (-1).
				if (encPos > 0) {
					// limit the search to a short window after the charset declaration
					int textLength = text.length();
					int searchSize;
					// 8 is the length of "charset=", so the window ends 20 characters after the
					// start of the value, or at the end of the text.
					if (textLength > encPos + 8 + packSize)
						searchSize = encPos + 8 + packSize;
					else
						searchSize = textLength;

					// get the intermediate string of the meta data
					intermediate = text.substring(0, searchSize);

					// if this is a truly meta encoding declaration and not part of a .js or css file...
					if(intermediate.lastIndexOf("\r\n") < intermediate.toLowerCase().lastIndexOf("<meta")) {

						// get the rest of the string	after the charset declaration
						String encDec = text.substring(encPos + 8, searchSize);
						// skip an opening quote, as in <meta charset="utf-8">
						if (encDec.startsWith("\""))
							encDec = encDec.substring(1);

						// find the closing quote of the charset value
						int endEnc = encDec.indexOf("\"");
						// The value counts only when a double quote ends it before the first ">"
						// in the window. If the window has no ">", indexOf returns -1 and no value
						// is taken. For example, in <meta content="text/html; charset=utf-8"> the
						// slice is utf-8"> so the quote at 5 comes before ">" at 6 and the value
						// is utf-8.
						if (endEnc >= 0 && endEnc < encDec.indexOf(">")) {
							encoding = encDec.substring(0, endEnc);

							// Known HTML names map to Java charset names (utf-8 becomes UTF8); any
							// other value is used as written.
							if (encoding.equalsIgnoreCase("gb2312"))
								encoding = "gb2312";
							else if (encoding.equalsIgnoreCase("utf-8"))
								encoding = "UTF8";
							else if (encoding.equalsIgnoreCase("euc-jp"))
								encoding = "eucjis";
							else if (encoding.equalsIgnoreCase("iso-2020-jp"))
								encoding = "JIS";
							else if (encoding.equalsIgnoreCase("Shift_JIS"))
								encoding = "SJIS";
							else if (encoding.equalsIgnoreCase("Big5"))
								encoding = "Big5";
							else if (encoding.equalsIgnoreCase("euc-kr"))
								encoding = "EUC_KR";
							else if (encoding.equalsIgnoreCase("koi8-r"))
								encoding = "koi8-r";
						}
					}
				}
			}

			// Each char becomes its low byte again, which recovers the raw bytes before they are
			// decoded with the chosen charset.
			byte[] bytes = text.getBytes("ISO-8859-1");
			if (encoding.length() > 0){
				result = new String(bytes, encoding);
			}
			else{
				result = new String(bytes);
			}
		}
		catch (java.io.UnsupportedEncodingException use) {
			// If the chosen charset or ISO-8859-1 is unsupported, the text is returned unchanged.
			result = text;
		}

		return result;
	}

	/**
	 * Returns a String representation of a file size.
	 *
	 * This may not be an exact representation, as the precision
	 * has been truncated to four characters at a time.
	 *
	 * i.e.:
	 *
	 * 12.3K,
	 * 1234M,
	 * 1.23G,
	 * etc.
	 *
	 * @param size The filesize in bytes to be formatted as a string.
	 * @return String A four character label for the file size.
	 */
    public static String formatSize(long size) {
		// Integer division happens before the double conversion. For example, 1536 gives
		// 100*1536/1024 = 150, then 1.5 and "1.5K"; 500 gives 48 and "0.48K". Values under 11
		// bytes print as plain numbers.
		if (size == 0)
			return "0";
		else if ((size / gigabyte) >= 100)
			return new StringBuffer(Long.toString(size / gigabyte)).append("G").toString();
		else if ((size / gigabyte) >= 10)
			return new StringBuffer(truncateDecimal(10 * size / gigabyte / 10.0d, 4)).append("G").toString();
		else if ((size / gigabyte) >= 1)
			return new StringBuffer(truncateDecimal(100 * size / gigabyte / 100.0d, 4)).append("G").toString();

		else if ((size / megabyte) >= 100)
			return new StringBuffer(Long.toString(size / megabyte)).append("M").toString();
		else if ((size / megabyte) >= 10)
			return new StringBuffer(truncateDecimal(10 * size / megabyte / 10.0d, 4)).append("M").toString();
		else if ((size / megabyte) >= 1)
			return new StringBuffer(truncateDecimal(100 * size / megabyte / 100.0d, 4)).append("M").toString();

		else if ((size / kilobyte) >= 100)
			return new StringBuffer(Long.toString(size / kilobyte)).append("K").toString();
		else if ((size / kilobyte) >= 10)
			return new StringBuffer(truncateDecimal(10 * size / kilobyte / 10.0d, 4)).append("K").toString();
		else if (((size * 100) / kilobyte) >= 1)
			return new StringBuffer(truncateDecimal(100 * size / kilobyte / 100.0d, 4)).append("K").toString();

		else return Long.toString(size);
	}

	/**
	 * Cuts the decimal text to at most length characters without rounding, so 12.345 becomes
	 * "12.3" at length 4 and 1.5 stays "1.5".
	 */
	protected static String truncateDecimal(double value, int length) {
		if (Double.toString(value).length() >= length)
			return Double.toString(value).substring(0, length);
		else
			return Double.toString(value);
	}

}
