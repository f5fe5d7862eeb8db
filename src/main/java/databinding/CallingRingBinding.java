/*
 * Inflates layout calling_ring and looks up its avatar, caller name and two button views once, in
 * the constructor. Callers then use the fields instead of repeated lookups. Inflation has no
 * parent, so the root's layout parameters are left to whoever attaches getRoot to a container.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotor.client.R;

/**
 * The views of layout calling_ring, looked up once (the shape of a generated view binding).
 */
public final class CallingRingBinding {
    private final View root;
    public final ImageView callerAvatar;
    public final TextView callerNameText;
    public final Button answerButton;
    public final Button declineButton;

    private CallingRingBinding(View root) {
        this.root = root;
        callerAvatar = root.findViewById(R.id.caller_avatar);
        callerNameText = root.findViewById(R.id.caller_name_text);
        answerButton = root.findViewById(R.id.answer_button);
        declineButton = root.findViewById(R.id.decline_button);
    }

    public View getRoot() {
        return root;
    }

    public static CallingRingBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root view
        // unattached.
        return new CallingRingBinding(inflater.inflate(R.layout.calling_ring, null, false));
    }
}
