/*
 * Keeps an indexed, weighted skip list as a stack of levels. Each node owns a run of nodes, or
 * items, on the level below and caches how many items (width) and how much coverage lie under it,
 * so an item is found by index or by cumulative coverage position without walking every item.
 * itemAdded and itemRemoved never link or unlink item nodes themselves. They only update counts
 * along a path that indexToLocation or positionToLocation returned, then split a node that reaches
 * maxSkipFactor children or merge one left too small. Level heads live in the manager's head list
 * and per-level node counts in skipSizes; both lists always grow and shrink together. The last
 * located item and the end path are cached and cleared on structural change, and an optional
 * aggregator lazily folds child values into each node.
 */
package org.welrano.common.struct.skiplist;

import ch.tachyon.tunnel.common.utils.Pair;
import ch.tachyon.tunnel.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SkipListStruct<E> {

    /**
     * Lower bound used by isTooSmall when deciding merges; the constructor guarantees it is at
     * least 3.
     */
    private final int minSkipFactor;
    /**
     * A node splits when its child count reaches this; being twice the minimum, 6 children with
     * minSkipFactor 3 split into two halves of 3.
     */
    private final int maxSkipFactor;
    /**
     * Supplies nodes and owns the per-level head list, index 0 being the lowest skip level, which
     * every descent starts from.
     */
    private final SkipNodeManager<E> manager;

    /**
     * Node count of each level, indexed like the head list; its size is the number of levels.
     */
    private final List<Integer> skipSizes = new ArrayList<Integer>();
    /**
     * Number of items, which is also the width sum along every level.
     */
    private int size;

    /**
     * Sum of all item coverages, kept in step by itemAdded, itemRemoved and itemUpdated.
     */
    private long totalCoverage;

    private IAggregator<E> aggregator = null;

    /**
     * Index of the item held in lastItemLocation; MIN_VALUE means no cache, since neither it nor
     * its neighbours equal a valid index.
     */
    private int lastItemIndex = Integer.MIN_VALUE;
    private Pair<ISkipNode<E>[], ISkipNode<E>> lastItemLocation = null;
    /**
     * Path to index == size, cached apart because no item sits there; each entry is the last node
     * of its level.
     */
    private ISkipNode<E>[] lastEndPath = null;

    public SkipListStruct(int minSkipFactor) {
        this(minSkipFactor, new DefaultSkipNodeManager<E>());
    }

    public SkipListStruct(int minSkipFactor, SkipNodeManager<E> manager) {
        if (minSkipFactor < 3)
            throw new IllegalArgumentException();
        this.minSkipFactor = minSkipFactor;
        this.maxSkipFactor = minSkipFactor * 2;
        this.manager = manager;
        // init must run after manager is set, because it places the first head through it.
        init();
    }

    private void init() {
        // The structure starts with one empty level-0 node and no item; mergeWithNext recreates
        // such a root whenever level 0 empties.
        ISkipNode<E> root = newNode(0);
        root.setSrcPos(0);
        manager.headList().add(root);
        skipSizes.add(1);
    }

    /**
     * index drops the single-item cache and end drops the end path, so each change clears only
     * what it can invalidate.
     */
    private void clearCache(boolean index, boolean end) {
        if (index) {
            this.lastItemIndex = Integer.MIN_VALUE;
            this.lastItemLocation = null;
        }
        if (end) {
            this.lastEndPath = null;
        }
    }

    public IAggregator<E> getAggregator() {
        return aggregator;
    }

    public void setAggregator(IAggregator<E> aggregator) {
        this.aggregator = aggregator;
    }

    SkipNodeManager<E> getManager() {
        return manager;
    }

    ISkipNode<E> newNode(int level) {
        return manager.newNode(level);
    }

    ISkipNode<E> newNode(int level, E item) {
        ISkipNode<E> node = newNode(level);
        node.setItem(item);
        // An item node counts as one item and one element, so widths on the level above count
        // items directly.
        node.setWidth(1);
        node.setNbElements(1);
        return node;
    }

    public int getNblevels() {
        return skipSizes.size();
    }

    /*
     * sum of srcSizes of level 0
     */
    long getTotalCoverage() {
        return totalCoverage;
    }

    /*
     * totalSrcSizes / nbNodes for a level
     */
    long getAvgCoverage(int level) {
        int levelSize = skipSizes.get(level);
        // Integer division rounded to nearest: coverage 10 over 4 nodes gives (10 + 2) / 4 = 3.
        return (totalCoverage + levelSize / 2) / levelSize;
    }

    @SuppressWarnings("unchecked")
    private ISkipNode<E>[] newSkipNodeArray(int size) {
        return new ISkipNode[size];
    }

    @SuppressWarnings("unchecked")
    private int fillPath(int index, ISkipNode<E>[] result) {
        int startPos = 0;
        List<ISkipNode<E>> skipHeads = manager.headList();
        ISkipNode<E> node = skipHeads.get(skipHeads.size() - 1);
        for (int level = skipHeads.size() - 1; level >= 0; level--) {
            int pos = startPos;
            /*
             * TODO optimize: with binary search
             */
            while (pos + node.getWidth() <= index
                    && (pos + node.getWidth() != index || node.getNext() != null)) {
                // Stopping at equality when there is no next node lets index == size land in the
                // last node; with widths 3 and 3, index 6 stops in the second node at offset 3,
                // while index 3 moves on to that node at offset 0.
                pos += node.getWidth();
                node = node.getNext();
            }
            result[level] = node;
            startPos = pos;
            // The next level's scan starts at the chosen node's first child, from the position
            // already reached.
            node = node.getDown();
        }

        for (int level = 0; level < result.length - 1; level++) {
            assert isChild(result[level + 1], result[level]);
        }
        assert startPos <= index && startPos + maxSkipFactor >= index;

        // indexToLocation0 steps this many times along the level-0 node's children to reach the
        // item.
        return index - startPos;
    }

    @SuppressWarnings("unchecked")
    private long fillPositionPath(long position, ISkipNode<E>[] result) {
        long startPos = 0;
        List<ISkipNode<E>> skipHeads = manager.headList();
        ISkipNode<E> node = skipHeads.get(skipHeads.size() - 1);
        for (int level = skipHeads.size() - 1; level >= 0; level--) {
            long pos = startPos;
            /*
             * TODO optimize: with binary search
             */
            while (pos + node.getCoverage() <= position
                    && (pos + node.getCoverage() != position || node.getNext() != null)) {
                pos += node.getCoverage();
                node = node.getNext();
            }
            result[level] = node;
            startPos = pos;
            node = node.getDown();
        }

        for (int level = 0; level < result.length - 1; level++) {
            assert isChild(result[level + 1], result[level]);
        }
        assert startPos <= position;

        return position - startPos;
    }

    public ISkipNode<E>[] indexToPath(int index) {
        // One slot per level, the top level last.
        ISkipNode<E>[] result = newSkipNodeArray(skipSizes.size());
        fillPath(index, result);
        return result;
    }

    public ISkipNode<E>[] positionToPath(long position) {
        ISkipNode<E>[] result = newSkipNodeArray(skipSizes.size());
        fillPositionPath(position, result);
        return result;
    }

    /**
     * Returns the path and item node at index, with a null item node at index == size. Before a
     * full descent it tries the heads for index 0, the cached index, a one-step move from the
     * cached neighbour, or the cached end path.
     */
    public Pair<ISkipNode<E>[], ISkipNode<E>> indexToLocation(int index) {
        if (index < 0 || index > size)
            throw new IllegalArgumentException();

        if (index == 0) {
            @SuppressWarnings("unchecked")
            ISkipNode<E>[] path = (ISkipNode<E>[]) newSkipNodeArray(skipSizes
                    .size());
            // At index 0 each level's head is on the path, since the first item lies under every
            // head.
            for (int i = 0; i < path.length; i++)
                path[i] = manager.headList().get(i);
            ISkipNode<E> node = manager.getFirst();
            Pair<ISkipNode<E>[], ISkipNode<E>> result = new Pair<>(
                    path, node);
            this.lastItemIndex = index;
            this.lastItemLocation = result;
            return result;
        }
        /*
         * the last location is cached, so neighbouring indexes are found by
         * stepping from it
         */
        if (index == this.lastItemIndex)
            return this.lastItemLocation;
        if (index == this.lastItemIndex + 1 && index < size) { // the end is no item to cache
            // The cached path array is changed in place, so a pair returned earlier for another
            // index sees the new path too.
            ISkipNode<E>[] path = this.lastItemLocation.getFirst();
            ISkipNode<E> node = this.lastItemLocation.getSecond();
            node = node.getNext();
            ISkipNode<E> parent = path[0];
            ISkipNode<E> child = node;
            ISkipNode<E> nextParent = parent.getNext();
            int level = 0;
            // The new item starts the next level-0 node exactly when that node's down is it; the
            // path then moves right, and the same test repeats one level up until a level where
            // the moved node is not a first child.
            while (child != null
                    && nextParent != null
                    && nextParent.getDown().equals(child)) {
                path[level] = nextParent;
                child = path[level];
                level++;
                if (level >= path.length)
                    break;
                parent = path[level];
                nextParent = parent.getNext();
            }
            this.lastItemLocation = new Pair<>(path, node);
            this.lastItemIndex = index;
            return this.lastItemLocation;
        }
        // If the cached item was its path node's first child, the previous item lies under the
        // previous node; path entries move left level by level while each moved node was the first
        // child of the one above.
        if (index == this.lastItemIndex - 1) {
            ISkipNode<E>[] path = this.lastItemLocation.getFirst();
            ISkipNode<E> node = this.lastItemLocation.getSecond();
            ISkipNode<E> parent = path[0];
            ISkipNode<E> child = node;
            int level = 0;
            while (child != null && level < path.length
                    && parent.getDown() == child) {
                child = parent;
                path[level] = parent.getPrev();
                level++;
                if (level >= path.length)
                    break;
                parent = path[level];
            }
            node = node.getPrev();

            this.lastItemLocation = new Pair<>(path, node);
            this.lastItemIndex = index;
            return this.lastItemLocation;
        }
        // Only the end can reuse lastEndPath; the returned pair has a null item because no item
        // exists at index size.
        if (index == size && this.lastEndPath != null) {
            assert this.lastEndPath.length == skipSizes.size();
            for (int i = 0; i < this.lastEndPath.length; i++) {
                assert this.lastEndPath[i].getNext() == null;
            }
            Pair<ISkipNode<E>[], ISkipNode<E>> result = new Pair<>(
                    this.lastEndPath, null);
            return result;
        }

        // The full descent's result refreshes the item cache or, at the end, the end path.
        Pair<ISkipNode<E>[], ISkipNode<E>> result = indexToLocation0(index);
        assert (index == size) == (result.getSecond() == null);
        if (result.getSecond() != null) {
            // not at end
            this.lastItemLocation = result;
            this.lastItemIndex = index;
        } else {
            // at end
            assert index == size;
            this.lastEndPath = result.getFirst();
        }
        return result;
    }

    /**
     * Path from fillPath, then a walk of offset steps along the level-0 node's children;
     * indexToLocation's assertion expects null here exactly at index size.
     */
    private Pair<ISkipNode<E>[], ISkipNode<E>> indexToLocation0(int index) {
        @SuppressWarnings("unchecked")
        ISkipNode<E>[] path = (ISkipNode<E>[]) newSkipNodeArray(skipSizes
                .size());
        int count = fillPath(index, path);
        ISkipNode<E> node = path[0].getDown();
        for (int i = 0; i < count; i++) {
            node = node.getNext();
        }
        Pair<ISkipNode<E>[], ISkipNode<E>> result = new Pair<>(path, node);
        return result;
    }

    /**
     * After the descent, skips children while the remaining offset is at least their coverage;
     * items of coverage 4 and 5 with offset 6 skip the first (6 >= 4, leaving 2) and stop at the
     * second.
     */
    public Pair<ISkipNode<E>[], ISkipNode<E>> positionToLocation(long position) {
        @SuppressWarnings("unchecked")
        ISkipNode<E>[] path = (ISkipNode<E>[]) newSkipNodeArray(skipSizes
                .size());
        long count = fillPositionPath(position, path);
        ISkipNode<E> node = path[0].getDown();
        while (count >= node.getCoverage()) {
            count -= node.getCoverage();
            node = node.getNext();
        }
        Pair<ISkipNode<E>[], ISkipNode<E>> result = new Pair<>(path, node);
        return result;
    }

    /**
     * Turns a coverage position into an index by summing the widths of nodes skipped during the
     * descent, then counting items skipped inside the level-0 node.
     */
    public int positionToIndex(long position) {
        int result = 0;
        long startPos = 0;
        List<ISkipNode<E>> skipHeads = manager.headList();
        ISkipNode<E> node = skipHeads.get(skipHeads.size() - 1);
        for (int level = skipHeads.size() - 1; level >= 0; level--) {
            long pos = startPos;
            /*
             * TODO optimize: with binary search
             */
            while (pos + node.getCoverage() <= position
                    && (pos + node.getCoverage() != position || node.getNext() != null)) {
                pos += node.getCoverage();
                result += node.getWidth();
                node = node.getNext();
            }
            startPos = pos;
            node = node.getDown();
        }
        // The last getDown moved node onto the item level, whose nodes have no down.
        assert node.getDown() == null;
        long remaining = position - startPos;
        while (remaining >= node.getCoverage()) {
            remaining -= node.getCoverage();
            node = node.getNext();
            result++;
        }
        return result;
    }

    /**
     * Looks for child among the first getNbElements nodes from parent's down; used by assertions
     * and by mergeWithNext to test whether a merged node kept its parent.
     */
    boolean isChild(ISkipNode<E> parent, ISkipNode<E> child) {
        ISkipNode<E> down = parent.getDown();
        for (int i = 0; i < parent.getNbElements(); i++) {
            if (down.equals(child))
                return true;
            down = down.getNext();
        }
        return false;
    }

    /**
     * Doubly links newNode right after node, repairing the old next's back link when present.
     */
    private void insertAfter(ISkipNode<E> node, ISkipNode<E> newNode) {
        ISkipNode<E> next = node.getNext();
        node.setNext(newNode);
        newNode.setPrev(node);
        newNode.setNext(next);
        if (next != null)
            next.setPrev(newNode);
    }

    /**
     * Unlinks from both neighbours before dispose; head lists, parent down links and counts are
     * left for callers to update.
     */
    void removeNode(ISkipNode<E> node) {
        if (node.getPrev() != null) {
            node.getPrev().setNext(node.getNext());
        }
        if (node.getNext() != null) {
            node.getNext().setPrev(node.getPrev());
        }
        node.setNext(null);
        node.setPrev(null);
        node.dispose();
    }

    /**
     * Only the total changes; coverage stored in nodes along the path is not touched here.
     */
    public void itemUpdated(long deltaCoverage) {
        this.totalCoverage += deltaCoverage;
    }

    /**
     * Adds one item and its coverage to every path node, counts the new child in path[0], then
     * splits upward while a node reaches maxSkipFactor children.
     */
    public void itemAdded(ISkipNode<E>[] path, long itemCoverage,
            boolean isAtEnd) {
        // An insert at the end moves no node off the end path, so that cache survives unless a
        // split follows.
        clearCache(true, !isAtEnd);
        List<ISkipNode<E>> skipHeads = manager.headList();
        for (ISkipNode<E> node : path) {
            node.setWidth(node.getWidth() + 1);
            node.setCoverage(node.getCoverage() + itemCoverage);
            clearAggregate(node);
        }
        this.size++;
        this.totalCoverage += itemCoverage;
        int level = 0;
        ISkipNode<E> node = path[level];
        node.setNbElements(node.getNbElements() + 1);
        while (node.getNbElements() >= maxSkipFactor) {
            // we will split the node
            clearCache(false, true);
            int nbTotalElements = node.getNbElements();
            assert nbTotalElements == maxSkipFactor;
            // With maxSkipFactor 6 the node keeps 3 children; recalcWidth returns the first child
            // not kept, which becomes nextNode's down.
            node.setNbElements(nbTotalElements / 2);
            ISkipNode<E> nextDown = recalcWidth(node);
            ISkipNode<E> nextNode = newNode(level);
            // nextNode starts where the kept half's coverage ends.
            nextNode.setSrcPos(node.getSrcPos() + node.getCoverage());
            nextNode.setDown(nextDown);
            nextNode.setNbElements(nbTotalElements - node.getNbElements());
            recalcWidth(nextNode);
            insertAfter(node, nextNode);

            skipSizes.set(level, skipSizes.get(level) + 1);
            // Splitting the only top-level node leaves two nodes, so a new level is added whose
            // single head spans all of them.
            if (level == path.length - 1 && skipSizes.get(level) > 1) {
                // add new level
                ISkipNode<E> newHead = newNode(level + 1);
                newHead.setSrcPos(0);
                newHead.setDown(skipHeads.get(level));
                newHead.setNbElements(skipSizes.get(level));
                recalcWidth(newHead); // recalcSrcSize and srcPos is set
                skipHeads.add(newHead);
                skipSizes.add(1);
            }

            // recalcWidth cleared both halves' aggregates, so they are rebuilt from their
            // children.
            ensureAggregate(node);
            ensureAggregate(nextNode);

            // The parent gains nextNode as a child and may split in turn; after a new level, level
            // reaches path.length and the loop ends, as the new head already counts every node.
            level++;
            if (level >= path.length)
                break;
            node = path[level];
            node.setNbElements(node.getNbElements() + 1);
        }
    }

    /**
     * Mirrors itemAdded once an item node is gone from under path[0]: subtracts counts along the
     * path, merges nodes left too small, then drops redundant top levels.
     */
    public void itemRemoved(ISkipNode<E>[] path, long itemCoverage) {
        clearCache(true, true);
        List<ISkipNode<E>> skipHeads = manager.headList();
        for (ISkipNode<E> node : path) {
            node.setWidth(node.getWidth() - 1);
            node.setCoverage(node.getCoverage() - itemCoverage);
            clearAggregate(node);
        }
        this.size--;
        this.totalCoverage -= itemCoverage;
        int level = 0;
        ISkipNode<E> node = path[level];
        node.setNbElements(node.getNbElements() - 1);
        boolean nodeRemoved = false;
        // Each merge removes a node, so its parent on the path loses one child and is tested next.
        while (isTooSmall(node)) {
            // we will merge the node with its next
            mergeWithNext(path, node, level);
            nodeRemoved = true;
            level++;
            if (level >= path.length)
                break;
            node = path[level];
            node.setNbElements(node.getNbElements() - 1);
        }
        // A top level is redundant when the level below has one node; top heads are removed until
        // that level has more.
        while (nodeRemoved && skipSizes.size() > 1) {
            int topLevel = skipSizes.size() - 1;
            int topLevelSize = skipSizes.get(topLevel);
            int subLevelSize = skipSizes.get(topLevel - 1);
            if (subLevelSize == 1) {
                // remove head
                assert topLevelSize == 1
                        || (this.size == 0 && topLevelSize == 0); // see
                // mergeWithNext
                skipSizes.remove(topLevel);
                skipHeads.remove(topLevel);
            } else {
                nodeRemoved = false;
            }
        }
    }

    private boolean isTooSmall(ISkipNode<E> node) {
        // node is a part of a head list
        ISkipNode<E> next = node.getNext();
        // A node merges when it and its next together hold fewer than minSkipFactor children, such
        // as 1 and 1 with minimum 3, or when it is empty; a level's last node merges only when
        // empty.
        if (next != null && node.getNbElements() + next.getNbElements() < minSkipFactor)
            return true;
        if (node.getNbElements() <= 0)
            return true;
        return false;
    }

    /**
     * Folds node into its next: next takes node's down link and adds node's counts, so next now
     * starts where node started; node is then unlinked and disposed.
     */
    private void mergeWithNext(ISkipNode<E>[] path, ISkipNode<E> node, int level) {
        List<ISkipNode<E>> skipHeads = manager.headList();
        ISkipNode<E> next = node.getNext();
        // An empty node has nothing to hand over, and its next may then be null.
        if (node.getNbElements() > 0 || node.getWidth() > 0
                || node.getCoverage() > 0) {
            next.setDown(node.getDown());
            next.setNbElements(node.getNbElements() + next.getNbElements());
            next.setWidth(node.getWidth() + next.getWidth());
            next.setCoverage(node.getCoverage() + next.getCoverage());
            clearAggregate(next);
        }

        if (level < path.length - 1) {
            ISkipNode<E> upper = path[level + 1];
            // If node was its parent's first child, the parent must now point down to next.
            if (upper.getDown().equals(node)) {
                upper.setDown(next);
            }
            ISkipNode<E> parent = upper;
            ISkipNode<E> node0 = node;
            ISkipNode<E> node1 = next;
            int level0 = level;
            int width = node0.getWidth();
            long coverage = node0.getCoverage();
            // move the merged width and coverage to the parents that now own the merged node
            while (true) {
                if (node1 == null)
                    break;
                // When next shares node's parent, parent totals stay right and propagation stops;
                // otherwise the moved width and coverage pass from parent to its next, and the
                // check repeats a level higher.
                if (isChild(parent, node1))
                    break;
                assert Utils.eq(parent.getNext().getDown(), node1);
                parent.setWidth(parent.getWidth() - width);
                parent.setCoverage(parent.getCoverage() - coverage);
                clearAggregate(parent);
                ISkipNode<E> nextParent = parent.getNext();
                nextParent.setWidth(nextParent.getWidth() + width);
                nextParent.setCoverage(nextParent.getCoverage() + coverage);
                clearAggregate(nextParent);
                level0++;
                if (level0 >= path.length - 1)
                    break;
                node0 = parent;
                node1 = nextParent;
                parent = path[level0 + 1];
                assert isChild(parent, node0);
            }
        }

        skipSizes.set(level, skipSizes.get(level) - 1);
        // Removing a level's head makes next the head; an emptied level 0 gets a fresh root so it
        // always keeps one.
        if (skipHeads.get(level).equals(node)) {
            skipHeads.set(level, next);
            if (level == 0 && next == null) {
                // reset, take a new root
                assert this.size == 0;
                assert skipSizes.get(level) == 0;
                ISkipNode<E> root = newNode(0);
                root.setSrcPos(0);
                skipHeads.set(0, root);
                skipSizes.set(0, 1);
            }

        }
        removeNode(node);
    }

    /**
     * Sums width and coverage over the node's getNbElements children and returns the node after
     * the last one, the following node's first child; a node without down gets width and coverage
     * equal to its child count.
     */
    private ISkipNode<E> recalcWidth(ISkipNode<E> node) {
        int nbDownElements = node.getNbElements();
        ISkipNode<E> down = node.getDown();
        if (down == null) {
            node.setWidth(nbDownElements);
            node.setCoverage(nbDownElements);
            clearAggregate(node);
            return null;
        } else {
            int width = 0;
            long coverage = 0;
            for (int i = 0; i < nbDownElements; i++) {
                width += down.getWidth();
                coverage += down.getCoverage();
                down = down.getNext();
            }
            node.setWidth(width);
            node.setCoverage(coverage);
            clearAggregate(node);
            return down;
        }
    }

    void clearAggregate(ISkipNode<E> node) {
        node.setAggregate(null);
    }

    /**
     * Builds a node's aggregate lazily from the item values of its children on the level just
     * above the items, or from child aggregates, computed recursively, higher up. A null aggregate
     * counts as not computed.
     */
    void ensureAggregate(ISkipNode<E> node) {
        if (this.aggregator == null)
            return;
        if (node.getAggregate() != null)
            return;
        Collection<E> items = new ArrayList<>();
        ISkipNode<E> childNode = node.getDown();
        boolean isLevel0 = false;
        for (int i = 0; i < node.getNbElements(); i++) {
            E item;
            // All children of a node share one level, so once a child has no down every later one
            // is an item too.
            if (isLevel0 || childNode.getDown() == null) {
                item = childNode.getItem();
                isLevel0 = true;
            } else {
                ensureAggregate(childNode);
                item = childNode.getAggregate();
            }
            items.add(item);
            childNode = childNode.getNext();
        }
        E newItem = this.aggregator.aggregate(items);
        node.setAggregate(newItem);
    }

    public int getSize() {
        return size;
    }

    /**
     * isCoherent runs only when assertions are enabled; otherwise this does nothing.
     */
    public void assertCoherency() {
        assert isCoherent();
    }

    /**
     * For each level checks that widths sum to size, coverages to the total, and counted nodes to
     * skipSizes; an empty structure is allowed its single root.
     */
    private boolean isCoherent() {
        List<ISkipNode<E>> skipHeads = manager.headList();
        for (int level = 0; level < skipHeads.size(); level++) {
            int nbNodes = 0;
            int totalWidth = 0;
            long totalCoverage = 0;
            ISkipNode<E> node = skipHeads.get(level);
            while (node != null) {
                if (level == 0)
                    assert node.getNbElements() == node.getWidth();
                nbNodes++;
                totalWidth += node.getWidth();
                totalCoverage += node.getCoverage();
                node = node.getNext();
            }
            assert totalWidth == size;
            assert totalCoverage == this.totalCoverage;
            // all nodes of level 0 are inserted, so the nbNodes is also equal
            // to the size
            assert skipSizes.get(level).equals(nbNodes)
                    || (this.size == 0 && nbNodes == 1 && level == 0);
        }
        if (skipHeads.size() == skipSizes.size())
            return true;
        return false;
    }

    /**
     * Checks that node's children end exactly where its next node's children begin and that its
     * width and coverage equal their sums.
     */
    void checkNodeDown(ISkipNode<E> node) {
        if (node.getDown() == null)
            return;
        ISkipNode<E> child = node.getDown();
        int nbDowns = 0;
        int downWidth = 0;
        long downCoverage = 0;
        while (nbDowns < node.getNbElements()) {
            nbDowns++;
            downWidth += child.getWidth();
            downCoverage += child.getCoverage();
            child = child.getNext();
        }
        if (node.getNext() == null) {
            assert child == null;
        } else {
            assert node.getNext().getDown().equals(child);
        }
        assert node.getWidth() == downWidth;
        assert node.getCoverage() == downCoverage;
    }

    @Override
    public String toString() {
        // Shows per-level node counts and their total, not the items.
        StringBuilder result = new StringBuilder();
        result.append("sizes=");
        result.append(skipSizes);
        int nbNodes = 0;
        for (int size : skipSizes) {
            nbNodes += size;
        }
        result.append(",nbNodes=");
        result.append(nbNodes);
        return result.toString();
    }
}
