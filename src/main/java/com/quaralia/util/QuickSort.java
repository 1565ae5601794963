/*
 * Sorts int, String and File arrays in place into ascending order with a recursive quicksort. Each
 * public sort calls its matching qSort over the whole array. qSort partitions around the middle
 * element's value with swap, then recurses on both sides. The caller gets back the same array it
 * passed in.
 */
package com.quaralia.util;

import java.io.File;

public class QuickSort {
	
	private static int[] qSort(int a[], int lo0, int hi0) {
    int lo = lo0;
    int hi = hi0;
    if (hi0 > lo0) {
      // The pivot value is copied out before any swaps, so moving its slot does not change it. For
      // lo0=0 and hi0=10, it is taken from index 5.
      int mid = a[(lo0 + hi0) / 2];
      while (lo <= hi) {
        while ((lo < hi0) && (a[lo] < mid)) {
          ++lo;
        }
        while ((hi > lo0) && (a[hi] > mid)) {
          --hi;
        }
        // Elements equal to the pivot stop both scans and are swapped, so each pass moves lo and
        // hi. Afterwards hi < lo, and lo0..hi and lo..hi0 are sorted separately.
        if (lo <= hi) {
          swap(a, lo, hi);
          ++lo;
          --hi;
        }
      }
      if (lo0 < hi) {
        a = qSort(a, lo0, hi);
      }
      if (lo < hi0) {
        a = qSort(a, lo, hi0);
      }
    }
    return a;
  }

  private static void swap(int a[], int i, int j) {
    int T;
    T = a[i];
    a[i] = a[j];
    a[j] = T;
  }
	
  public static int[] sort(int[] a) {
  	// For an empty array, hi0 is -1, so qSort returns it unchanged.
  	return qSort(a, 0, a.length-1);
  }

	private static String[] qSort(String a[], int lo0, int hi0) {
    int lo = lo0;
    int hi = hi0;
    if (hi0 > lo0) {
    	String mid = a[(lo0 + hi0) / 2];
      while (lo <= hi) {
        // The compareTo call orders strings lexicographically and throws NullPointerException on a
        // null element.
        while ((lo < hi0) && (a[lo].compareTo(mid) < 0)) {
          ++lo;
        }
        while ((hi > lo0) && (a[hi].compareTo(mid) > 0)) {
          --hi;
        }
        if (lo <= hi) {
          swap(a, lo, hi);
          ++lo;
          --hi;
        }
      }
      if (lo0 < hi) {
        a = qSort(a, lo0, hi);
      }
      if (lo < hi0) {
        a = qSort(a, lo, hi0);
      }
    }
    return a;
  }

  private static void swap(String a[], int i, int j) {
    String T;
    T = a[i];
    a[i] = a[j];
    a[j] = T;
  }
	
  public static String[] sort(String[] a) {
  	return qSort(a, 0, a.length-1);
  }
  
	private static File[] qSort(File a[], int lo0, int hi0) {
    int lo = lo0;
    int hi = hi0;
    if (hi0 > lo0) {
    	File mid = a[(lo0 + hi0) / 2];
      while (lo <= hi) {
        while ((lo < hi0) && (a[lo].compareTo(mid) < 0)) {
          ++lo;
        }
        while ((hi > lo0) && (a[hi].compareTo(mid) > 0)) {
          --hi;
        }
        if (lo <= hi) {
          swap(a, lo, hi);
          ++lo;
          --hi;
        }
      }
      if (lo0 < hi) {
        a = qSort(a, lo0, hi);
      }
      if (lo < hi0) {
        a = qSort(a, lo, hi0);
      }
    }
    return a;
  }

  private static void swap(File a[], int i, int j) {
  	File T;
    T = a[i];
    a[i] = a[j];
    a[j] = T;
  }
	
  public static File[] sort(File[] a) {
  	return qSort(a, 0, a.length-1);
  }
  
  public static void main(String[] args) {
  	int[] a = {80,78,100,54,324,2345,12,465,45,10,903};
  	int[] b = sort(a);
  	for (int i=0; i<b.length; i++) {
  		System.out.println(b[i]);
  	}
	}
  
}
