/*
 * Callback an activity implements to receive a confirm dialog's answer.
 */
package nl.fentaren.notifymydevice;

interface ConfirmDialogCallback {
    void onConfirmResult(boolean result, int requestId, String msg);
}
