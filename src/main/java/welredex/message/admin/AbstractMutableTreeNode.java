/*
 * Base for Swing tree nodes that build their children lazily: each read of the child list first
 * calls the subclass's makeChildren, then serves entries from a shared Vector. makeChildren
 * therefore runs on every such read and must not add duplicates once the list is filled. Nodes
 * always allow children, never report being leaves, and ignore user objects.
 */
package welredex.message.admin;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class AbstractMutableTreeNode implements MutableTreeNode
{
  // Subclasses fill the children list on demand
  protected abstract void makeChildren();


  // Fields ---------------------------------------------------------------
  private MutableTreeNode parent;
  /**
   * Package-visible, so subclasses in this package can fill it directly; the enumeration from
   * children() reads it live by index.
   */
  Vector children = new Vector();


  public void insert( MutableTreeNode child, int index )
  {
    child.setParent( this );
    children.add( index, child );
  }


  /**
   * Drops the entry only; unlike remove(MutableTreeNode), it leaves the child's parent link as it
   * was.
   */
  public void remove( int index )
  {
    children.remove( index );
  }


  public void remove( MutableTreeNode node )
  {
    node.setParent( null );
    children.remove( node );
  }


  public void removeFromParent()
  {
    // A node with no parent throws NullPointerException here.
    parent.remove( this );
    parent = null;
  }


  public void setParent( MutableTreeNode newParent )
  {
    parent = newParent;
  }


  public void setUserObject( Object object )
  {
  }


/*
  Repeat Interface methods
 */
  public Enumeration children()
  {
    makeChildren();

    return new Enumeration()
    {
      int index;

      public final boolean hasMoreElements()
      {
        if (index >= children.size())
        return false;
        else
        return true;
      }

      public final Object nextElement()
      {
        if (!hasMoreElements())
        throw new NoSuchElementException();
        // Reads the live Vector, so entries added or removed during iteration shift what is
        // returned next.
        return children.get( index++ );
      }
    };
  }


  public boolean getAllowsChildren()
  {
    return true;
  }


  public TreeNode getChildAt( int index )
  {
    makeChildren();
    return (TreeNode)children.get( index );
  }


  public int getChildCount()
  {
    makeChildren();
    return children.size();
  }


  public int getIndex( TreeNode node )
  {
    makeChildren();

    for ( int i = 0; i < children.size(); i++ )
    {
      // Matches by equals and returns the first hit, or -1 when the node is absent.
      if ( children.get(i).equals(node) )
      {
        return i;
      }
    }

    return -1;
  }


  public TreeNode getParent()
  {
    return parent;
  }


  public boolean isLeaf()
  {
    return false;
  }


  protected void removeAll()
  {
    children.removeAllElements();
  }

}
