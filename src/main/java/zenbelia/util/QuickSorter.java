/*
 * Sorts a string array in place by quicksort, optionally ignoring case; a null array is left
 * alone.
 */
package zenbelia.util;

public class QuickSorter
{
  public QuickSorter()
  {
  }

  public static void sort(String[] data, boolean ignoreCase)
  {
    if (data != null)
      quickSort(data, 0, data.length-1, ignoreCase);
  }

  private static void quickSort(String[] data, int i, int j, boolean ignoreCase)
  {
    if (i < j)
    {
      // The first element is the pivot, and k ends the run of smaller items: ["b","a","c"] leaves
      // k=1 and yields ["a","b","c"].
      String pivot = data[i];
      int k = i;
      int l = i+1;

      while (l <= j)
      {
	if ((ignoreCase && (data[l].toLowerCase().compareTo(pivot.toLowerCase()) < 0)) ||
	    (!ignoreCase && (data[l].compareTo(pivot) < 0)))
	{
	  k++;

	  String temp = data[l];
	  data[l] = data[k];
	  data[k] = temp;
	}

	l++;
      }
      
      String temp = data[i];
      data[i] = data[k];
      data[k] = temp;

      quickSort(data, i, k-1, ignoreCase);
      quickSort(data, k+1, j, ignoreCase);
    }
  }
}
