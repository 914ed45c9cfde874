/*
 * Shows a redeem screen for one reward item taken from the server config by the "qianId" intent
 * extra, and sends a withdrawal request for it. onInitialize finds the item by id, fills the
 * label, image and account fields from its "type" and "amount", and sets paymentMethod to
 * "bitcoin" or "paypal". onClickWithdrawButton checks the name and account, asks for confirmation
 * in a dialog, and on OK calls ApiManager.withdrawCash. The reply reaches handleWithdrawResult,
 * which either re-enables the redeem button or closes the screen with result code 1. The click
 * handler reads fields that onInitialize sets, so it depends on onInitialize having run first.
 */
package com.quavifen.view.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.ApiManager;
import analytics.ResponseCallback;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.rewards.BaseActivity;
import util.AppUtils;

public class WithdrawQianActivity extends BaseActivity {

    /**
     * The reward item's "type" string; it chooses the payment path, the resource names for the
     * label and image, and the dialog text.
     */
    private String rewardType;
    private String rewardAmount;
    /**
     * Set to "bitcoin" or "paypal" in onInitialize and passed to AppUtils.isValidAccount to choose
     * the account check.
     */
    private String paymentMethod;
    /**
     * Id from the "qianId" extra, 0 when the extra is absent; it is sent with the withdrawal
     * request.
     */
    private int rewardId;

    private TextView nameEditText;
    private TextView accountEditText;
    private Button redeemButton;
    
    /**
     * Reply handler for the withdrawal: a JSON object with an "error" key turns the redeem button
     * back on so the user can retry, and any other reply sets result 1 for the caller and closes
     * this screen. The map argument is not read.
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

        // This id must match an item's int "id" in the config's reward items, or the screen stays
        // unfilled.
        rewardId = getIntent().getIntExtra("qianId", 0);

        ServerSettings currentConfig = AppState.getInstance().getConfig();
        JSONArray ja = currentConfig.getRewardItems();

        JSONObject currentReward = null;

        // Scans every item with no break, so if ids repeat, the last match wins; an item whose
        // "id" cannot be read as an int throws JSONException, which is printed and skipped.
        for (int i=0; i < ja.length(); i++) {
            try {
                JSONObject jo = ja.getJSONObject(i);

                if (jo.getInt("id") == rewardId) {
                    currentReward = jo;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no matching reward the layout is shown but none of the fields are set, so the
        // redeem button is turned off.
        if (currentReward == null) {
            findViewById(R.id.redeemButton).setEnabled(false);
            return;
        }

        // If "type" or "amount" is missing, the exception is only printed and the field keeps its
        // earlier value.
        try {
            rewardType = currentReward.getString("type");
            rewardAmount =  currentReward.getString("amount");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView rewardNameTextView = findViewById(R.id.rewardNameTextView);
        // The string resource name is built from the type, e.g. type "bitcoin" looks up
        // "reward_bitcoin_singular".
        String rewardName = getString(getResources().getIdentifier("reward_" + rewardType + "_singular", "string", getPackageName()));

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(AppState.getInstance().getUser().getFirstName());

        accountEditText = findViewById(R.id.accountEditText);
        String value;

        // For "bitcoin" the raw amount is shown; every other type passes it through the
        // common_amount format string, e.g. amount "5" fills that format and the singular name
        // follows after a space.
        if (rewardType.equals("bitcoin")) {
            value = String.valueOf(rewardAmount);
        } else {
            value = String.format(getString(R.string.common_amount), rewardAmount);
        }

        rewardNameTextView.setText(value + " " + rewardName);

        ImageView imageView = findViewById(R.id.countryImageView);
        // The drawable is found by name in the same way, e.g. "bg_card_bitcoin_redeem" for type
        // "bitcoin".
        imageView.setImageResource(getResources().getIdentifier("bg_card_" + this.rewardType + "_redeem", "drawable", getPackageName()));

        TextView rewardInfoTextView = findViewById(R.id.rewardInfoTextView);

        // Only "bitcoin" gets the crypto hint and info text; every other type falls to the
        // "paypal" setup with the user's saved paypal account prefilled.
        if (rewardType.equals("bitcoin")) {
            String hint = getString(R.string.redeem_screen_bitcoin_hint, currentConfig.getCryptoExchange());
            accountEditText.setHint(hint);
            paymentMethod = "bitcoin";

            String text = getString(R.string.redeem_screen_bitcoin_info, currentConfig.getCryptoExchange(), currentConfig.getCryptoExchange(), currentConfig.getCryptoWeb());

            // Highlight the exchange web address inside the info text
            int start = text.indexOf(currentConfig.getCryptoWeb());
            // setSpan treats end as exclusive, so start plus the address length covers the address
            // exactly, e.g. start 20 and a 12-character address colour characters 20 to 31.
            int end = (start + currentConfig.getCryptoWeb().length());

            SpannableString ss = new SpannableString(text);
            ss.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            rewardInfoTextView.setText(ss);

        } else {
            String paypalAccount = AppState.getInstance().getUser().getPaypalAccount();

            accountEditText.setText(paypalAccount);
            accountEditText.setHint(R.string.redeem_screen_paypal_hint);
            paymentMethod = "paypal";

            rewardInfoTextView.setText(getString(R.string.redeem_screen_paypal_info));
        }

        // Looked up last, after the early return.
        redeemButton = findViewById(R.id.redeemButton);
    }

    /**
     * Checks run in order, name then account, and each failure shows a toast and returns before
     * any dialog is built.
     */
    public void onClickWithdrawButton(View view) {
        ServerSettings currentConfig = AppState.getInstance().getConfig();

        String name = nameEditText.getText().toString().trim();
        String account = accountEditText.getText().toString().replace(" ", "").toLowerCase();

        if (name.isEmpty()) {
            Toast.makeText(this, R.string.redeem_screen_name_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppUtils.isValidAccount(paymentMethod, account)) {
                if (paymentMethod.equals("paypal")) {
                    Toast.makeText(this, R.string.redeem_screen_paypal_error, Toast.LENGTH_LONG).show();
                } else if (paymentMethod.equals("bitcoin")) {
                    Toast.makeText(this, getString(R.string.redeem_screen_bitcoin_error, currentConfig.getCryptoExchange()), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.redeem_screen_email_error, Toast.LENGTH_LONG).show();
                }

                return;
            }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.redeem_dialog_the_title);

        String str;

        // The dialog text follows rewardType, so any type other than "paypal" or "bitcoin" gets
        // the card text with the usa string as its second argument.
        if (rewardType.equals("paypal")) {
            str = String.format(getString(R.string.redeem_dialog_paypal_info), account);

        } else if (rewardType.equals("bitcoin")) {
            str = String.format(getString(R.string.redeem_dialog_bitcoin_info), account);

        } else {
            str = String.format(getString(R.string.redeem_dialog_card_info), account, getString(R.string.usa));
        }

        // The Html.fromHtml overload with a mode flag exists from API 24 (N); older releases use
        // the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));

        } else {
            builder.setMessage(Html.fromHtml(str));
        }

        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is stored as typed, without the trim used in the check above.
                AppState.getInstance().getUser().setFirstName(nameEditText.getText().toString());

                // The request carries the account field's text as typed, not the space-stripped
                // lowercase form that was checked.
                ApiManager.getInstance().withdrawCash(
                        rewardId, accountEditText.getText().toString(), new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject jo, Map<String, String> map) {

                                handleWithdrawResult(jo, map);
                            }
                        }
                );

                // Disabled once the request is sent; handleWithdrawResult turns it back on only
                // for an error reply.
                redeemButton.setEnabled(false);
            }
        });

        // Cancel has no listener, so dismissing the dialog sends nothing and leaves the button
        // enabled.
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setCancelable(true);
        builder.create().show();
    }
}
