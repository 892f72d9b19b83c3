/*
 * Checks that JoinOrdering puts a join after the one it depends on and fails on a cycle, and that
 * JoinCursor moves dependent joins together.
 */
package io.lornelix.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.tree.Join;
import io.lornelix.tree.RefTree;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JoinOrderingTest {

    /**
     * The left side carries the index of the join depended on; the tests pass -1 for none.
     */
    private static Join join(int dependsOn) {
        RefTree left = new RefTree(null, (Field) null);
        left.setJoinIdentifier(dependsOn);
        Join j = new Join();
        j.setLeft(left);
        return j;
    }

    private static Table.JoinRow rows(int... pairs) {
        Table.JoinRow r = new Table.JoinRow();
        for (int p : pairs) {
            r.add(p);
        }
        return r;
    }

    @Test
    void dependentJoinsComeAfterTheirJoinAndMoveTogether() {
        Join[] joins = {join(2), join(-1), join(-1)};
        List<Integer> order = new JoinOrdering(joins).order().get().stream()
            .map(JoinOrdering.TableJoin::getIndex).collect(Collectors.toList());
        assertEquals(List.of(1, 2, 0), order);
        // join(1) and join(0) depend on each other, so order() is empty.
        assertFalse(new JoinOrdering(new Join[] {join(1), join(0)}).order().isPresent());

        JoinCursor cursor = new JoinCursor();
        cursor.setDependencies(joins);
        cursor.setRows(new Table.JoinRow[] {rows(0, 1, 0, 2), rows(1, 5, 1, 6, 1, 7), rows(2, 3, 2, 4)});
        List<String> combinations = new ArrayList<>();
        while (cursor.hasNext()) {
            assertEquals(cursor.getY(0), cursor.getY(2));
            combinations.add(cursor.getY(0) + "/" + cursor.getY(1));
            cursor.next();
        }
        // Joins 0 and 2 move together, so six combinations rather than 2 × 3 × 2 = 12.
        assertEquals(6, combinations.size());
        assertTrue(combinations.contains("2/4"));
    }
}
