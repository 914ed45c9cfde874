/*
 * Shows a redeem screen for a reward given as a "country:type:amount" spec, shows its point cost
 * against the user's balance, and sends the redemption. onInitialize splits the spec, labels the
 * screen, and picks a payment method per type: "paypal", "bitcoin", or "email" for "free_fire" and
 * any other type. It marks the balance red when the cost from getHongbaoClicks is above the user's
 * points. onClickWithdrawButton repeats that points check, validates name and account, confirms in
 * a dialog, lowers the local points value, and calls ApiManager.withdrawTreasure with the whole
 * spec. handleWithdrawResult re-enables the button on an error reply or closes with result 1.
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

import org.json.JSONObject;

import analytics.ApiManager;
import analytics.ResponseCallback;
import app.reward.AppState;
import app.reward.ServerSettings;
import app.reward.UserRewards;
import app.rewards.BaseActivity;
import util.AppUtils;

public class WithdrawRewardsActivity extends BaseActivity {

    /**
     * The whole spec string, sent unchanged to withdrawTreasure.
     */
    private String rewardSpec;
    /**
     * Spec parts 0, 1 and 2; together they are the key passed to getHongbaoClicks.
     */
    private String rewardCountry;
    private String rewardType;
    private String rewardAmount;
    private String paymentMethod;

    private TextView nameEditText;
    private TextView accountEditText;
    private Button redeemButton;
    private TextView costTextView;
    private TextView balanceTextView;
    
    /**
     * An "error" key re-enables the redeem button; any other reply sets result 1 and closes the
     * screen.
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
        setContentView(R.layout.activity_withdraw_rewards);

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

        // The reward spec has the form country:type:amount
        rewardSpec = getIntent().getStringExtra("reward");
        // A spec with fewer than three parts makes result[2] throw ArrayIndexOutOfBoundsException.
        String[] result = rewardSpec.split(":");

        rewardCountry = result[0];
        rewardType = result[1];
        rewardAmount = result[2];

        TextView rewardNameTextView = findViewById(R.id.rewardNameTextView);
        String rewardName = getString(getResources().getIdentifier("reward_" + this.rewardType + "_singular", "string", getPackageName()));

        String value;

        // e.g. "free_fire" with amount "100" shows "100" and the singular name, while "paypal"
        // with "5" shows common_amount filled with "5".
        if (this.rewardType.equals("free_fire") || this.rewardType.equals("bitcoin")) {
            value = String.valueOf(rewardAmount);

        } else {
            value = String.format(getString(R.string.common_amount), rewardAmount);
        }

        rewardNameTextView.setText(value + " " + rewardName);

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(AppState.getInstance().getUser().getFirstName());

        accountEditText = findViewById(R.id.accountEditText);

        ImageView imageView = findViewById(R.id.countryImageView);
        imageView.setImageResource(getResources().getIdentifier("bg_card_" + this.rewardType + "_redeem", "drawable", getPackageName()));

        TextView rewardCountryInfoTextView = findViewById(R.id.rewardCountryInfoTextView);

        // Every branch below either hides this view or overwrites this text.
        rewardCountryInfoTextView.setText(String.format(getString(R.string.redeem_screen_reward_country_info), AppUtils.getCountryName(rewardCountry) ));

        TextView rewardInfoTextView = findViewById(R.id.rewardInfoTextView);



        // Each branch sets the prefill, hint, paymentMethod and info text for its type.
        if (this.rewardType.equals("paypal")) {
            String paypalAccount = AppState.getInstance().getUser().getPaypalAccount();

            accountEditText.setText(paypalAccount);
            accountEditText.setHint(R.string.redeem_screen_paypal_hint);
            paymentMethod = "paypal";

            rewardCountryInfoTextView.setVisibility(View.GONE);
            rewardInfoTextView.setText(getString(R.string.redeem_screen_paypal_info));

        } else if (this.rewardType.equals("free_fire")) {
            // Prefilled from the saved paypal account value, while the check uses the "email"
            // rule.
            String email = AppState.getInstance().getUser().getPaypalAccount();

            accountEditText.setText(email);
            accountEditText.setHint(R.string.redeem_screen_email_hint);
            paymentMethod = "email";

            rewardCountryInfoTextView.setText(getString(R.string.redeem_screen_reward_country_info, getString(R.string.global)));
            rewardInfoTextView.setText(getString(R.string.redeem_screen_gift_card_info));

        } else if (this.rewardType.equals("bitcoin")) {
            rewardCountryInfoTextView.setVisibility(View.GONE);
            ServerSettings config = AppState.getInstance().getConfig();

            String hint = getString(R.string.redeem_screen_bitcoin_hint, config.getCryptoExchange());
            accountEditText.setHint(hint);
            paymentMethod = "bitcoin";

            String text = getString(R.string.redeem_screen_bitcoin_info, config.getCryptoExchange(), config.getCryptoExchange(), config.getCryptoWeb());

            // Highlight the exchange web address inside the info text
            int start = text.indexOf(config.getCryptoWeb());
            int end = (start + config.getCryptoWeb().length());

            SpannableString ss = new SpannableString(text);
            ss.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            rewardInfoTextView.setText(ss);

        } else {
            // Any other type is handled as a gift card: the user's email is prefilled, the method
            // is "email", and the country line names the usa string.
            String email = AppState.getInstance().getUser().getEmail();

            accountEditText.setText(email);
            accountEditText.setHint(R.string.redeem_screen_email_hint);
            paymentMethod = "email";

            // Shown explicitly, since only this branch and "free_fire" keep the country line.
            rewardCountryInfoTextView.setVisibility(View.VISIBLE);

            rewardCountryInfoTextView.setText(getString(R.string.redeem_screen_reward_country_info, getString(R.string.usa)));
            rewardInfoTextView.setText(getString(R.string.redeem_screen_gift_card_info));
        }

        redeemButton = findViewById(R.id.redeemButton);


        ServerSettings currentConfig = AppState.getInstance().getConfig();
        UserRewards user = AppState.getInstance().getUser();

        costTextView = findViewById(R.id.costTextView);

        // Point cost for this country, type and amount; onClickWithdrawButton reads it again from
        // the config rather than keeping this value.
        int clicks = currentConfig.getHongbaoClicks(rewardCountry, rewardType, rewardAmount);

        String costText = getString(R.string.common_cost, AppUtils.formatNumber(clicks));
        costTextView.setText(costText);

        balanceTextView = findViewById(R.id.balanceTextView);
        String balanceText = getString(R.string.common_balance, AppUtils.formatNumber(user.getPoints()));
        balanceTextView.setText(balanceText);

        // Red marks the shortfall only; the button stays enabled and the click handler blocks the
        // request.
        if (clicks > user.getPoints()) {
            balanceTextView.setTextColor(Color.RED);
        }
    }

    /**
     * Checks run in order points, name, account; each failure shows a toast and returns before any
     * dialog.
     */
    public void onClickWithdrawButton(View view) {
        ServerSettings currentConfig = AppState.getInstance().getConfig();
        UserRewards user = AppState.getInstance().getUser();

        int clicks = currentConfig.getHongbaoClicks(rewardCountry, rewardType, rewardAmount);

        // Equal counts pass, e.g. 500 points against a cost of 500 goes on to the name check.
        if (user.getPoints() < clicks) {
            Toast.makeText(this, R.string.redeem_screen_not_enough_miles, Toast.LENGTH_LONG).show();

            return;
        }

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

        // The dialog text follows rewardType; "free_fire" gets the card text with the global
        // string, and other card types get it with the usa string.
        if (rewardType.equals("paypal")) {
            str = String.format(getString(R.string.redeem_dialog_paypal_info), account);

        } else if (rewardType.equals("bitcoin")) {
            str = String.format(getString(R.string.redeem_dialog_bitcoin_info), account);

        } else if (rewardType.equals("free_fire")) {
            str = String.format(getString(R.string.redeem_dialog_card_info), account, getString(R.string.global));

        } else {
            str = String.format(getString(R.string.redeem_dialog_card_info), account, getString(R.string.usa));
        }

        // The mode-flag overload of Html.fromHtml exists from API 24 (N); older releases use the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));

        } else {
            builder.setMessage(Html.fromHtml(str));
        }

        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                AppState.getInstance().getUser().setFirstName(nameEditText.getText().toString());
                // The account is stored under rewardType as typed, not in the cleaned form that
                // was checked.
                AppState.getInstance().getUser().setPaypalOrEmail(rewardType, accountEditText.getText().toString());

                // The local points value is lowered before the request is sent, e.g. a balance of
                // 1200 and a cost of 500 leave 700.
                user.setPointsValue(user.getPointsBalance() - clicks);

                ApiManager.getInstance().withdrawTreasure(
                        rewardSpec, accountEditText.getText().toString(), new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject jo, Map<String, String> map) {

                                handleWithdrawResult(jo, map);
                            }
                        }
                );

                // Disabled after sending; only an error reply turns it back on.
                redeemButton.setEnabled(false);
            }
        });

        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setCancelable(true);
        builder.create().show();
    }
}
