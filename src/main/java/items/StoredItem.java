package items;

/**
 * An item that an ItemStore holds.
 */
public class StoredItem {
}
