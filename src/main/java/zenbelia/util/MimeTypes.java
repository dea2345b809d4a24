/*
 * Maps a file name to a MIME type by looking up its lower-cased extension in a fixed table filled
 * once when the class loads. getMimeType takes the text after the last dot. Anything it cannot
 * resolve yields application/octet-stream: a null name, a name with no dot, too short an
 * extension, or an extension not in the table.
 */
package zenbelia.util;

import java.util.Hashtable;

public class MimeTypes
{
  /**
   * Keys are lower-case extensions without the dot, and values are MIME type strings; the static
   * table is shared by all callers and written only during class initialization.
   */
  private static Hashtable mimeTypes = new Hashtable();

  /**
   * Returned for every name that cannot be matched; assigned at the end of the static block.
   */
  private static String defaultType;

  /**
   * Several extensions share one type: jpe, jpeg and jpg all map to image/jpeg, and bin, class,
   * dms, exe, lha and lzh all map explicitly to the same type as the default.
   */
  static
  {
    mimeTypes.put("ai", "application/postscript");
    mimeTypes.put("aif", "audio/x-aiff");
    mimeTypes.put("aifc", "audio/x-aiff");
    mimeTypes.put("aiff", "audio/x-aiff");
    mimeTypes.put("au", "audio/basic");
    mimeTypes.put("avi", "video/x-msvideo");
    mimeTypes.put("bcpio", "application/x-bcpio");
    mimeTypes.put("bin", "application/octet-stream");
    mimeTypes.put("cdf", "application/x-netcdf");
    mimeTypes.put("class", "application/octet-stream");
    mimeTypes.put("cpio", "application/x-cpio");
    mimeTypes.put("cpt", "application/mac-compactpro");
    mimeTypes.put("csh", "application/x-csh");
    mimeTypes.put("dcr", "application/x-director");
    mimeTypes.put("dir", "application/x-director");
    mimeTypes.put("dms", "application/octet-stream");
    mimeTypes.put("doc", "application/msword");
    mimeTypes.put("dvi", "application/x-dvi");
    mimeTypes.put("dxr", "application/x-director");
    mimeTypes.put("eps", "application/postscript");
    mimeTypes.put("etx", "text/x-setext");
    mimeTypes.put("exe", "application/octet-stream");
    mimeTypes.put("gif", "image/gif");
    mimeTypes.put("gtar", "application/x-gtar");
    mimeTypes.put("gz", "application/x-gzip");
    mimeTypes.put("gzip", "application/x-gzip");
    mimeTypes.put("hdf", "application/x-hdf");
    mimeTypes.put("hqx", "application/mac-binhex40");
    mimeTypes.put("htm", "text/html");
    mimeTypes.put("html", "text/html");
    mimeTypes.put("ice", "x-conference/x-cooltalk");
    mimeTypes.put("ief", "image/ief");
    mimeTypes.put("jar", "application/java-archive");    
    mimeTypes.put("jpe", "image/jpeg");
    mimeTypes.put("jpeg", "image/jpeg");
    mimeTypes.put("jpg", "image/jpeg");
    mimeTypes.put("kar", "audio/midi");
    mimeTypes.put("latex", "application/x-latex");
    mimeTypes.put("lha", "application/octet-stream");
    mimeTypes.put("lsp", "application/x-lisp");
    mimeTypes.put("lzh", "application/octet-stream");
    mimeTypes.put("man", "application/x-troff-man");
    mimeTypes.put("me", "application/x-troff-me");
    mimeTypes.put("mid", "audio/midi");
    mimeTypes.put("midi", "audio/midi");
    mimeTypes.put("mif", "application/x-mif");
    mimeTypes.put("mov", "video/quicktime");
    mimeTypes.put("movie", "video/x-sgi-movie");
    mimeTypes.put("mp1", "audio/x-mpeg");
    mimeTypes.put("mp2", "audio/x-mpeg");
    mimeTypes.put("mp3", "audio/x-mpeg");
    mimeTypes.put("mpe", "video/mpeg");
    mimeTypes.put("mpeg", "video/mpeg");
    mimeTypes.put("mpg", "video/mpeg");
    mimeTypes.put("mpga", "audio/mpeg");    
    mimeTypes.put("ms", "application/x-troff-ms");
    mimeTypes.put("nc", "application/x-netcdf");
    mimeTypes.put("oda", "application/oda");
    mimeTypes.put("pbm", "image/x-portable-bitmap");
    mimeTypes.put("pdb", "chemical/x-pdb");
    mimeTypes.put("pdf", "application/pdf");
    mimeTypes.put("pgm", "image/x-portable-graymap");
    mimeTypes.put("png", "image/png");
    mimeTypes.put("pnm", "image/x-portable-anymap");
    mimeTypes.put("ppm", "image/x-portable-pixmap");
    mimeTypes.put("ppt", "application/powerpoint");
    mimeTypes.put("ps", "application/postscript");
    mimeTypes.put("qt", "video/quicktime");
    mimeTypes.put("ra", "audio/x-realaudio");
    mimeTypes.put("ram", "audio/x-pn-realaudio");
    mimeTypes.put("ras", "image/x-cmu-raster");
    mimeTypes.put("rgb", "image/x-rgb");
    mimeTypes.put("roff", "application/x-troff");
    mimeTypes.put("rpm", "audio/x-pn-realaudio-plugin");
    mimeTypes.put("rtf", "application/rtf");
    mimeTypes.put("rtx", "text/richtext");
    mimeTypes.put("scm", "application/x-lotusscreencam");
    mimeTypes.put("sgm", "text/x-sgml");
    mimeTypes.put("sgml", "text/x-sgml");
    mimeTypes.put("sh", "application/x-sh");
    mimeTypes.put("shar", "application/x-shar");
    mimeTypes.put("sit", "application/x-stuffit");
    mimeTypes.put("skd", "application/x-koan");
    mimeTypes.put("skm", "application/x-koan");
    mimeTypes.put("skp", "application/x-koan");
    mimeTypes.put("skt", "application/x-koan");
    mimeTypes.put("snd", "audio/basic");
    mimeTypes.put("src", "application/x-wais-source");
    mimeTypes.put("sv4cpio", "application/x-sv4cpio");
    mimeTypes.put("sv4crc", "application/x-sv4crc");
    mimeTypes.put("t", "application/x-troff");
    mimeTypes.put("talk", "text/x-speech");
    mimeTypes.put("tar", "application/x-tar");
    mimeTypes.put("tcl", "application/x-tcl");
    mimeTypes.put("tex", "application/x-tex");
    mimeTypes.put("texi", "application/x-texinfo");
    mimeTypes.put("texinfo", "application/x-texinfo");
    mimeTypes.put("tif", "image/tiff");
    mimeTypes.put("tiff", "image/tiff");
    mimeTypes.put("tr", "application/x-troff");
    mimeTypes.put("tsv", "text/tab-separated-values");
    mimeTypes.put("txt", "text/plain");
    mimeTypes.put("ustar", "application/x-ustar");
    mimeTypes.put("vcd", "application/x-cdlink");
    mimeTypes.put("viv", "video/vivo");
    mimeTypes.put("vivo", "video/vivo");
    mimeTypes.put("vrml", "x-world/x-vrml");
    mimeTypes.put("wav", "audio/x-wav");
    mimeTypes.put("wrl", "x-world/x-vrml");
    mimeTypes.put("xbm", "image/x-xbitmap");
    mimeTypes.put("xls", "application/x-msexcel");
    mimeTypes.put("xpm", "image/x-xpixmap");
    mimeTypes.put("xwd", "image/x-xwindowdump");
    mimeTypes.put("xyz", "chemical/x-pdb");
    mimeTypes.put("zip", "application/zip");

    // Because this is assigned inside the static block, defaultType is already set before any call
    // to getMimeType can run.
    defaultType = "application/octet-stream";
  }
  
  /**
   * For "report.PDF" the last dot is at 6 and the length is 10, so the extension "PDF" is lowered
   * to "pdf" and application/pdf is returned.
   */
  public static String getMimeType(String filename)
  {
    if (filename == null)
      return defaultType;
    else
    {
      // Only the last dot counts: "archive.tar.gz" yields "gz", giving application/x-gzip rather
      // than a tar type.
      int index = filename.lastIndexOf('.');
      // Extensions shorter than two characters are rejected: for "main.c" the dot is at 4, and 4+2
      // = 6 is not less than the length 6, so the default is returned; a dot at the very end is
      // rejected the same way.
      if ((index == -1) || (index+2) >= filename.length())
	return defaultType;
      else
      {
	// Lower-casing makes the lookup case-insensitive against the lower-case keys.
	String extension = filename.substring(index+1).toLowerCase();
	String mime = (String)mimeTypes.get(extension);
	// An unknown extension such as "xyz1" is not an error; it falls back to the default type.
	if (mime != null)
	  return mime;
	else
	  return defaultType;
      }
    }
  }
}
