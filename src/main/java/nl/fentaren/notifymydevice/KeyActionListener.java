/*
 * Callbacks the key list adapter uses to toggle or delete subscriptions.
 */
package nl.fentaren.notifymydevice;

interface KeyActionListener {

    void updateKey(String owner, String key, int type, boolean enable);
    boolean confirmDelete(String owner, String key);
}
