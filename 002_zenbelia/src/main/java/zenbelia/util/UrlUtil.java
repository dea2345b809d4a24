/*
 * Adds a jfile_errorcode query parameter to a URL, choosing '?' or '&' by whether a query already
 * exists.
 */
package zenbelia.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Appends an error code parameter to a URL.
 */

public class UrlUtil {

	public static URL withErrorCode(URL url, int code) {
		String surl = url.toString();
		if(surl.lastIndexOf(":/") >= surl.lastIndexOf('?'))
			surl += "?";
		else
			surl += "&";
		surl += "jfile_errorcode"+"="+Integer.toString(code);
		try {
			return new URL(surl);
		} catch(MalformedURLException mue) {
			return null;
		}
	}
}
