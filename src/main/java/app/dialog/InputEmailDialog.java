/*
 * Collects an email address, checks its format locally and sends it to the server as withdrawal
 * info. Only a successful response saves it to the user and closes the dialog. When the server
 * also reports more than one account with that address, the user is offered the account-recovery
 * screen. The cancel button appears only when AppUtils.isCancelable() is true.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import analytics.ApiManager;
import app.reward.AppState;
import app.reward.EventNames;
import app.reward.UserRewards;
import com.quavifen.view.activity.RecoverAccountActivity;
import com.yiqing.spacetreasure.R;
import tracking.EventTracker;
import util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InputEmailDialog extends BaseDialog{
    private EditText emailEditText;

    public InputEmailDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_input_email, null);

        emailEditText = view.findViewById(R.id.emailEditText);

        Button okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailEditText.getText().toString().toLowerCase().replace(" ", "");
                if(AppUtils.isValidEmail(email)) {
                    // if success
                    UserRewards user = AppState.getInstance().getUser();

                    // The lambda captures user and email and runs when the server replies, after
                    // this click handler has returned.
                    ApiManager.getInstance().setWithdrawalInfo("email", email, (response, params) -> {
                        if(!response.has("error")){
                            // Saved locally once the server took it. The dialog stays open when
                            // the response has an error.
                            user.setAccountByType("email", email);
                            dismiss();

                            try {
                                JSONObject data = response.getJSONObject("data");
                                // A missing data object or count throws a RuntimeException here,
                                // after the dialog has already been dismissed.
                                int sameEmailAccountCount = data.getInt("sameEmailAccountCount");
                                if (sameEmailAccountCount > 1) {
                                    // The builder uses the activity rather than this dialog, so
                                    // the prompt can appear after the dialog is gone.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                    alert.setTitle(R.string.recover_account_dialog_title);
                                    alert.setMessage(R.string.recover_account_dialog_msg);
                                    alert.setPositiveButton(R.string.common_ok, (dialog, which) -> {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, RecoverAccountActivity.class);
                                        activity.startActivity(intent);
                                    });
                                    alert.setNegativeButton(R.string.common_cancel, null);
                                    alert.create().show();
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }});

                    // Logged as soon as a valid address is sent, whatever the server answers.
                    EventTracker.logEvent(EventNames.eventInputEmail);
                } else {
                    Toast.makeText(activity, R.string.input_email_dialog_email_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        if(AppUtils.isCancelable()) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        return view;
    }
}
