/*
 * Static helpers for collections: mapping into a caller-supplied collection, iterating with a
 * callback, computing an ordered list of index changes that turns one random-access list into
 * another, adapting an iterator's element type, and a Map.Entry backed by a Pair.
 * calculatePermutationSequence runs in fixed passes: build an item-to-index map, sort, rebase the
 * indices for deletions, insertions and moves, then drop no-ops.
 */
package ch.zalvorio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.TreeMap;

public class CollectionHelpers {

  /**
   * Results of null from the mapper are skipped, so the output can hold fewer elements than the
   * input; the same collection passed in is returned.
   */
  public static <T,R,C extends Collection<R>>
  C transform(Iterable<T> input, Function<T,R> mapper, C output_collection) {
    for (T item : input) {
      R result = mapper.apply(item);
      if (result != null)
        output_collection.add(result);
    }
    return output_collection;
  }

  public static <T> void foreEach(Iterable<T> input, Consumer<T> action) {
    for (T item : input) {
      action.accept(item);
    }
  }

  /**
   * Returns pairs meant to be applied in order: deletions as (old index, -1), then moves as (from,
   * to), then insertions as (-1 - new index, new index). For example, current [A,B,C] and new
   * [B,C,D] give [(0,-1), (-3,2)]: delete at 0, insert at 2.
   */
  public static <T,
      L1 extends List<T> & RandomAccess,
      L2 extends List<T> & RandomAccess>
  Collection<Pair<Integer,Integer>>
  calculatePermutationSequence(L1 current_list,
                               L2 new_list,
                               Comparator<T> identical_item) {
    // Items equal under the comparator share one key, so a duplicate keeps only its last index.
    Map<T,Pair<Integer,Integer>> association = new TreeMap<>(identical_item);
    int i;
    for (i = 0; i < current_list.size(); i++) {
      association.put(current_list.get(i), new Pair<>(i, -1));
    }
    for (i = 0; i < new_list.size(); i++) {
      T item = new_list.get(i);
      Pair<Integer,Integer> existing = association.get(item);
      if (existing == null) {
        // An item found only in the new list gets a negative first index, which the sort and the
        // later passes read as an insertion.
        association.put(item, new Pair<>(-1 - i, i));
      } else {
        association.put(item, new Pair<>(existing.getFirst(), i));
      }
    }

    List<Pair<Integer,Integer>> changes = new ArrayList<>(association.values());
    // Orders deletions by old index, then moves by old index, then insertions by new index; each
    // later pass depends on this order.
    Collections.sort(changes, new Comparator<Pair<Integer, Integer>>() {
      @Override
      public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
        int result = -1;
        if (lhs.getSecond() < 0) {
          if (rhs.getSecond() < 0) {
            result = lhs.getFirst().compareTo(rhs.getFirst());
          }
        } else {
          if (rhs.getSecond() < 0) {
            result = 1;
          } else {
            if (lhs.getFirst() < 0) {
              if (rhs.getFirst() < 0) {
                result = lhs.getSecond().compareTo(rhs.getSecond());
              } else {
                result = 1;
              }
            } else {
              if (rhs.getFirst() >= 0) {
                result = lhs.getFirst().compareTo(rhs.getFirst());
                if (result == 0) {
                  result = lhs.getSecond().compareTo(rhs.getSecond());
                }
              }
            }
          }
        }

        return result;
      }
    });

    // Each deletion lowers the old index of every later entry above it, so later indices refer to
    // the list after earlier deletions. Insertions keep their negative first index, since it is
    // never above the pivot.
    for (i = 0; i < changes.size(); i++) {
      Pair<Integer,Integer> change = changes.get(i);
      if (change.getSecond() < 0) {
        // deletion
        int pivot = change.getFirst();
        for (int j = i + 1; j < changes.size(); j++) {
          Pair<Integer,Integer> other = changes.get(j);
          if (pivot < other.getFirst()) {
            changes.set(j, new Pair<>(other.getFirst() - 1, other.getSecond()));
          }
        }
      }
    }

    // Walking backwards, each insertion lowers the target index of earlier entries above it, so
    // moves aim at positions that exist before the insertions happen.
    for (i = changes.size() - 1; i >= 0; i--) {
      Pair<Integer,Integer> change = changes.get(i);
      if (change.getFirst() < 0) {
        // insertion
        int pivot = change.getSecond();
        for (int j = i-1; j >= 0; j--) {
          Pair<Integer,Integer> other = changes.get(j);
          if (pivot < other.getSecond()) {
            changes.set(j, new Pair<>(other.getFirst(), other.getSecond()-1));
          }
        }
      }
    }

    // A move is treated as a removal at pivot1 followed by an insertion at pivot2: later entries
    // get their source index shifted and earlier entries their target index.
    for (i = 0; i < changes.size(); i++) {
      Pair<Integer,Integer> change = changes.get(i);
      if (change.getFirst() >= 0 && change.getSecond() >= 0) {
        //move
        int pivot1 = change.getFirst();
        int pivot2 = change.getSecond();
        int j;
        for (j = i + 1; j < changes.size(); j++) {
          Pair<Integer,Integer> other = changes.get(j);
          int idx = other.getFirst();
          if (idx > pivot1) idx--;
          if (idx >= pivot2) idx++;
          changes.set(j, new Pair<>(idx, other.getSecond()));
        }
        for (j = i - 1; j >= 0; j--) {
          Pair<Integer,Integer> other = changes.get(j);
          int idx = other.getSecond();
          if (idx > pivot1) idx--;
          if (idx >= pivot2) idx++;
          changes.set(j, new Pair<>(other.getFirst(), idx));
        }
      }
    }

    // Pairs whose source and target are equal after rebasing are no-ops and are removed.
    for (i = changes.size() - 1; i >= 0; i--) {
      Pair<Integer,Integer> change = changes.get(i);
      if (change.getFirst().equals(change.getSecond())) {
        changes.remove(i);
      }
    }

    return changes;
  }


  /**
   * Subclasses supply convert; hasNext and remove go straight to the wrapped iterator.
   */
  public static abstract class IteratorConverter<T,E> implements Iterator<E> {
    Iterator<T> wrap;

    public IteratorConverter(Iterator<T> wrap) {
      this.wrap = wrap;
    }

    @Override
    public boolean hasNext() {
      return wrap.hasNext();
    }

    @Override
    public E next() {
      return convert(wrap.next());
    }

    public abstract E convert(T item);

    @Override
    public void remove() {
      wrap.remove();
    }
  }

  public final static class Entry<K,V> implements Map.Entry<K,V> {
    private Pair<K,V> pair;

    public Entry(K key, V value) {
      pair = new Pair<>(key, value);
    }

    @Override
    public boolean equals(Object o) {
      boolean result;
      if (this == o) result = true;
      else if (o == null || getClass() != o.getClass()) result = false;
      else {
        Entry other = (Entry)o;
        result = pair.equals(other.pair);
      }
      return result;
    }

    @Override
    public int hashCode() {
      return pair.hashCode();
    }

    @Override
    public K getKey() {
      return pair.getFirst();
    }

    @Override
    public V getValue() {
      return pair.getSecond();
    }

    /**
     * Swaps in a new Pair instead of changing the old one, and returns the previous value.
     */
    @Override
    public V setValue(V value) {
      Pair<K,V> old = pair;
      this.pair = new Pair<>(old.getFirst(), value);
      return old.getSecond();
    }

    @Override
    public String toString() {
      return pair.toString();
    }
  }
}
