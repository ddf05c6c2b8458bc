package storage;

import items.StoredItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the items it is given, in the order given.
 */
public class ItemStore {
    private final List<StoredItem> items;

    public ItemStore(List<StoredItem> items) {
        this.items = new ArrayList<>(items);
    }

    public List<StoredItem> getItems() {
        return items;
    }
}
