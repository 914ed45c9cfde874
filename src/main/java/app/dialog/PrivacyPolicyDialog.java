/*
 * Asks the user to accept the privacy policy. Accept dismisses, stores the acceptance in AppPrefs
 * and then calls confirmListener. Decline dismisses and calls cancelListener without storing
 * anything. The policy link opens PrivacyPolicyActivity and leaves the dialog open.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.reward.AppPrefs;
import com.quavifen.view.activity.PrivacyPolicyActivity;
import com.yiqing.spacetreasure.R;

public class PrivacyPolicyDialog extends BaseDialog{
    public PrivacyPolicyDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_privacy_policy, null);

        TextView promptView = view.findViewById(R.id.promptTextView);
        promptView.setText(R.string.privacy_policy_dialog_prompt);

        Button acceptButton = view.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The acceptance is stored before the listener runs.
                AppPrefs.setPrivacyPolicyAccepted();
                if(confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        Button declineButton = view.findViewById(R.id.declineButton);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });

        TextView openPolicyView = view.findViewById(R.id.openPrivacyPolicyTextView);
        openPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open behind the policy screen, so the user can still decide
                // after reading it.
                Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
                activity.startActivity(intent);
            }
        });

        return view;
    }
}
