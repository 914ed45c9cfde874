/*
 * Screen where the user types an invite code to claim the invitee reward. The intro text is filled
 * in from the server config's invitee reward, inviter reward and input-code limit. On submit the
 * code is checked locally and the inputs are locked while the request runs. showInviteResult then
 * unlocks them on an error response, or replaces the intro with the reward message.
 */
package com.quavifen.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.yiqing.spacetreasure.R;

import java.util.Map;

import org.json.JSONObject;

import app.rewards.BaseActivity;

import app.reward.AppState;
import app.reward.ServerSettings;

import util.AppUtils;
import util.MaskTransformationMethod;

import analytics.ApiManager;
import analytics.ResponseCallback;

// 获取邀请奖励
public class GetInviteRewardsActivity extends BaseActivity {

	private Button okButton;
	private EditText inviteCodeEditText;
	private TextView infoTextView;

	/**
	 * An "error" key re-enables the inputs so the user can try again; otherwise they stay disabled
	 * and the text shows the invitee reward amount.
	 */
	private void showInviteResult(JSONObject response) {
		if (response.has("error")) {
			okButton.setEnabled(true);
			inviteCodeEditText.setEnabled(true);
		} else {
			String intro = getResources().getString(R.string.input_invite_code_screen_intro_got_reward);
			String text = String.format(intro, String.valueOf(AppState.getInstance().getConfig().getInviteeReward()));
			infoTextView.setText(text);
		}
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		setContentView(R.layout.activity_get_invite_rewards);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.input_invite_code_screen_title);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		inviteCodeEditText = findViewById(R.id.inviteCodeTextView);
		inviteCodeEditText.setTransformationMethod( new MaskTransformationMethod() );
		okButton = findViewById(R.id.okButton);
		infoTextView = findViewById(R.id.infoTextView);
		String intro = getResources().getString(R.string.input_invite_code_screen_intro);
		ServerSettings config = AppState.getInstance().getConfig();
		// The format string's three placeholders take, in order, the invitee reward, the inviter
		// reward and the input-code limit, each passed as a string.
		String text = String.format(intro,
				String.valueOf(config.getInviteeReward()),
				String.valueOf(config.getInviterReward()),
				String.valueOf(config.getInputCodeLimitPoints()));
		infoTextView.setText(text);
	}

	public void onClickSubmitButton(View view) {
		String inviteCode = inviteCodeEditText.getText().toString();
		int error = AppUtils.validateInviteCode(inviteCode);
		// The validator returns 0 for a code to submit and 1 or 2 for the two error toasts below;
		// any other value does nothing.
		switch (error) {
			case 0: {
				// Inputs stay disabled until the response arrives, which blocks repeat submissions
				// while the request is running.
				okButton.setEnabled(false);
				inviteCodeEditText.setEnabled(false);
				ApiManager.getInstance().getInviteReward(inviteCode, new ResponseCallback() {
					@Override
					public void onResponse(JSONObject payload, Map<String, String> params) {
						showInviteResult(payload);
					}
				});
			}
			break;
			case 1: {
				Toast.makeText(GetInviteRewardsActivity.this, R.string.input_invite_code_screen_error_invite_code_invalid, Toast.LENGTH_LONG).show();
			}
			break;
			case 2: {
				Toast.makeText(GetInviteRewardsActivity.this, R.string.input_invite_code_screen_error_my_invite_code, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
