/*
 * Shows the shared redeem layout for a rank reward and sends its redemption, always with the
 * "paypal" method. onInitialize reads the reward id and a colon-separated spec from the intent,
 * shows the amount from the spec's third part, and prefills the user's saved paypal account.
 * onClickWithdrawButton checks the name and account, confirms in a dialog, and calls
 * ApiManager.redeemRankReward with the checked account. handleWithdrawResult then re-enables the
 * button on an error reply or closes the screen with result 1.
 */
package com.quavifen.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import java.util.Map;

import org.json.JSONObject;

import analytics.ApiManager;
import analytics.ResponseCallback;
import app.reward.AppState;
import app.rewards.BaseActivity;
import util.AppUtils;

public class WithdrawRankRewardActivity extends BaseActivity {

    private String rewardSpec;
    /**
     * Fixed to "paypal" and never reassigned, so the label and image resources always use that
     * type.
     */
    private String rewardType = "paypal";
    private String rewardAmount;
    private String paymentMethod;
    private int rewardId;

    private TextView nameEditText;
    private TextView accountEditText;
    /**
     * Set at the end of onInitialize and used by the dialog and reply handler to block and restore
     * taps.
     */
    private Button redeemButton;
    
    /**
     * An "error" key re-enables the redeem button for another try; any other reply sets result 1
     * and closes the screen.
     */
    private void handleWithdrawResult(JSONObject jo, Map<String, String> map) {
        if (jo.has("error")) {
            redeemButton.setEnabled(true);

        } else {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_withdraw_qian);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.redeem_screen_title);

        setSupportActionBar(myToolbar);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to 0 when the "rewardId" extra is absent.
        rewardId = getIntent().getIntExtra("rewardId", 0);
        rewardSpec = getIntent().getStringExtra("reward");

        // The reward spec is colon separated; the third part is the amount
        rewardAmount = rewardSpec.split(":")[2];

        TextView rewardNameTextView = findViewById(R.id.rewardNameTextView);
        // Always resolves "reward_paypal_singular", because rewardType never changes.
        String rewardName = getString(getResources().getIdentifier("reward_" + this.rewardType + "_singular", "string", getPackageName()));

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(AppState.getInstance().getUser().getFirstName());

        accountEditText = findViewById(R.id.accountEditText);

        // e.g. a spec whose third part is "10" fills common_amount with "10", followed by a space
        // and the singular name.
        rewardNameTextView.setText(getString(R.string.common_amount, rewardAmount) + " " + rewardName);

        ImageView imageView = findViewById(R.id.countryImageView);
        imageView.setImageResource(getResources().getIdentifier("bg_card_" + this.rewardType + "_redeem", "drawable", getPackageName()));

        TextView rewardInfoTextView = findViewById(R.id.rewardInfoTextView);

        // The saved paypal account is prefilled so a returning user can confirm without retyping.
        String paypalAccount = AppState.getInstance().getUser().getPaypalAccount();

        accountEditText.setText(paypalAccount);
        accountEditText.setHint(R.string.redeem_screen_paypal_hint);
        paymentMethod = "paypal";

        rewardInfoTextView.setText(getString(R.string.redeem_screen_paypal_info));

        redeemButton = findViewById(R.id.redeemButton);
    }

    /**
     * Name is checked before account; either failure shows a toast and returns before any dialog.
     */
    public void onClickWithdrawButton(View view) {

        String name = nameEditText.getText().toString().trim();
        String account = accountEditText.getText().toString().replace(" ", "").toLowerCase();

        if (name.isEmpty()) {
            Toast.makeText(this, R.string.redeem_screen_name_error, Toast.LENGTH_LONG).show();
            return;
        }

        // There is one error message because paymentMethod is always "paypal" on this screen.
        if (!AppUtils.isValidAccount(paymentMethod, account)) {


            Toast.makeText(this, R.string.redeem_screen_paypal_error, Toast.LENGTH_LONG).show();


            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.redeem_dialog_the_title);

        // The cleaned account goes straight into the format arguments of getString.
        String str = getString(R.string.redeem_dialog_paypal_info, account);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));

        } else {
            builder.setMessage(Html.fromHtml(str));
        }

        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is stored untrimmed, as typed.
                AppState.getInstance().getUser().setFirstName(nameEditText.getText().toString());

                // The cleaned account that was validated is sent.
                ApiManager.getInstance().redeemRankReward(
                        rewardId, account, new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject jo, Map<String, String> map) {

                                handleWithdrawResult(jo, map);
                            }
                        }
                );

                // Turned off once the request is sent; only an error reply turns it back on.
                redeemButton.setEnabled(false);
            }
        });

        // Cancel sends nothing and leaves the button enabled.
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setCancelable(true);
        builder.create().show();
    }
}
