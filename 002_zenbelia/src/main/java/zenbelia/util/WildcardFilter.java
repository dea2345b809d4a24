/*
 * Accepts regular files whose name matches a shell-style pattern with '*', '?' and backslash
 * escapes, optionally ignoring case. setPattern parses the pattern into int codes and works out
 * length bounds. accept first rejects names by length and last character, then runs the recursive
 * matches, which reads the name from the nvals and nlen fields instead of from parameters.
 */
package zenbelia.util;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFilter implements FilenameFilter {

	private boolean ignoreCase;
	//parsed pattern: -1 stands for '*', -2 for '?', anything else is a literal char
	private int pattern[];
	/**
	 * Index of the pattern's last code; matches treats reaching it as the end case.
	 */
	private int lastIndex;
	/**
	 * minLength counts '?' and literal codes. maxLength is the pattern length when the pattern has
	 * no '*', or -1 for no limit. For example, "a?c" gives 3 and 3.
	 */
	private int minLength;
	private int maxLength;

	//internal recursive procedure
	private boolean matches(int nchari, int sindex) {
		//base case: reached the end of pattern
		if(sindex == lastIndex) {
			if(pattern[sindex] == -1)
				return true;
			if(nchari == nlen - 1) { //exactly one name char left
				if(pattern[sindex] == -2 || nvals[nchari] == pattern[sindex])
					return true;
				return false;
			}
			return false;
		}
		
		//base case: end of name, pattern not empty
		if(nchari == nlen)
			return false;
		
		//here sindex < lastIndex
		if(pattern[sindex] == -1) {
			// Lets '*' take 0, 1, ... characters, stopping before the last name character, and
			// tries the rest of the pattern after each split.
			for(int i = 0; i < nlen - nchari; i++) {
				if(matches(nchari + i, sindex+1))
					return true;
			}
			return false; //every possible split failed
		}
		else if(pattern[sindex] == -2 || nvals[nchari] == pattern[sindex])
			return matches(nchari + 1, sindex + 1);
		else
			return false;
	}
	
	//the name being matched
	private int nvals[];
	private int nlen;

	public WildcardFilter(String pattern, boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
		// An empty pattern, or one ending in a lone backslash, falls back to "*". That parses to
		// the single code -1, which accepts every non-empty file name.
		if(pattern == null || !setPattern(pattern))
			setPattern("*");
	}
	
	//function that puts the value of the name in the bigger scope 
	//before calling matches
	private synchronized boolean matchName(int chars[]) {
		nvals = chars;
		nlen = chars.length;
		return matches(0, 0);
	}	

	public boolean accept(File dir, String name) {
		// Directories and other non-files are rejected before any matching.
		if(!(new File(dir, name)).isFile())
			return false;
		if(this.ignoreCase)
			name = name.toLowerCase();
		
		int nlen = name.length();
				
		if(nlen == 0)
			return false;
		if(nlen < minLength)
			return false;
		if(maxLength != -1 && nlen > maxLength)
			return false;			
		
		int chars[] = new int[nlen];
		for(int i = 0; i < nlen; i++)
			chars[i] = name.charAt(i);

		//porcion para optimizar terminacion: acaba con caracter valido
		if(pattern[lastIndex] >= 0) {
			if(chars[nlen-1] != pattern[lastIndex])
				return false;
		}

		// For example, "*.txt" against "a.txt": '*' first takes zero characters and fails on '.'
		// against 'a'. It then takes one, after which '.', 't' and 'x' match, and the last 't'
		// meets the end case with one character left.
		return matchName(chars);
	}

	/**
	 * @return true if the pattern was set, false if it is empty or ends in an escape
	 */

	public boolean setPattern(String pattern) {

		if(pattern == null || pattern.length() == 0)
			return false;

		if(ignoreCase)
			pattern = pattern.toLowerCase();
		int n = pattern.length();
		int chars[] = new int[n];

		//parsing
		int i=0, j = 0;
		boolean escapeMode = false;
		char schar;
		boolean plainPattern = true;
		int literalCount = 0;
		while(i < n) {

			schar = pattern.charAt(i);

			if(escapeMode) {
				// An escaped character is stored as its plain code, so an escaped '*' or '?'
				// matches only itself. Char codes are never negative, so they cannot clash with -1
				// or -2.
				chars[j++] = schar;
				escapeMode = false;
				minLength++;
			}
			else if(schar == '\\') {
				escapeMode = true;
			}
			else if(schar == '*') {
				// Runs of '*' collapse into one code, so "a**b" parses to a, -1, b.
				if(j == 0 || chars[j-1] != -1) {
					chars[j++] = -1;
					plainPattern = false;
				}
			}
			else if(schar == '?') {
				chars[j++] = -2;
				literalCount++;
			}
			else 
			{
				chars[j++] = schar;
				literalCount++;
			}		
			i++;
		}

		//verify expression
		if(escapeMode)
			return false;

		//pack the pattern
		if(j < i) {
			// The array is trimmed when backslashes or repeated '*' made the parsed pattern
			// shorter than the text.
			this.pattern = new int[j];
			for(int k = 0; k < j; k++)
				this.pattern[k] = chars[k];
		}
		else
			this.pattern = chars;

		minLength = literalCount;
		
		//verify length
		if(plainPattern)
			maxLength = this.pattern.length;
		else maxLength = -1;
		
		//set last index
		lastIndex = this.pattern.length-1;

		return true;
	}
}
