/*
 * Keeps key/value pairs in insertion order on a doubly linked list of Node entries, with linear
 * key lookup and iterators that keep working while entries are removed. Each iterator handed out
 * is registered in iterators, and removeNode notifies every registered one before unlinking the
 * node, so a cursor or end resting on it moves to a neighbour while the links are still intact.
 * iterator() walks head to tail, descendingIterator() tail to head, and weakIterator() follows
 * live links so it also sees nodes appended after it started.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class IterableLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    // live iterators, told about every removed node so they can step past it
    public WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * head is the oldest entry and tail the newest; both are null when the map is empty.
     */
    public Node<K,V> head;
    public Node<K,V> tail;
    /**
     * Kept by addNode and removeNode, so size() is constant time.
     */
    public int count = 0;


    /**
     * Starts at tail and steps through prev, so a, b, c yields c, b, a.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        ForwardIterator<K, V> backIt = new ForwardIterator<>(tail, head);
        iterators.put(backIt, false);
        return backIt;
    }


    public Map.Entry<K,V> eldest() {
        return head;
    }

    /**
     * Linear scan from head with key.equals; if addNode stored a key twice, the oldest node is
     * found.
     */
    public Node<K,V> findNode(K key) {
        Node<K,V> cursor = head;
        while (cursor != null && !cursor.key.equals(key)) {
            cursor = cursor.next;
        }
        return cursor;
    }

    public WeakIterator weakIterator() {
        WeakIterator wi = new WeakIterator();
        iterators.put(wi, false);
        return wi;
    }

    public Map.Entry<K,V> newest() {
        return tail;
    }

    /**
     * Appends at tail without checking for the key; putIfAbsent is the path that keeps keys
     * unique.
     */
    public Node<K,V> addNode(K key, V value) {
        Node<K,V> node = new Node<>(key, value);
        count++;

        if (tail == null) {
            head = tail = node;
            return node;
        }

        tail.next = node;
        node.prev = tail;
        tail = node;
        return node;
    }

    /**
     * Returns the existing value and leaves it in place, or appends and returns null.
     */
    public V putIfAbsent(K key, V value) {
        Node<K,V> node = findNode(key);
        if (node != null) {
            return node.value;
        }

        addNode(key, value);
        return null;
    }


    public V removeNode(K key) {
        Node<K,V> node = findNode(key);
        if (node == null) { return null; }

        count--;

        // Listeners run while the node is still linked, because their adjustments read its prev
        // and next.
        if (!iterators.isEmpty()) {
            for (NodeRemovalListener<K, V> it : iterators.keySet()) {
                it.onNodeRemoved(node);
            }
        }

        // A removed head or tail hands that role to its neighbour.
        Node<K,V> previous = node.prev;
        if (previous != null) {
            previous.next = node.next;
        } else {
            head = node.next;
        }

        Node<K,V> next = node.next;
        if (next != null) {
            next.prev = previous;
        } else {
            tail = previous;
        }

        node.next = node.prev = null;

        return node.value;
    }

    @Override
    public int hashCode() {
        int sum = 0;
        for (Map.Entry<K,V> it : this) {
            sum += it.hashCode();
        }

        return sum;
    }

    @Override
    public Iterator<Map.Entry<K,V>> iterator() {
        // It starts at head and, because its prevNode returns next, walks to tail: a, b, c yields
        // a, b, c.
        BackwardIterator<K, V> backIt = new BackwardIterator<>(head, tail);
        iterators.put(backIt, false);
        return backIt;
    }

    public int size() { return count; }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof IterableLinkedMap)) return false;
        IterableLinkedMap<K,V> om = (IterableLinkedMap<K, V>)o;
        // Sizes must match, then entries are compared pairwise in insertion order, so the same
        // pairs in a different order are unequal.
        if (size() != om.size()) return false;

        Iterator<Map.Entry<K,V>> meIt = iterator();
        Iterator oIt = om.iterator();
        while (meIt.hasNext() && oIt.hasNext()) {
            Map.Entry<K,V>  e1 = meIt.next();
            Object          e2 = oIt.next();
            if (!(e1 == null ? e2 == null : e1.equals(e2))) return false;
        }

        return !meIt.hasNext() && !oIt.hasNext();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K,V>> node = iterator();
        while (node.hasNext()) {
            sb.append(node.next().toString());
            if (node.hasNext()) {
                sb.append(", ");
            }
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Entry with fixed key and value; setValue throws, so a value changes only by removing and
     * re-adding.
     */
    public static class Node<K,V> implements Map.Entry<K,V> {
        public final V value ;
        public final K key;
        public Node<K, V> next ;
        public Node<K, V> prev;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Node)) return false;
            Node<K,V> e = (Node<K,V>)o;
            if (!key.equals(e.key) || !value.equals(e.value)) return false;
            return true;
        }

        @Override
        public K getKey() { return key; }
        @Override
        public V getValue() { return value;   }

        /**
         * key hash XOR value hash, the Map.Entry formula for non-null key and value.
         */
        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    public static class BackwardIterator<K, V> extends NodeIterator<K, V> {
        public BackwardIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override public Node<K, V> nextNode(Node<K, V> n) {
            return n.prev;
        }

        @Override public Node<K, V> prevNode(Node<K, V> n) {
            return n.next;
        }
    }

    /**
     * Walks head to tail over live next links, so nodes appended during iteration are visited too.
     */
    public class WeakIterator implements Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        public Node<K, V> current;
        public boolean first = true;

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // Stepping back to prev lets next() follow prev.next to the successor: in a, b, c with
            // current b, removing b makes the next call return c; removing the head resets first,
            // so iteration restarts at the new head.
            if (node == current) {
                current = current.prev;
                first = current == null;
            }
        }

        /**
         * The first call reads head as it is then, not as it was at creation.
         */
        @Override public Map.Entry<K, V> next() {
            if (first) {
                first = false;
                current = head;
            } else {
                current = (current == null) ? null : current.next;
            }

            return current;
        }

        @Override
        public boolean hasNext() {
            if (first) {
                return head != null;
            } else {
                return !(current == null || current.next == null);
            }
        }
    }

    public static class ForwardIterator<K, V> extends NodeIterator<K, V> {
        public ForwardIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override public Node<K, V> nextNode(Node<K, V> n) {
            return n.next;
        }

        @Override public Node<K, V> prevNode(Node<K, V> n) {
            return n.prev;
        }
    }

    /**
     * cursor is the next node to return and end the last one; removals adjust both through
     * onNodeRemoved.
     */
    public abstract static class NodeIterator<K, V> implements Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        public Node<K, V>              cursor;
        public Node<K, V>              end;

        public NodeIterator(Node<K, V> cursor, Node<K, V> end) {
            this.end = end;
            this.cursor = cursor;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            // Once exhausted this returns null rather than throwing.
            Node<K, V> next = cursor;
            cursor = advanceCursor();
            return next;
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // Removing the node that is both cursor and end finishes the iteration.
            if (this.end == node && node == cursor) {
                cursor = end = null;
            }

            // A removed end moves one step back toward the start, to the new last node to visit.
            if (this.end == node) {
                end = nextNode(this.end);
            }

            // A removed cursor moves to the following node, using links that are still intact.
            if (this.cursor == node) {
                cursor = advanceCursor();
            }
        }

        public abstract Node<K, V> nextNode(Node<K, V> n);
        public abstract Node<K, V> prevNode(Node<K, V> n);

        /**
         * Yields null once cursor has reached end, so end is the last node returned.
         */
        public final Node<K, V> advanceCursor() {
            return (cursor != end && end != null) ? prevNode(cursor) : null;
        }
    }

    public interface NodeRemovalListener<K, V> {
        void onNodeRemoved(Node<K, V> node);
    }
}
