/*
 * Checked exception whose fixed message reports a fragment not attached to its activity.
 */
package app.device;

public class FragmentNotAttachedException extends Exception {
    public FragmentNotAttachedException() {
        super("Fragment not attached to roblox activity.");
    }
}
