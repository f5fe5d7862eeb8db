/*
 * Declares an enabled flag with a getter and setter, plus reset and destroy hooks for
 * implementers.
 */
package app.device;

public interface ScreenCallback {

    public abstract boolean isEnabled();

    public abstract void onDestroy();

    public abstract void reset();

    public abstract void setEnabled(boolean flag);
}
