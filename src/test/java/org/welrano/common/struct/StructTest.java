/*
 * Exercises three structures: TreeNode removal and cloning, WeakCacheMap dropping an entry once
 * the garbage collector reclaims its value, and the index lookup of a SkipList, whose private
 * struct field is read through reflection.
 */
package org.welrano.common.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.welrano.common.struct.skiplist.SkipList;
import org.welrano.common.struct.skiplist.SkipListStruct;

class StructTest {

    @Test
    void removeChildRemovesThatChildAndNotAnEqualSibling() {
        TreeNode<String> root = new TreeNode<>("root");
        TreeNode<String> first = new TreeNode<>("leaf");
        TreeNode<String> second = new TreeNode<>("leaf");
        root.addChild(first);
        root.addChild(second);
        // Both children hold equal values, so the asserts below pass only if second itself, not
        // first, was removed.
        assertTrue(root.removeChild(second));
        assertEquals(1, root.getChildren().size());
        assertSame(first, root.getChildren().get(0));
    }

    @Test
    void cloneOfAChildCanBeAddedElsewhere() {
        TreeNode<String> root = new TreeNode<>("root");
        TreeNode<String> child = new TreeNode<>("child");
        root.addChild(child);
        TreeNode<String> other = new TreeNode<>("other");
        TreeNode<String> clone = child.clone();
        other.addChild(clone);
        // The clone reports other as its root, not root.
        assertSame(other, clone.getRoot());
    }

    @Test
    void collectedValuesLeaveTheWeakCache() throws Exception {
        WeakCacheMap<String, Object> cache = new WeakCacheMap<>();
        cache.put("key", new Object());
        // System.gc only requests a collection, so the loop retries up to 100 times with 10 ms
        // pauses and stops as soon as the cache is empty.
        for (int i = 0; i < 100 && cache.size() > 0; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(0, cache.size());
        assertFalse(cache.containsKey("key"));
        assertNull(cache.get("key"));
    }

    @Test
    void skipListFindsTheLastItemAgainAfterTheEnd() throws Exception {
        SkipList<String> list = new SkipList<>();
        for (int i = 0; i < 20; i++) {
            list.add("item" + i);
        }
        Field field = SkipList.class.getDeclaredField("struct");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        SkipListStruct<String> struct = (SkipListStruct<String>) field.get(list);
        // Index 19 is looked up before and after index 20, one past the last of the 20 items,
        // which must give no item without spoiling the next lookup.
        struct.indexToLocation(19);
        assertNull(struct.indexToLocation(20).getSecond());
        assertEquals("item19", struct.indexToLocation(19).getSecond().getItem());
    }
}
