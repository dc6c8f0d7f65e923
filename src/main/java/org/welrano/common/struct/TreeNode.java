/*
 * Builds a mutable tree in which each node holds a value, a parent link and a lazily created child
 * list. Each node is also a Collection of the values in its subtree. addChild and removeChild keep
 * the parent links matched to the child lists, and a child must be detached before it can be
 * attached elsewhere. Searches, traversals, size, equality and hashing recurse through the
 * children. Contains and remove by value go through the depth-first search in nodeOf. toString and
 * getStructurePrefix draw indentation with box characters, and the prefixes are cached per node
 * after one fill from the root.
 */
package org.welrano.common.struct;

import ch.tachyon.tunnel.common.utils.Utils;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TreeNode<T>
	extends AbstractCollection<T>
	implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	private T value;
	
	private TreeNode<T> parent;
	
	/**
	 * Null until children() first runs; isLeaf reads the field directly so that a check does not
	 * allocate a list.
	 */
	private List<TreeNode<T>> children;
	
	/**
	 * Filled for the whole tree by getStructurePrefix; nothing in this class resets it, so it
	 * keeps the value from the first fill.
	 */
	private transient String structurePrefix;
	
	public TreeNode()
	{
	}
	
	public TreeNode(T value)
	{
		super();
		this.value = value;
	}

	public T getValue()
	{
		return value;
	}

	public void setValue(T value)
	{
		this.value = value;
	}

	public TreeNode<T> getParent()
	{
		return parent;
	}
	
	/**
	 * Returns the root node of this tree.
	 * This method will follow {@link #getParent() parent} references until a node without a parent is found.
	 * If this node is already a root element, it returns <code>this</code>.
	 */
	public TreeNode<T> getRoot()
	{
		TreeNode<T> root = this;
		while (root.getParent() != null)
		{
			root = root.getParent();
		}
		return root;
	}
	
	/**
	 * Sets only the link; the parent's child list is not touched here.
	 */
	protected void setParent(TreeNode<T> parent)
	{
		this.parent = parent;
	}
	
	protected List<TreeNode<T>> children()
	{
		if (children == null)
		{
			children = new ArrayList<TreeNode<T>>();
		}
		return children;
	}
	
	/**
	 * Removes the given child node from this tree.
	 */
	public boolean removeChild(TreeNode<T> child)
	{
		boolean result = children().removeIf(node -> node == child); // this child, not an equal sibling
		if (result)
		{
			// The parent link is cleared only when this exact node was found among the children.
			child.setParent(null);
		}
		return result;
	}
	
	public boolean remove()
	{
		// A root has no parent to detach from, so it reports false.
		if (getParent() == null)
		{
			return false;
		}
		return getParent().removeChild(this);
	}
	
	public void addChild(TreeNode<T> child)
	{
		addChild(children().size(), child);
	}
	
	public void addChild(int index, TreeNode<T> child)
	{
		// This check keeps each node in at most one child list.
		if (child.getParent() != null)
		{
			throw new IllegalArgumentException("The given child already has a parent. Remove it from its current parent first.");
		}

		// The list rejects an index outside 0..size before the parent is set, so on that exception
		// the child stays detached.
		children().add(index, child);
		child.setParent(this);		
	}
	
	public boolean containsChild(TreeNode<T> child)
	{
		// Uses equals, which compares whole subtrees, so a different node with an equal value and
		// equal children also matches.
		return children().contains(child);
	}
	
	public List<TreeNode<T>> getChildren()
	{
		// The read-only view is backed by the live list, so later additions and removals show
		// through it.
		return Collections.unmodifiableList(children());
	}
	
	public List<T> getChildElements()
	{
		List<T> result = new ArrayList<T>(children().size());
		for (TreeNode<T> child: children())
		{
			result.add(child.getValue());
		}
		return Collections.unmodifiableList(result);
	}
	
	public int getDepth()
	{
		if (getParent() == null)
		{
			// Depth counts edges up to the root: the root is 0 and its children are 1.
			return 0;
		}
		else
		{
			return getParent().getDepth() + 1;
		}
	}
	
	/**
	 * Searches pre-order from this node and returns the first match, or null. Example: a root with
	 * value 5 and children 3 and 5 returns the root itself for nodeOf(5).
	 */
	public TreeNode<T> nodeOf(T value)
	{
		if (Utils.eq(getValue(), value))
		{
			return this;
		}
		for (TreeNode<T> child: children())
		{
			TreeNode<T> result = child.nodeOf(value);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}
	
	/**
	 * A negative step moves to the parent and any other step moves to the child at that index.
	 * Example: walk(1, 0, -1) goes to the second child, then to its first child, then back. A
	 * negative step from the root yields null.
	 */
	public TreeNode<T> walk(int ... indexes)
	{
		TreeNode<T> result = this;
		for (int index: indexes)
		{
			if (index < 0)
			{
				result = result.getParent();
			}
			else
			{
				result = result.getChildren().get(index);
			}
		}
		return result;
	}
	
	public Iterator<T> iterator()
	{
		// Inherited AbstractCollection methods that iterate over this node, such as toArray, throw
		// as well.
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public List<T> preOrderTraversal()
	{
		List<T> result = new ArrayList<T>();
		preOrderTraversal(result);
		return result;
	}
	
	/**
	 * Each parent is added before its children. For root A with children B (which holds C) and D,
	 * the order is A, B, C, D; the post-order below gives C, B, D, A.
	 */
	private void preOrderTraversal(List<T> result)
	{
		result.add(getValue());
		for (TreeNode<T> child: children())
		{
			child.preOrderTraversal(result);
		}
	}
	
	public List<T> postOrderTraversal()
	{
		List<T> result = new ArrayList<T>();
		postOrderTraversal(result);
		return result;
	}
	
	private void postOrderTraversal(List<T> result)
	{
		for (TreeNode<T> child: children())
		{
			child.postOrderTraversal(result);
		}
		result.add(getValue());
	}
	
	public boolean isLeaf()
	{
		if (children == null || children.isEmpty())
		{
			return true;
		}
		return false;
	}
	
	public List<TreeNode<T>> getLeaves()
	{
		List<TreeNode<T>> result = new ArrayList<TreeNode<T>>();
		fillLeaves(result);
		return result;
	}
	
	private void fillLeaves(List<TreeNode<T>> result)
	{
		// Collects leaves left to right; a node without children returns only itself.
		if (!children().isEmpty())
		{
			for (TreeNode<T> child: children())
			{
				child.fillLeaves(result);
			}
		}
		else
		{
			result.add(this);
		}
	}

	/**
	 * Keeps the order of the given collection, for example of getLeaves.
	 */
	public static <T> List<T> unwrap(Collection<TreeNode<T>> nodes)
	{
		List<T> result = new ArrayList<T>(nodes.size());
		for (TreeNode<T> node: nodes)
		{
			result.add(node.getValue());
		}
		return result;
	}
	
	public boolean contains(Object o)
	{
	    @SuppressWarnings("unchecked")
        TreeNode<T> node = nodeOf((T) o);
		if (node != null)
		{
			return true;
		}
		return false;
	}

	public int size()
	{
		// Counts nodes, including this one, recursively on each call: a root with two leaves gives
		// 3.
		int result = 1;
		for (TreeNode<T> child: children())
		{
			result = result + child.size();
		}
		return result;
	}

	/**
	 * Add a new child with the given value.
	 */
	public boolean add(T e)
	{
		// The new node is always appended as a direct child of this node.
		TreeNode<T> node = new TreeNode<T>(e);
		addChild(node);
		return true;
	}
	
	public boolean remove(Object o) 
	{
        @SuppressWarnings("unchecked")
        TreeNode<T> node = nodeOf((T) o);
		if (node != null)
		{
			return node.remove();
		}
		return false;
	}
	
	public String getStructurePrefix()
	{
		if (this.structurePrefix == null)
		{
			// One fill from the root sets the prefix of every node in the tree, so later calls on
			// any node read the cache.
			this.getRoot().fillStructurePrefixes("", 0, true);
		}
		assert this.structurePrefix != null;
		return this.structurePrefix;
	}

	private static final String INDENT_PLACEHOLDER_V_BAR = "│";
	private static final String INDENT_PLACEHOLDER_L     = "└";
	private static final String INDENT_PLACEHOLDER_V_R   = "├";

	/**
	 * Example: root R with children A and B, where A has child C, gets prefixes R "", A "├", C
	 * "│└" and B "└". The parent's vertical bar carries on under a child that is not last, and a
	 * space under a child that is last.
	 */
	private void fillStructurePrefixes(String prefix, int indent, boolean isLast)
	{
		StringBuilder curPrefix = new StringBuilder();
		curPrefix.append(prefix);
		String nextPrefix = prefix;
		if (indent > 0)
		{
			if (isLast)
			{
				curPrefix.append(INDENT_PLACEHOLDER_L);
				nextPrefix += " ";
			}
			else
			{
				curPrefix.append(INDENT_PLACEHOLDER_V_R);
				nextPrefix += INDENT_PLACEHOLDER_V_BAR;
			}
		}
		this.structurePrefix = curPrefix.toString();
		
		// For a leaf, lastIndex is -1, so the loop does not run.
		int lastIndex = this.children().size()-1;
        for (int i = 0; i <= lastIndex; i++)
		{
		    TreeNode<T> child = this.children().get(i);
		    child.fillStructurePrefixes(nextPrefix, indent+1, i==lastIndex);
		}
	}
	
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		// The leading line break puts the root on its own line when the result follows a label.
		result.append(Utils.NEW_LINE);
		toString(result, "", 0, true);
		return result.toString();
	}

	private static final String INDENT_V_BAR = "│ ";
	private static final String INDENT_L     = "  ";
	private static final String INDENT_V_R   = "├─";
	private static final String INDENT_L_R   = "└─";

	/**
	 * For the tree in the example above, the lines are "R", "├─A", "│ └─C" and "└─B".
	 */
	private void toString(StringBuilder result, String prefix, int indent, boolean isLast)
	{
		result.append(prefix);
		String nextPrefix = prefix;
		if (indent > 0)
		{
			if (isLast)
			{
				result.append(INDENT_L_R);
				nextPrefix += INDENT_L;
			}
			else
			{
				result.append(INDENT_V_R);
				nextPrefix += INDENT_V_BAR;
			}
		}
		result.append(getValue());
		result.append(Utils.NEW_LINE);
		
		int lastIndex = this.children().size()-1;
        for (int i = 0; i <= lastIndex; i++)
		{
		    TreeNode<T> child = this.children().get(i);
		    child.toString(result, nextPrefix, indent+1, i==lastIndex);
		}
	}	
	
	public TreeNode<T> clone()
	{
		try
		{
		    @SuppressWarnings("unchecked")
    		TreeNode<T> result = (TreeNode<T>) super.clone();
			result.setParent(null);
			// A new list keeps the clone from sharing the original's child list.
			result.children = new ArrayList<TreeNode<T>>(children().size());
			for (TreeNode<T> child: children())
			{
				TreeNode<T> childClone = child.clone();
				childClone.setParent(result);
				result.children().add(childClone);
			}
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so Object.clone does not throw here.
			throw new InternalError();
		}
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof TreeNode<?>)
		{
			TreeNode<?> other = (TreeNode<?>) obj;
			// The comparison recurses through the child lists and ignores the parent, so a
			// detached copy equals the subtree it came from.
			if (Utils.eq(getValue(), other.getValue()) && children().equals(other.children()))
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Compares this node with the provided node (not including the node's children).
	 */
	public boolean nodeEquals(TreeNode<T> other)
	{
		if (other == null)
		{
			return false;
		}
		return Utils.eq(getValue(), other.getValue());
	}

	public int hashCode()
	{
		// Combines the value hash with the recursive hash of the child list, which matches what
		// equals compares.
		return Utils.hashCode(getValue()) ^ children().hashCode();
	}
	
	/**
	 * Builds a random 20-node tree and removes five randomly chosen nodes; the printed seed allows
	 * a run to be repeated.
	 */
	public static void main(String[] args)
	{
		List<TreeNode<Integer>> nodeList = new ArrayList<TreeNode<Integer>>();
		Random rnd = new Random();
		int seed = rnd.nextInt();
		System.out.println("seed: "+seed);
		rnd = new Random(seed);
		TreeNode<Integer> root = null;
		for (int i=0; i<20; i++)
		{
			Integer value = rnd.nextInt(100); 
			TreeNode<Integer> node = new TreeNode<Integer>(value);
			if (!nodeList.isEmpty())
			{
				// Each new node attaches to a node created earlier, so all 20 nodes form one tree
				// under the first.
				TreeNode<Integer> parent = nodeList.get(rnd.nextInt(nodeList.size()));
				parent.addChild(node);
			}
			else
			{
				root = node;
			}
			nodeList.add(node);
		}
		System.out.println(root);
		List<TreeNode<Integer>> removedList = new ArrayList<TreeNode<Integer>>();
		for (int i=0; i<5; i++)
		{
			TreeNode<Integer> victim = nodeList.get(rnd.nextInt(nodeList.size()));
			System.out.println("Removing: "+victim.getValue()+" = "+victim);
			nodeList.remove(victim);
			removedList.add(victim);
			if (victim.getParent() != null)
			{
				victim.remove();
			}
			else
			{
				System.out.println("Not removed - root");
			}
		}
		
		System.out.println("Result: "+root);
		System.out.println("Removed nodes: "+removedList);
	}			
}
