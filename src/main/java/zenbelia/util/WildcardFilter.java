/*
 * Filters file names against a wildcard pattern in which '*' matches any run of characters, '?'
 * matches exactly one and a backslash makes the next character literal. The constructor compiles
 * the pattern into an int array and falls back to "*" when the pattern is null or invalid. accept
 * rejects non-files and fails early on length and last-character checks. Only then does the
 * recursive matchFrom walk the name and the pattern together.
 */
package zenbelia.util;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFilter implements FilenameFilter
{
  private boolean ignoreCase;
  
  // compiled pattern: -1 stands for '*', -2 for '?', other values are characters
  private int[] pattern;
  private int lastPatternIndex;
  private int literalCount;
  /**
   * The longest name the pattern can match when it has no '*', or -1 when the length is unbounded.
   */
  private int maxLength;

  /**
   * Holds the name being matched in fields so the recursive matchFrom can read it without passing
   * it along.
   */
  private int[] nameChars;
  private int nameLength;


  public WildcardFilter(String pattern, boolean ignoreCase)
  {
    this.ignoreCase = ignoreCase;
    if ((pattern == null) || !compilePattern(pattern))
      compilePattern("*");
  }
  
  public boolean compilePattern(String pattern)
  {
    if ((pattern == null) || (pattern.length() == 0))
      return false;
    else
    {
      if (ignoreCase)
	pattern = pattern.toLowerCase();
      
      int maxLength = pattern.length();
      int[] tmpPattern = new int[maxLength];
      int index = 0;

      boolean isBounded = true;
      boolean hasEscape = false;

      int count = 0;

      for (int i=0; i<maxLength; i++)
      {
	char ch = pattern.charAt(i);

	if (hasEscape)
	{
	  tmpPattern[index++] = (int)ch;
	  hasEscape = false;
	  literalCount++;
	}
	else
	{
	  if (ch == '\\')
	    hasEscape = true;
	  else
	  {
	    if (ch == '*')
	    {    
	      isBounded = false;
	      // Consecutive stars collapse into one entry, so "**.txt" compiles the same as "*.txt".
	      if ((index == 0) || (tmpPattern[index-1] != -1))
		tmpPattern[index++] = -1;
	    }  
	    else if (ch == '?')
	    {
	      tmpPattern[index++] = -2;
	      count++;
	    }
	    else
	    {
	      tmpPattern[index++] = (int)ch;
	      count++;
	    }
	  }
	}
      }

      // a trailing backslash is illegal
      if (hasEscape)
	return false;

      // Trims the array to the entries written, which are fewer than the pattern's characters
      // whenever stars collapsed or backslashes were consumed.
      if (index < maxLength)
      {
      	this.pattern = new int[index];
	
	for (int i=0; i<index; i++)
	  this.pattern[i] = tmpPattern[i];
      }
      else
        this.pattern = tmpPattern;

      literalCount = count;

      if (isBounded)
	this.maxLength = this.pattern.length;
      else
	this.maxLength = -1;
      
      lastPatternIndex = this.pattern.length-1;
    }
    
    return true;
  }

  
  public boolean accept(File dir, String name)
  {
    if (!new File(dir, name).isFile())
      return false;

    if (ignoreCase)
      name = name.toLowerCase();
    
    nameLength = name.length();
    
    // Cheap rejections come before matching: "*.txt" has 4 non-star entries, so a 3-character name
    // can never match it.
    if (nameLength == 0)
      return false;
    else if (nameLength < literalCount)
      return false;
    else if ((maxLength != -1) && (nameLength > maxLength))
      return false;

    int[] chars = new int[nameLength];

    for (int i=0; i<nameLength; i++)
      chars[i] = name.charAt(i);

    // a literal at the end of the pattern must match the last character
    if ((pattern[lastPatternIndex] >= 0) && (chars[nameLength-1] != pattern[lastPatternIndex]))
      return false;

    return matchChars(chars);
  }

  
  private synchronized boolean matchChars(int[] chars)
  {
    nameChars = chars;

    return matchFrom(0, 0);
  }
  
  private boolean matchFrom(int i, int j)
  {
    // At the last pattern entry a star accepts whatever is left, while '?' or a literal must sit
    // on the last character of the name.
    if (j == lastPatternIndex)
    {
      if (pattern[j] == -1)
	return true;
      else if ((i == (nameLength-1)) && ((pattern[j] == -2) || (nameChars[i] == pattern[j])))
	return true;
      else
	return false;
    }
    else
    {
      if (i == nameLength)
	return false;
      
      if (pattern[j] == -1)
      {
	// A star tries every start for the rest of the pattern: for "*.txt" on "a.txt" it fails at 0
	// ('a' is not '.') and succeeds at 1.
	for (int k=0; k<(nameLength-i); k++)
	  if (matchFrom(i+k, j+1))
	    return true;

	return false;
      }
      else if (pattern[j] == -2)
	return matchFrom(i+1, j+1);
      else if (nameChars[i] != pattern[j])
	return false;
      else
	return matchFrom(i+1, j+1);
    }
  }
}
