/*
 * Appends a jfile_errorcode query parameter to a URL, returning null if the result is not a valid
 * URL.
 */
package zenbelia.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils
{
  public static URL appendErrorCode(URL url, int errorCode)
  {
    String urlString = url.toString();
    
    // Uses '&' only when a '?' comes after the last ":/"; with ":/" at 4 and no '?' (-1), 4 >= -1,
    // so '?' starts the query.
    if (urlString.lastIndexOf(":/") >= urlString.lastIndexOf('?'))
      urlString = new StringBuffer(urlString).append("?").toString();
    else
      urlString = new StringBuffer(urlString).append("&").toString();
    
    urlString = new StringBuffer(urlString).append("jfile_errorcode").toString();
    urlString = new StringBuffer(urlString).append("=").toString();
    urlString = new StringBuffer(urlString).append(Integer.toString(errorCode)).toString();
    
    try
    {
      return new URL(urlString);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }
}
