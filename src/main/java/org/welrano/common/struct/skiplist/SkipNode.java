/*
 * Holds one node of a linked skip list, with prev, next and down links, a width, an element count
 * and an item whose coverage is the span the node takes. Absolute position srcPos is not stored
 * for the whole list but handed on lazily: each link getter or setter writes into a non-null
 * neighbour a position derived from this node's own srcPos. Positions are therefore only valid
 * along the path a caller walked from a node whose srcPos was set.
 */
package org.welrano.common.struct.skiplist;

public class SkipNode<E> implements ISkipNode<E> {

    private int width;
    private int nbElements;
    /**
     * Stays -1 until a neighbour's link getter or setter pushes a position in, or it is set
     * directly.
     */
    private long srcPos = -1;
    private long coverage;
    private SkipNode<E> prev;
    private SkipNode<E> next;
    private SkipNode<E> down;
    private E item;

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getNbElements() {
        return nbElements;
    }

    @Override
    public void setNbElements(int nbElements) {
        this.nbElements = nbElements;
    }

    @Override
    public long getCoverage() {
        return coverage;
    }

    @Override
    public void setCoverage(long coverage) {
        this.coverage = coverage;
    }

    @Override
    public void setSrcPos(long value) {
        this.srcPos = value;
    }

    @Override
    public long getSrcPos() {
        return srcPos;
    }

    @Override
    public ISkipNode<E> getPrev() {
        // The previous node ends where this one starts, so its start is this start minus its own
        // coverage: srcPos 10 and prev coverage 4 give prev srcPos 6.
        if (prev != null) prev.setSrcPos(srcPos - prev.getCoverage());
        return prev;
    }

    @Override
    public void setPrev(ISkipNode<E> prev) {
        this.prev = (SkipNode<E>)prev;
        if (prev != null) prev.setSrcPos(this.srcPos - prev.getCoverage());
    }

    @Override
    public ISkipNode<E> getNext() {
        // The next node starts where this node's span ends: srcPos 10 with coverage 3 gives next
        // srcPos 13.
        if (next != null) next.setSrcPos(srcPos + this.coverage);
        return next;
    }

    @Override
    public void setNext(ISkipNode<E> next) {
        this.next = (SkipNode<E>)next;
        if (next != null) next.setSrcPos(srcPos + this.coverage);
    }

    @Override
    public SkipNode<E> getDown() {
        // A lower level starts at the same position as the node above it.
        if (down != null) { down.setSrcPos(srcPos); }
        return down;
    }

    @Override
    public void setDown(ISkipNode<E> down) {
        this.down = (SkipNode<E>)down;
        if (down != null) { down.setSrcPos(srcPos); }
    }

    @Override
    public E getItem() {
        if (item instanceof IHasCoverage) ((IHasCoverage)item).setSrcPos(srcPos);
        return item;
    }

    @Override
    public void setItem(E item) {
        this.item = item;
        if (item instanceof IHasCoverage) {
            // Coverage follows the item: an IHasCoverage item supplies its own span, and any other
            // item counts as 1. setAggregate below replaces the item without recomputing coverage.
            coverage = ((IHasCoverage)item).getCoverage();
            ((IHasCoverage)item).setSrcPos(srcPos);
        } else {
            coverage = 1;
        }
    }

    @Override
    public E getAggregate() {
        if (item instanceof IHasCoverage) ((IHasCoverage)item).setSrcPos(srcPos);
        return item;
    }

    @Override
    public void setAggregate(E item) {
        this.item = item;
        if (item instanceof IHasCoverage) ((IHasCoverage)item).setSrcPos(srcPos);
    }

    @Override
    public int getLevel() {
        // Starts at -1, so a node with no down link is level -1 and one down link gives level 0.
        // Walking through getDown also rewrites srcPos on each lower node.
        int result = -1;
        ISkipNode<E> node = this;
        while (node.getDown() != null) {
            result++;
            node = node.getDown();
        }
        return result;
    }

    @Override
    public void dispose() {
        // A negative width marks the node as disposed; isDisposed checks only this sign.
        this.width = -1;
    }

    @Override
    public boolean isDisposed() {
        if (width < 0) return true;
        return false;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(hashCode());
        result.append("[");
        result.append("#elts=");
        result.append(nbElements);
        result.append(",width=");
        result.append(width);
        result.append(",next=");
        result.append(next == null ? "null" : next.hashCode());
        result.append(",prev=");
        result.append(prev == null ? "null" : prev.hashCode());
        result.append(",down=");
        // getDown here also pushes srcPos into the down node as a side effect.
        result.append(getDown() == null ? "null" : getDown().hashCode());
        result.append("]");
        return result.toString();
    }
}
