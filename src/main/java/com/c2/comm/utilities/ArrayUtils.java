/*
 * Generic array helpers: a reversed copy of an object array, a slice between two indices, and the
 * overlap of two inclusive integer ranges held as Pairs.
 */
package com.c2.comm.utilities;

import java.util.Arrays;

import org.javatuples.Pair;

public class ArrayUtils
{

	public static <T> T[] reverse(T[] array)
	{
		// Reverses a copy, so the caller's array is untouched; swapping only up to half the length
		// leaves the middle of an odd-length array in place, e.g. [a,b,c] swaps a and c once.
		Object[] a2 = Arrays.copyOfRange(array,0 , array.length);
		for (int i = 0; i < a2.length / 2; i++) {
			Object t = a2[i];
			a2[i] = a2[a2.length - i - 1];
			a2[a2.length - i - 1] = t;
		}

		return (T[]) a2;
	}

	public static <T> T[] subarray(T[] array, int startIndexInclusive, int endIndexExclusive)
	{
		List<T> list = new List<>();
		list.addAll(Arrays.asList(array).subList(startIndexInclusive, endIndexExclusive));
		return (T[]) list.array();
	}

	public static Pair<Integer,Integer> intersect ( Pair<Integer,Integer> range1, Pair<Integer,Integer> range2)
	{
		// Ranges are inclusive: (1,5) and (3,8) give start 3 and end 5, so (3,5); (1,2) and (4,6)
		// give start 4, past range1's end 2, so null; touching ranges (1,3) and (3,5) give (3,3).
		Integer start = Math.max (range1.getValue0(), range2.getValue0());
		Integer end = Math.min (range1.getValue1(), range2.getValue1());
		boolean intersects1 = start <= range1.getValue1() && start <= range2.getValue1();
		boolean intersects2 = !(end < range1.getValue0() || end < range2.getValue0());

		return intersects1 && intersects2 ? new Pair<>(start, end) : null;
	}
}
