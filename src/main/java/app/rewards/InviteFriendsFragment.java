/*
 * Shows the referral screen: the rewards for inviter and invitee, an intro text, the user's
 * invitation code and a grid of sharing targets. onCreateView fills the text views from AppState's
 * config and user. A tap on the code image calls copyInviteCode. The grid is built from
 * buildPlatformItems through a SimpleAdapter, and tapping a cell passes that item's "type" to
 * shareToPlatform. shareToPlatform picks a string resource named after the platform and formats it
 * with the invite code, the invitee reward and the download link. It then copies it, opens a web
 * page or hands it to the AppUtils share helpers. Every platform resource is looked up by name at
 * runtime, so each PLATFORM_TYPES entry needs matching string and drawable resources.
 */
package app.rewards;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.yiqing.spacetreasure.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.reward.AppState;
import util.AppUtils;

/**
 * Referral [InviteFriends]
 */
public class InviteFriendsFragment extends Fragment {
    /**
     * Grid with one cell per sharing target; assigned in onCreateView and given its click listener
     * and adapter there.
     */
    private GridView platformGrid;

    /**
     * Order here is the order of the grid cells. Each value is also a string resource name for the
     * cell title, the suffix of the "ic_platform_" drawable, the suffix of the
     * "invite_screen_invite_info_" share texts and a case label in shareToPlatform.
     */
    private static final String[] PLATFORM_TYPES = {"facebook", "twitter", "instagram", "more"};

    /**
     * Shared by the facebook, instagram and "more" paths so the formatted invite text is on the
     * clipboard before the target is opened; always ends with the long "invite info copied" toast.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getContext(), R.string.invite_screen_invite_info_copied, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds one HashMap per platform with keys "type", "title" and "img". The adapter binds
     * "title" and "img" to the cell's views, and the grid listener reads "type" back.
     * getIdentifier gives 0 for a missing resource name, and getString then throws.
     */
    private List<Map<String, Object>> buildPlatformItems() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < PLATFORM_TYPES.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("type", PLATFORM_TYPES[i]);
            // The title resource is named exactly like the platform, e.g. "facebook" resolves
            // R.string.facebook.
            item.put("title", getResources().getString(getResources().getIdentifier(PLATFORM_TYPES[i], "string", getContext().getPackageName())));
            // Stores the drawable id as an Integer, e.g. "twitter" gives ic_platform_twitter,
            // which SimpleAdapter sets as the ImageView's resource.
            item.put("img", getResources().getIdentifier("ic_platform_" + PLATFORM_TYPES[i], "drawable", getContext().getPackageName()));
            data.add(item);
        }
        return data;
    }

    /**
     * 分享游戏到指定平台
     *
     * @param platform 平台名字
     */
    private void shareToPlatform(String platform) {
        // Starts from the "_not_kai_fang" text variant, e.g.
        // invite_screen_invite_info_twitter_not_kai_fang, and switches to the plain variant only
        // when isAutoFlyAllowed is true.
        String shareString = getResources().getString(getResources().getIdentifier("invite_screen_invite_info_" + platform + "_not_kai_fang",
                "string", getContext().getPackageName()));
        if (AppState.getInstance().isAutoFlyAllowed()) {
            shareString = getResources().getString(getResources().getIdentifier("invite_screen_invite_info_" + platform,
                    "string", getContext().getPackageName()));
        }
        // These four values are the format arguments for the share text; which of them each
        // platform passes differs per case below.
        String shareLink = AppState.getInstance().getConfig().getAppDownloadUrl();
        String imageLink = AppState.getInstance().getDevice().getShareImageLink();
        String inviteCode = AppState.getInstance().getUser().getInvitation();
        int rewardFriend = AppState.getInstance().getConfig().getInviteeReward();

        switch (platform) {
            case "facebook":
                // Only the invite code and invitee reward are formatted in and copied; the feed
                // dialog URL carries just the download link and a picture.
                copyToClipboard(String.format(shareString, inviteCode, rewardFriend));
                // The picture in the feed dialog URL depends on isAutoFlyAllowed in the same way
                // as the share text; the result is opened through AppUtils.openUrl.
                String sharePluginPage = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=" + shareLink
                        + "&picture=https://static.cdn.example/treasurehunt/share/img_share_facebook_not_kf.jpg";
                if (AppState.getInstance().isAutoFlyAllowed()) {
                    sharePluginPage = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=" + shareLink
                        + "&picture=https://static.cdn.example/treasurehunt/share/img_share_facebook.jpg";
                }
                AppUtils.openUrl(getContext(), sharePluginPage);
                break;
            case "twitter":
                // The text is formatted with code, reward and link, and the result is used as a
                // format string again with the same three values.
                shareString = String.format(String.format(shareString, inviteCode, rewardFriend, shareLink),
                    AppState.getInstance().getUser().getInvitation(),
                    AppState.getInstance().getConfig().getInviteeReward(),
                    shareLink);
                // With the Twitter app installed, text and a raw image (chosen by
                // isAutoFlyAllowed) go to that package; otherwise the text is appended to a
                // tweet-intent web URL and opened.
                if (AppUtils.isAppInstalled(getContext(), "com.twitter.android")) {
                    if (AppState.getInstance().isAutoFlyAllowed()) {
                        AppUtils.shareWithImage(getContext(), R.raw.img_invite, shareString, imageLink, "com.twitter.android");
                    } else {
                        AppUtils.shareWithImage(getContext(), R.raw.img_invite_not_kai_fang, shareString, imageLink, "com.twitter.android");
                    }
                } else {
                    String twitterUrl = "http://twitter.com/intent/tweet/?text=" + shareString;
                    AppUtils.openUrl(getContext(), twitterUrl);
                }
                break;
            case "more": {
                // Formatted once, copied, then shared with an empty package name instead of a
                // specific app; the raw image here is img_invite whatever isAutoFlyAllowed is.
                shareString = String.format(shareString, inviteCode, rewardFriend, shareLink);
                copyToClipboard(shareString);
                AppUtils.shareWithImage(getContext(), R.raw.img_invite, shareString, imageLink, "");
                break;
            }
            case "instagram": {
                // Formatted twice like the Twitter text, but with only the invite code and invitee
                // reward.
                shareString = String.format(String.format(shareString, inviteCode, rewardFriend),
                    AppState.getInstance().getUser().getInvitation(),
                    AppState.getInstance().getConfig().getInviteeReward());

                // Only when Instagram is installed is the text copied and shared with an image
                // picked by isAutoFlyAllowed; otherwise a toast fills "Instagram" into the
                // need-install message.
                if (AppUtils.isAppInstalled(getContext(), "com.instagram.android")) {
                    copyToClipboard(shareString);
                    if (AppState.getInstance().isAutoFlyAllowed()) {
                        AppUtils.shareWithImage(getContext(), R.raw.img_invite_instagram, shareString, imageLink, "com.instagram.android");
                    } else {
                        AppUtils.shareWithImage(getContext(), R.raw.img_invite_instagram_not_kai_fang, shareString, imageLink, "com.instagram.android");
                    }
                } else {
                    String needInstallAppTip = String.format(getResources().getString(R.string.invite_screen_need_install_app), "Instagram");
                    Toast.makeText(getContext(), needInstallAppTip, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Copies only the user's invitation code, not the formatted invite text, and shows its own
     * "code copied" toast.
     */
    public void copyInviteCode(View view) {
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", AppState.getInstance().getUser().getInvitation());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getContext(), R.string.invite_screen_invite_code_copied, Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        // 给自己的奖励
        TextView inviteRewardMineText = (TextView) view.findViewById(R.id.inviteRewardMineTextView);
        // The inviter reward is shown as a bare number, while the invitee reward and code limit
        // below are inserted into format strings.
        inviteRewardMineText.setText(String.valueOf(AppState.getInstance().getConfig().getInviterReward()));
        // 给朋友的奖励
        TextView inviteRewardFriendText = (TextView) view.findViewById(R.id.inviteRewardFriendTextView);
        inviteRewardFriendText.setText(String.format(getResources().getString(R.string.invite_screen_reward_friend),
                String.valueOf(AppState.getInstance().getConfig().getInviteeReward())));
        // 分享说明
        TextView inviteIntroDetailText = view.findViewById(R.id.inviteIntroDetailTextView);
        inviteIntroDetailText.setText(String.format(getResources().getString(R.string.invite_screen_intro_detail),
                String.valueOf(AppState.getInstance().getConfig().getInputCodeLimitPoints())));

        // 邀请码
        TextView inviteCodeText = (TextView) view.findViewById(R.id.inviteCodeTextView);
        inviteCodeText.setText(AppState.getInstance().getUser().getInvitation());
        // 拷贝邀请码
        ImageView codeBgImage = (ImageView) view.findViewById(R.id.codeBgImageView);
        codeBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyInviteCode(v);
            }
        });

        // 分享按钮列表
        platformGrid = (GridView) view.findViewById(R.id.invitePlatformList);
        // The item read back is the HashMap built in buildPlatformItems, so the cast and the
        // "type" lookup hold for every cell.
        platformGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap item = (HashMap) parent.getItemAtPosition(position);
                String platformType = (String) item.get("type");
                shareToPlatform(platformType);
            }
        });
        // Keys and view ids pair by index: "title" fills titleTextView and "img" fills
        // iconImageView in each list_view_referral_platform cell.
        String adapterKeys[] = new String[]{"title", "img"};
        int adapterViewIds[] = new int[]{R.id.titleTextView, R.id.iconImageView};
        SimpleAdapter adapter = new SimpleAdapter(getContext(), buildPlatformItems(), R.layout.list_view_referral_platform, adapterKeys, adapterViewIds);
        platformGrid.setAdapter(adapter);

        return view;
    }
}
