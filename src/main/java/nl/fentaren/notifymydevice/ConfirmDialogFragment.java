/*
 * Shows a yes/no dialog and reports the choice to its host activity through ConfirmDialogCallback.
 * The title, message, request id and tag given to newInstance are stored as fragment arguments and
 * read back in onCreate. onCreateView builds the buttons, and onStart then colors them, so onStart
 * depends on onCreateView having run first. Each button calls back with the stored request id and
 * tag unchanged, then dismisses the dialog.
 */
package nl.fentaren.notifymydevice;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Text of the message, read from arguments in onCreate and shown in onCreateView.
     */
    String message;
    /**
     * Tag passed to newInstance, handed back unchanged as the msg argument of onConfirmResult.
     */
    String resultValue;
    String title;
    int requestId;
    ConfirmDialogCallback   callback;
    TextView confirmButton;
    TextView cancelButton;

    /**
     * Values go into the argument Bundle rather than fields so that a fragment rebuilt by the
     * system after recreation still has them.
     */
    public static ConfirmDialogFragment newInstance(String title, String message, int id, String tag) {

        ConfirmDialogFragment f = new ConfirmDialogFragment();

        // Supply message input as an argument.
        Bundle args = new Bundle();
        args.putString("msg", message);
        args.putString("result", tag);
        args.putString("title", title);
        args.putInt("id",id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        Resources resources=getResources();
        int titleText = resources.getColor (R.color.NMD_alert_title);
        int dividerColor = resources.getColor (R.color.NMD_alert_divider);
        int alertButton = resources.getColor(R.color.NMD_alert_button);
        int background = resources.getColor(R.color.NMD_background);
        // Both buttons were assigned in onCreateView, which runs before onStart, so they are
        // non-null here.
        confirmButton.setTextColor(alertButton);
        cancelButton.setTextColor(alertButton);
        // Looks up the platform's own title view by its resource name. The lookup can yield 0 or
        // find no view, so each use below is guarded by a null check.
        int titleId = resources.getIdentifier("title", "id", "android");
        Window window = requireDialog().getWindow();

        // Replaces the dialog window's default background with the app's background color.
        window.setBackgroundDrawable(new ColorDrawable(background));

        View custom = requireDialog().findViewById(titleId);
        if (custom != null)
            ((TextView) custom).setTextColor (titleText);

        int dividerId = resources.getIdentifier("titleDivider", "id", "android");
        custom = requireDialog().findViewById(dividerId);
        if (custom != null)
            custom.setBackgroundColor(dividerColor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the activity implements the callback. It is rethrown with a
            // message that names the activity.
            callback =  (ConfirmDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmDialogCallback ");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment is built with the constructor instead of
        // newInstance, and these reads then throw NullPointerException.
        message = getArguments().getString("msg");
        resultValue = getArguments().getString("result");
        title = getArguments().getString("title");
        requestId = getArguments().getInt("id");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The view is inflated without a parent, so the dialog supplies the container.
        View view = inflater.inflate(R.layout.confirmdialog, null);
        TextView messageView = view.findViewById(R.id.msg);
        confirmButton = view.findViewById(R.id.confirm);
        cancelButton = view.findViewById(R.id.cancel);

        messageView.setText(message);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel reports false and confirm reports true. Both dismiss the dialog
                // afterwards.
                callback.onConfirmResult(false, requestId, resultValue);
                requireDialog().dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onConfirmResult(true, requestId, resultValue);
                requireDialog().dismiss();
            }
        });
        // The title goes on the dialog itself, not on the inflated layout.
        requireDialog().setTitle(title);

        return view;
    }
}
