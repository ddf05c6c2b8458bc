package app.dispatch;

import items.StoredItem;

/**
 * Receives the items that TaskDispatcher hands on, each with its count.
 */
public interface ItemListener {
    void deliver(StoredItem item, int count);
}
