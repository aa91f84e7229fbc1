/*
 * Checks CollectionHelpers.calculatePermutationSequence by replaying its steps on a copy of the
 * old list and comparing the result with the target list; one case also pins the exact steps.
 */
package ch.zalvorio.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class CollectionHelpersTest {
    /** Applies the steps the way their comment describes, so the result must be new_list. */
    private static List<String> apply(List<String> current, List<String> target, Collection<Pair<Integer, Integer>> steps) {
        List<String> list = new ArrayList<>(current);
        for (Pair<Integer, Integer> s : steps) {
            // A negative second index removes at first; a negative first index inserts
            // target[second] at second; otherwise the item at first is moved to second. Each index
            // refers to the list as the earlier steps left it.
            if (s.getSecond() < 0) list.remove((int) s.getFirst());
            else if (s.getFirst() < 0) list.add(s.getSecond(), target.get(s.getSecond()));
            else list.add(s.getSecond(), list.remove((int) s.getFirst()));
        }
        return list;
    }

    @Test
    public void permutationSequenceOfItsOwnExample() {
        ArrayList<String> from = new ArrayList<>(Arrays.asList("A", "B", "C"));
        ArrayList<String> to = new ArrayList<>(Arrays.asList("C", "A"));
        Collection<Pair<Integer, Integer>> steps = CollectionHelpers.calculatePermutationSequence(from, to, Comparator.<String>naturalOrder());
        // (1, -1) removes B from A, B, C, which leaves A, C. (0, 1) then moves A from 0 to 1,
        // which gives C, A.
        assertEquals(Arrays.asList(new Pair<>(1, -1), new Pair<>(0, 1)), new ArrayList<>(steps));
        assertEquals(to, apply(from, to, steps));
    }

    @Test
    public void permutationSequenceWithInsertionsAndMoves() {
        ArrayList<String> from = new ArrayList<>(Arrays.asList("A", "B", "C", "D"));
        ArrayList<String> to = new ArrayList<>(Arrays.asList("D", "X", "B", "A"));
        // X is not in the old list, so it is inserted from the target list. C is not in the target
        // list, so it is removed, while A, B and D are moved.
        assertEquals(to, apply(from, to, CollectionHelpers.calculatePermutationSequence(from, to, Comparator.<String>naturalOrder())));
    }
}
