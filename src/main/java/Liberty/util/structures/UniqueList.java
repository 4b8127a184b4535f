package Liberty.util.structures;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list in which an element stands at most once. Adding or setting an element that stands
 * elsewhere in the list throws IllegalArgumentException.
 */
public class UniqueList<E> extends AbstractList<E> {
    private final ArrayList<E> elements = new ArrayList<E>();

    public E get(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    public void add(int index, E element) {
        if (elements.contains(element)) {
            throw new IllegalArgumentException(element + " is already in the list");
        }
        elements.add(index, element);
    }

    public E set(int index, E element) {
        int at = elements.indexOf(element);
        if (at >= 0 && at != index) {
            throw new IllegalArgumentException(element + " is already in the list");
        }
        return elements.set(index, element);
    }

    public E remove(int index) {
        return elements.remove(index);
    }
}
