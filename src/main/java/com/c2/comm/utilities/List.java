/*
 * Extends ArrayList with lookups and helpers that take the small callback interfaces declared at
 * the end, so callers can pass lambdas. Lookups scan from the front and stop at the first hit, and
 * most report no match as null rather than throwing. filter, map, subList, prefix and
 * removeDuplicates build a fresh List and leave this one unchanged, while removeAll edits it in
 * place.
 */
package com.c2.comm.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class List<T> extends ArrayList<T> {
    
    public boolean contains(BooleanTest<T> test) {
        return find(test) != null;
    }

    public T find(BooleanTest<T> test) {
        for (T t : this) {
            if (test.test(t))
                return t;
        }
        return null;
    }

    /**
     * Returns a boxed index so that null can mean no match; removeAll relies on that to know when
     * to stop.
     */
    public Integer firstIndex(BooleanTest<T> test) {
        for (int i = 0; i < size(); i++) {
            if (test.test(get(i)))
                return i;
        }
        return null;
    }

    public T first(BooleanTest<T> test) {
        return find(test);
    }

    public T last(BooleanTest<T> test) {
        for (int i = size() - 1; i >= 0; i--) {
            T t = get(i);
            if (test.test(t))
                return t;
        }
        return null;
    }

    public int count(BooleanTest<T> test) {
        int c = 0;
        for (T t : this) {
            if (test.test(t))
                c++;
        }
        return c;
    }

    public boolean allSatisfy(BooleanTest<T> test) {
        for (T t : this) {
            if (!test.test(t))
                return false;
        }
        return true;
    }

    public List<T> filter(BooleanTest<T> test) {
        List<T> list = new List<>();
        for (T t : this) {
            if (test.test(t))
                list.add(t);
        }
        return list;
    }

    /**
     * Picks an index in 0..size()-1 with a new Random on each call; an empty list returns null
     * instead of reaching nextInt(0), which would throw.
     */
    public T randomElement() {
        if (size() == 0)
            return null;
        Random r = new Random();
        return get(r.nextInt(size()));
    }

    /**
     * Rescans from the front after each removal, so every matching element is removed even though
     * later indexes shift down; the work grows with matches times size.
     */
    public void removeAll(BooleanTest<T> test) {
        Integer index = firstIndex(test);
        while (index != null) {
            // The cast selects remove(int index); passing the Integer would call remove(Object)
            // and look for an element equal to the index.
            remove((int) index);
            index = firstIndex(test);
        }
    }

    public void each(GenericFunction<T> f) {
        for (T t : this) {
            f.perform(t);
        }
    }

    public <S> List<S> map(MapFunction<S, T> f) {
        List<S> list = new List<>();
        for (T t : this) {
            list.add(f.map(t));
        }
        return list;
    }

    /**
     * Clamps the end to size(), so prefix(10) on a 3-element list returns all 3 elements, and
     * through the subList override the result is a copy.
     */
    public List<T> prefix(int i) {
        return subList(0, Math.min(i, size()));
    }

    /**
     * Checks size, then membership only, so [a, a, b] and [a, b, b] count as equal because each
     * element of this list appears somewhere in the other.
     */
    public boolean elementsEqual(List<T> list) {
        if (list.size() != size())
            return false;
        for (T t : this) {
            if (!list.contains(t))
                return false;
        }
        return true;
    }

    /**
     * Copies the range into a new List instead of returning ArrayList's view, so the caller gets
     * this class's methods and edits to the result do not reach this list.
     */
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        List<T> list = new List<>();
        list.addAll(super.subList(fromIndex, toIndex));
        return list;
    }

    public T first() {
        if (size() > 0)
            return get(0);
        return null;
    }

    public T last() {
        if (size() > 0)
            return get(size() - 1);
        return null;
    }

    /**
     * Keeps the first occurrence of each element in its original order, comparing with equals
     * through contains on the growing result.
     */
    public List<T> removeDuplicates() {
        List<T> list = new List<>();
        for (T t : this) {
            if (!list.contains(t))
                list.add(t);
        }
        return list;
    }

    public void addAll(T[] ts) {
        for (T t : ts) {
            add(t);
        }
    }

    public boolean hasCommonItem(List<T> ts) {
        for (T t : this) {
            if (ts.contains(t))
                return true;
        }
        return false;
    }

    public T[] array() {
        return (T[]) toArray();
    }

    public boolean deepContains(Object o) {
        for (T t : this) {
            if (t instanceof List) {
                List<Object> l = (List) t;
                if (l.contains(o))
                    return true;
            }
        }
        return false;
    }

    /**
     * Skips elements that are not Comparable and replaces the best only on a strictly greater one,
     * so the earlier of equal maxima wins; with no Comparable element the result is null. min
     * mirrors this with strictly smaller.
     */
    public T max() {
        T best = null;
        for (T t : this) {
            if (t instanceof Comparable) {
                if (best == null || ((Comparable) t).compareTo(best) > 0) {
                    best = t;
                }
            }
        }
        return best;
    }

    public T min() {
        T best = null;
        for (T t : this) {
            if (t instanceof Comparable) {
                if (best == null || ((Comparable) t).compareTo(best) < 0) {
                    best = t;
                }
            }
        }
        return best;
    }

    /**
     * Counts in one pass and changes the winner only when a count rises strictly above the best so
     * far, so among tied counts the element that reached it first wins: for [a, b, b, a], b
     * reaches 2 before a and is returned. An empty list returns null.
     */
    public T mostFrequentElement() {
        // Count frequency of each element
        HashMap<T, Integer> wordToFrequency = new HashMap<>();
        int maxEntryValue = 0;
        T maxEntryKey = null;

        // * Pass through the list
        for (int i = 0; i < size(); i++) {
            // * variable for storing current frequency of the element
            int currFreq;

            // * If element exists, increment its frequency
            if (wordToFrequency.containsKey(get(i))) {
                currFreq = wordToFrequency.get(get(i)) + 1;
                wordToFrequency.put(get(i), currFreq);
            } else {
                // * else create one entry in hashmap
                currFreq = 1;
                wordToFrequency.put(get(i), currFreq);
            }

            // * if current frequency is greater than maxEntry then update it so that
            // * we can track which element is most frequent till now.
            if (maxEntryValue < currFreq) {
                maxEntryKey = get(i);
                maxEntryValue = currFreq;
            }
        }

        return maxEntryKey;
    }

    public interface GenericFunction<T> {
        void perform(T t);
    }

    public interface MapFunction<S, T> {
        S map(T t);
    }

    public interface BooleanTest<T> {
        boolean test(T t);
    }

    public interface TestFunction<T> extends BooleanTest<T> {}

    /**
     * Lets a lambda be written against where; the default test forwards to it, so these go
     * wherever a BooleanTest is accepted, and ListEnum does the same for perform and onEach.
     */
    public interface QueryFunction<T> extends BooleanTest<T> {
        boolean where(T t);
        default boolean test(T t) { return where(t); }
    }

    public interface ListEnum<T> extends GenericFunction<T> {
        void onEach(T t);
        default void perform(T t) { onEach(t); }
    }
}
