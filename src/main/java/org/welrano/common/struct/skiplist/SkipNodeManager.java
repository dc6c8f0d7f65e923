package org.welrano.common.struct.skiplist;

import java.util.List;

/**
 * Supplies nodes of a given height and keeps the head list and the first and last nodes of a skip
 * list.
 */
public interface SkipNodeManager<E> {

    /** Creates a new node.
    **/
    ISkipNode<E> newNode(int height);

    /** Returns the list containing the head nodes.
    **/
    List<ISkipNode<E>> headList();

    /** Returns the first node.
    **/
    ISkipNode<E> getFirst();

    /** Sets the first node.
    **/
    void setFirst(ISkipNode<E> first);

    /** Returns the last node.
    **/
    ISkipNode<E> getLast();

    /** Sets the last node.
    **/
    void setLast(ISkipNode<E> last);

}
