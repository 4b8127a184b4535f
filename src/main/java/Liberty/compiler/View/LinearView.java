/*
 * Exposes the nodes of one Code subtype under a container as a read-only sequential list in
 * preorder, without building a copy. The private preorder_next and preorder_prev helpers take a
 * single step through the tree; the iterator and the static getNext and getPrevious repeat those
 * steps until a node of the wanted type appears. A node of that type is treated as a leaf, so its
 * own children are never visited. Only forward and backward traversal are offered, and indexing or
 * changes throw.
 */
package Liberty.compiler.View;

import Liberty.compiler.IR.Code;
import Liberty.compiler.IR.CodeContainer;

import java.util.AbstractSequentialList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Model sequential traversal of the Code tree of given type.
 */
public class LinearView<Kind extends Code>
    extends AbstractSequentialList<Kind>
    implements ViewInterface {
  private CodeContainer cont;
    private Class<Kind>   typeID;

  /**
   * Create a view for the given type.
   */
    public LinearView(Class<Kind> typeID, CodeContainer cont) {
    this.typeID = typeID;
    this.cont = cont;
  }

    /**
     * One preorder step: a non-matching container with children is entered at its first child;
     * otherwise the next sibling is taken, climbing parents until one has a sibling, with null on
     * reaching cont. For cont holding X (children a, b) then c, the step from b finds no sibling,
     * climbs to X and returns c; from c it climbs to cont and returns null.
     */
    private static Code preorder_next(CodeContainer cont, Class<? extends Code> typeID, Code code) {
        if (code instanceof CodeContainer &&!typeID.isInstance(code)) {
            CodeContainer c = (CodeContainer) code;
            Code first_child = c.getFirstChild();

            if (first_child != null) {
                return first_child;
            }
        }

        Code next_sibling = code.getNext();

        while (next_sibling == null) {
            code = code.getParent();
            // When cont is null, the climb stops only once code itself becomes null, so the walk
            // can run past the start node's container.
            if (code == cont) {
                return null;
            }

            next_sibling = code.getNext();
        }

        return next_sibling;
    }

    /**
     * Reverse preorder: the previous sibling's deepest last descendant, else the parent, or null
     * at cont. Descent stops at an empty container or one matching typeID.
     */
    private static Code preorder_prev(CodeContainer cont, Class<? extends Code> typeID, Code code) {
        if (code == cont) {
            return null;
        }

        Code prev = code.getPrevious();

        if (prev == null) {
            // A parent comes before its children in preorder, so it is the previous step unless it
            // is the boundary cont.
            return code.getParent() == cont ? null : code.getParent();
        }

        // numChildren, not isEmpty: a ControlBlock holding only a Control operation counts as empty.
        while (prev instanceof CodeContainer && ((CodeContainer) prev).numChildren() > 0 &&!typeID.isInstance(prev)) {
            prev = ((CodeContainer) prev).getLastChild();
        }

        return prev;
    }

    public static <Kind extends Code> Kind getNext(Kind code, Class<? extends Kind> typeID) {
        // Passing null as cont lets the walk leave code's container and continue through the rest
        // of the tree; Class.cast on a null result gives null.
        Code next = preorder_next(null, typeID, code);

        while (next != null &&!typeID.isInstance(next)) {
            next = preorder_next(null, typeID, next);
        }

        return typeID.cast(next);
    }

    public static <Kind extends Code> Kind getPrevious(Kind code, Class<? extends Kind> typeID) {
        // Same unbounded walk as getNext, run backwards.
        Code prev = preorder_prev(null, typeID, code);

        while (prev != null &&!typeID.isInstance(prev)) {
            prev = preorder_prev(null, typeID, prev);
        }

        return typeID.cast(prev);
    }

    /**
     * The cursor sits between prev and next: next is what the following next() returns, prev what
     * previous() returns, and either is null at its end of the sequence. For matches x, y, z with
     * the cursor between x and y, next() returns y and leaves prev y, next z.
     */
    public class Iter implements ListIterator<Kind> {
        // preorder traversal

      private Kind prev = null;
      private Kind next;

      private void forward() {
          // At the end the cursor is left unchanged and the exception ListIterator requires is
          // thrown.
          if (next == null) {
        throw new NoSuchElementException();
      }

      // The stepped-over element becomes prev, and the search for the following match starts from
      // it.
      prev = next;

        Code tmp = preorder_next(cont, typeID, next);

        while (tmp != null &&!typeID.isInstance(tmp)) {
          tmp = preorder_next(cont, typeID, tmp);
        }

      next = typeID.cast(tmp);
    }

      private void backward() {
          if (prev == null) {
        throw new NoSuchElementException();
      }

      next = prev;

        Code tmp = preorder_prev(cont, typeID, prev);

        while (tmp != null &&!typeID.isInstance(tmp)) {
          tmp = preorder_prev(cont, typeID, tmp);
        }

      prev = typeID.cast(tmp);
    }

      Iter() {
          // go to 1st valid inst; an empty container leaves next as null
        Code tmp;

          // Starts at the container's first child, not at cont, so cont itself is never yielded
          // even if it matches the type.
          for (tmp = cont.getFirstChild(); tmp != null &&!typeID.isInstance(tmp); tmp = preorder_next(cont, typeID, tmp))
              ;
          next = typeID.cast(tmp);
    }

      public boolean hasNext() {
          return (next != null);
    }

      public boolean hasPrevious() {
          return (prev != null);
    }

      public Kind next() {
          forward();
          return prev;
    }

      public Kind previous() {
          backward();
          return next;
    }

      /**
       * Positions the cursor just after code, so the next call to next() returns the match that
       * follows it; null moves to the very start, and a code outside cont throws
       * NoSuchElementException.
       */
      public void goAfter(Kind code) {
          if (code == null) {
              this.prev = null;
              this.next = cont.getFirstDescendant(typeID);
          } else if (code.hasAncestor(cont) == false) {
              throw new NoSuchElementException();
          } else {
              this.next = code;
              // forward turns code into prev and finds the match after it.
              forward();
          }
      }

      /**
       * Mirror of goAfter: null moves to the very end, otherwise previous() will next return the
       * match before code.
       */
      public void goBefore(Kind code) {
          if (code == null) {
              this.prev = cont.getLastDescendant(typeID);
              this.next = null;
          } else if (code.hasAncestor(cont) == false) {
              throw new NoSuchElementException();
          } else {
              this.prev = code;
              backward();
          }
      }

      /**
       * Not supported.
       */
    public int nextIndex() {
        throw new UnsupportedOperationException();
    }

    /**
       * Not supported.
       */
    public int previousIndex() {
        throw new UnsupportedOperationException();
    }

    /**
       * Not supported.
       */
    public void add(Kind o) {
        throw new UnsupportedOperationException();
    }

    /**
       * Not supported.
       */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
       * Not supported.
       */
    public void set(Kind o) {
        throw new UnsupportedOperationException();
    }
  }


    @Override
    public ListIterator<Kind> listIterator() {
    return new Iter();
  }

    @Override
    public ListIterator<Kind> listIterator(int index) {
    // AbstractSequentialList builds get, set, add and remove by index on this method, so they all
    // throw; iterator() uses the no-argument form above and still works.
    throw new UnsupportedOperationException();
  }

    public Iter getIter() {
    return new Iter();
  }

    @Override
    public int size() {
    // Each call walks the whole sequence, so size costs time linear in the tree.
    int  count = 0;
    Iter iter = new Iter();

      while (iter.hasNext()) {
      iter.next();
      count++;
    }

      return count;
  }
}
