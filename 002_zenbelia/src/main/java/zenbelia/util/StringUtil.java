/*
 * Static helpers for showing byte counts and for moving text between charsets. formatSize picks
 * the largest unit that fits and uses truncateDecimal to cut, not round, the decimal text.
 * convertCharset reinterprets a string whose chars hold raw bytes, taking the charset from an HTML
 * meta tag when none is given. encodeBytes and byteLength encode with a named or default charset
 * and fall back to toBytes.
 */
package zenbelia.util;

import java.io.UnsupportedEncodingException;

/**
 * File: StringUtil.java
 * Description: string utilities
 *
 * this clase contains:
 *  formatSize: formats a long as size in .2 format OK
 *  convertCharset: converts a string in windows charset to another
 *	toBytes: converts a string to byte[]
 *	encodeBytes: converts a string to byte[] using a charset encoding
 *	byteLength: returns the length a string using a charset encoding
 *
 */


public class StringUtil  {

	/**
	 * Binary units: 2^10, 2^20 and 2^30 bytes.
	 */
	private static long kilobyte = 1024;
	private static long megabyte = 1048576;
	private static long gigabyte = 1073741824;

	public StringUtil(){}

	/**
	 * Formats a long as size. Truncates using 2 digits after point.
	 * @param size long with size
	 * @return string with the size formatted by .2
	 */
	public static String formatSize(long size) {
		if( size == 0 )
			return new String("0");
		if (size / gigabyte >= 100)
			return Long.toString( size / gigabyte ) + "G";
		// Integer division comes first and the later division by 10.0 keeps one truncated decimal.
		// For example, 15.56G gives 10*size/gigabyte = 155 and then "15.5G".
		if (size / gigabyte >= 10)
			return new String( truncateDecimal( 10 * size/gigabyte / 10.0,4 ) + "G");
		// The same step with two decimals covers 1 to 10 units: 1.2345G gives 123, then 1.23, then
		// "1.23G".
		if (size / gigabyte >= 1)
			return new String( truncateDecimal( 100 * size/gigabyte / 100.0,4 ) +"G");
		if (size / megabyte >= 100)
			return Long.toString( size / megabyte ) + "M";
		if (size / megabyte >= 10)
			return new String( truncateDecimal( 10 * size/megabyte / 10.0,4 ) + "M");
		if (size / megabyte >= 1)
			return new String( truncateDecimal( 100 * size/megabyte / 100.0,4 ) +"M");
		if (size / kilobyte >= 100)
			return Long.toString( size / kilobyte ) + "K";
		if (size / kilobyte >= 10)
			return new String( truncateDecimal( 10 * size/kilobyte / 10.0,4 ) + "K");
		// This is reached only below 10K, so 100*size cannot overflow. Any size of at least 11
		// bytes is shown in K (512 gives 50, then 0.5, then "0.5K"), and smaller sizes print as
		// plain bytes.
		if (size * 100 / kilobyte >= 1)
			return new String( truncateDecimal( 100 * size/kilobyte / 100.0,4 ) +"K");
		return Long.toString( size );
    }


	/**
	* Converts the string using a particular charset
	*/
	public static String convertCharset( String dataFile, String charSet) {
		String temp;
		try {
			// The text is searched for "charset=" only when no charset is given, and a match at
			// index 0 is ignored.
			if(charSet.length() <= 0) {
				temp = new String(dataFile);
				int origin = temp.toLowerCase().indexOf("charset=", 0);
				if (origin > 0) {
					//Making sure that is in <head>
					int force = 0;
					int fif;
					// Looks at most 20 characters past "charset=", and requires the last "<meta"
					// in that prefix to come after its last CRLF, so the tag is on the same line
					// as the match.
					if( (origin + 8 + 20)<dataFile.length() )
						force = origin + 8 + 20;
					else
						force = dataFile.length();
					temp = new String(dataFile.substring( 0,force));
					int hhd = temp.lastIndexOf("\r\n");
					int hmeta = temp.toLowerCase().lastIndexOf("<meta");
					if( hhd < hmeta ) {
						temp = new String(dataFile.substring( origin+8,force ));
						fif = temp.indexOf("\"");
						int fhtml = temp.indexOf(">");
						// The value ends at the first double quote, which must come before the
						// first '>' in the window. Known HTML names are mapped to Java encoding
						// names, and any other value is used as written.
						if( fif >= 0 && fif < fhtml ) {
							temp = new String(temp.substring( 0,fif));
							if ( temp.equalsIgnoreCase( "gb2312" ) )
								temp = new String( "gb2312");
							else if ( temp.equalsIgnoreCase( "utf-8" ) )
								temp = new String( "UTF8");
							else if ( temp.equalsIgnoreCase( "euc-jp" ) )
								temp = new String( "eucjis");
							else if ( temp.equalsIgnoreCase( "iso-2020-jp" ) )
								temp =new String ( "JIS");
							else if ( temp.equalsIgnoreCase( "Shift_JIS" ) )
								temp = new String( "SJIS");
							else if ( temp.equalsIgnoreCase( "Big5" ) )
								temp =new String ( "Big5");
							else if ( temp.equalsIgnoreCase( "euc-kr" ) )
								temp =new String ( "EUC_KR");
							else if ( temp.equalsIgnoreCase( "koi8-r" ) )
								temp =new String ( "koi8-r");
							charSet = new String( temp);
						}
					}
				}
			}
			// Each char becomes one ISO-8859-1 byte, so the string is taken to hold raw bytes in
			// its chars. These bytes are then decoded with the found charset or the platform
			// default.
			byte dat[] = dataFile.getBytes("ISO-8859-1");
			if ( charSet.length()>0 ) {
				dataFile = new String( dat,charSet );
			} else
				dataFile= new String( dat  );
		} catch( UnsupportedEncodingException uee ) {
			//unknown charset: the original string is returned
		}
		return dataFile;
	}

	/** useful if string length is bigger than the number of chars
	*/
	protected static String truncateDecimal( double decimal, int lengthDate ) {
		// Cuts the text instead of rounding; for example, 12.345 with length 4 gives "12.3".
		if ( Double.toString(decimal).length() < lengthDate)
			return Double.toString(decimal);
		else
			return Double.toString(decimal).substring(0,lengthDate);
	}

	/**
	 * returns an array of byte[] with the string
	 * do not set any char encoding
	 */
	public static byte[] toBytes(String string)
 	 {
		int sln = string.length();
		byte[] ret = new byte[sln];
		// This getBytes overload keeps only the low eight bits of each char, giving one byte per
		// char.
		string.getBytes(0,sln,ret,0);
		return ret;
	}

	/**
	 * returns an array of bytes from a give string
	 * user can specific an encoding
	 * @param string string to conver
	 * @param charsetName encoding to use, if string is empty uses current locale
	 */
 	public static byte[] encodeBytes(String string, String charsetName)  {
		byte buffer[] = null;
 		buffer = new byte[string.length() * 3 ];
		byte ret[] = null;
		// An empty name uses the platform default charset, and an unknown name falls back to
		// toBytes instead of failing.
		if( charsetName.length() <= 0 ) {
			ret = string.getBytes();
		} else {
			try {
				ret = string.getBytes(charsetName);
			} catch( UnsupportedEncodingException uee )  {
				ret = toBytes(string);
			}
		}
		return ret;
	}

	/**
	 * returns the byte length of a string using a character set encoding
    */
 	public static long byteLength(String string, String charsetName) {
	     byte buffer[] = new byte[(string.length() * 3)];
		 // The count comes from actually encoding the string; for example, "é" is 2 bytes in UTF-8
		 // and 1 in ISO-8859-1.
		 byte[] array = encodeBytes(string,charsetName);
		 return array.length;
	}

}
