/*
 * Builds and runs a full-screen popup dialog for a single ad item, with one of two view trees
 * assembled in code depending on orientation. The reward button calls joinCampaign, which shows a
 * loading dialog and posts a JSON join request. The network reply comes back through
 * onNetResponseListener with job flag 1 and is routed to handleJoinResponse. That method dismisses
 * the loading dialog, then either opens the returned redirect URL or reports the outcome in a
 * confirm dialog. Close actions go through close() or dismiss(), and close() may first open the
 * campaign link when the landscape checkbox is selected.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.adpopcorn.activity.widget.ToggleCheckBox;
import com.igaworks.adpopcorn.cores.AssetImageLoader;
import com.igaworks.adpopcorn.cores.SdkManager;
import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.common.AdPopcornLogger;
import com.igaworks.adpopcorn.cores.common.DensityUtil;
import com.igaworks.adpopcorn.cores.common.ImageDownloader;
import com.igaworks.adpopcorn.cores.common.NetworkUtil;
import com.igaworks.adpopcorn.cores.common.Strings;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.cores.model.AdItem;
import com.igaworks.adpopcorn.cores.model.JoinResponse;
import com.igaworks.adpopcorn.cores.network.NetworkController;
import com.igaworks.adpopcorn.style.StyleManager;
import com.igaworks.util.RecycleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Dialog that is also its own network listener, so join replies arrive back on this instance.
 * The landscape and portrait builders share the gradients created in onCreate and the loading and
 * confirm dialog fields.
 */
public class PopupAdDialog extends Dialog implements NetworkController.NetResponseListener {

    private final String _logTag = "APPopupAdDialog";

    /**
     * Kept as passed in; showLoading casts it to Activity, so a non-Activity context means no
     * loading dialog is ever shown.
     */
    private Context _context;
    private AdItem _adItem;
    /**
     * Decides once, in onCreate, which of the two layout builders supplies the content view.
     */
    private boolean _landscape;

    /**
     * Created in onCreate before any layout is built; the portrait overlay uses it as its
     * background.
     */
    private GradientDrawable _imageGradient;
    /**
     * Landscape counterpart of _imageGradient; same shape, but it fades only to a partly
     * transparent black.
     */
    private GradientDrawable _overlayGradient;
    /**
     * One drawable instance shared by whichever reward button gets built.
     */
    private GradientDrawable _rewardButtonBackground;

    /**
     * Only buildLandscapeLayout assigns this, so it stays null in portrait mode and close() then
     * skips opening the link.
     */
    private ToggleCheckBox _checkBox;
    /**
     * Created lazily on the first join and reused for later taps.
     */
    private NetworkController _networkController;
    private Strings _strings;


    /**
     * Holds at most one loading dialog; dismissLoading nulls it so repeated dismiss calls are
     * harmless.
     */
    private PopupDialogs.LoadingDialog loadingDialog;
    /**
     * Holds at most one confirm dialog; showConfirm dismisses any visible one before creating the
     * next.
     */
    private PopupDialogs.ConfirmDialog confirmDialog;

    /**
     * Only stores its arguments. The view tree is not built until onCreate, so _adItem must be
     * non-null by then because both builders read it without a check.
     */
    public PopupAdDialog(Context context, int theme, boolean landscape, AdItem adItem) {
        super(context, theme);
        _context = context;
        _landscape = landscape;
        _adItem = adItem;
    }

    /**
     * Runs on each stop and hands the whole decor view tree, including the downloaded images, to
     * RecycleUtils so its resources are released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    }

    /**
     * Lets the popup appear over the lock screen only when the SDK flag is on; the lookup default
     * of false keeps the flag off when the setting is absent.
     */
    @Override
    public void onAttachedToWindow() {
        if(SdkManager.getInstance().isFlagEnabled(_context, "adpopcorn_sdk_flag", "use_flag_show_When_locked_sp", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Order matters here: the window attributes, the Strings instance and all three gradients must
     * exist before a layout builder runs, because the builders read _strings and attach the
     * gradients as backgrounds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window's attributes as a whole, keeping only
        // dim-behind at 0.85, which darkens whatever lies under the dialog to 15% of its
        // brightness.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.85f;
        getWindow().setAttributes(layoutParams);


        // 텍스트 초기화 (로컬라이즈드)
        _strings = Strings.getInstance(_context);

        // 그라디언트 OBJ 초기화
        _imageGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT, Color.BLACK });
        // A linear top-to-bottom fade from transparent to opaque black, so overlay text stays
        // readable over the lower part of the image.
        _imageGradient.setShape(GradientDrawable.RECTANGLE);
        _imageGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // The 0xCC alpha is 204 of 255, about 80% opacity, so the landscape overlay never fully
        // hides the image beneath it.
        _overlayGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT, 0xCC000000 });
        _overlayGradient.setShape(GradientDrawable.RECTANGLE);
        _overlayGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // 리워드 버튼 그라디언트 초기화
        _rewardButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_BG_COLOR"),
                StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_BG_COLOR")
        });
        // Both gradient stops use the same style color, which gives a solid fill; the drawable is
        // used only for its rounded corners.
        _rewardButtonBackground.setShape(GradientDrawable.RECTANGLE);
        _rewardButtonBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // A 2dp corner radius converted to pixels for the current screen density.
        _rewardButtonBackground.setCornerRadius(DensityUtil.dp(_context, 2));


        // 세로모드, 가로모드에서 각기 다른 레이아웃을 빌드함
        if(_landscape) {
            // The returned view tree becomes the entire dialog content, and each builder attaches
            // the shared click handlers.
            setContentView(buildLandscapeLayout());
        } else {
            setContentView(buildPortraitLayout());
        }
    }

    /**
     * Called only from onNetResponseListener for job flag 1. The server error flag is checked
     * first, then a non-empty result body is parsed as JSON, and a null response or empty body
     * falls through to the invalid message.
     */
    private void handleJoinResponse(JoinResponse response) {
        // Clears the spinner before any follow-up UI, so the confirm dialog or the launched
        // activity does not sit behind it.
        dismissLoading();

        if (response != null && response.hasError()) {

            showConfirm(_strings.errorTitle, _strings.errorMessage);

        } else if (response != null && response.getResult().length() > 0) {
            // Any JSONException from a missing or mistyped key below drops to the generic error
            // confirm.
            try {
                AdPopcornLogger.log(_context, _logTag, "callbackJoinPopupAd result = " + response.getResult(), 3);
                // The body must be a JSON object; a non-JSON string throws here and shows the
                // error message.
                JSONObject resultJson = new JSONObject(response.getResult());

                // Result, ResultMsg and ResultCode are all required, since the typed getters throw
                // when a key is absent.
                boolean result  = resultJson.getBoolean("Result");
                String  message = resultJson.getString("ResultMsg");
                int     code    = resultJson.getInt("ResultCode");
                String  redirectURL = "";
                // RedirectURL is optional; an absent or JSON-null value leaves the empty string in
                // place.
                if (resultJson.has("RedirectURL") && !resultJson.isNull("RedirectURL"))
                    redirectURL = resultJson.getString("RedirectURL");

                if (result) {
                    AdPopcornLogger.log(_context, _logTag, "callbackJoinPopupAd success, redirectURL = " + redirectURL, 3);

                    dismissLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The URL is handed as-is to an ACTION_VIEW intent, so the system picks the
                    // app that opens it.
                    intent.setData(Uri.parse(redirectURL));
                    try {
                        // A failure to start the activity is reported with the network error text
                        // rather than escaping this method.
                        _context.startActivity(intent);
                    } catch (Exception e) {
                        showConfirm(_strings.resultTitle, _strings.networkErrorMessage);
                    }
                } else {
                    // Codes 999 and 1000 get the SDK's own reward-failed text; any other failure
                    // code shows the server's ResultMsg verbatim.
                    if (code == 999 || code == 1000) {
                        showConfirm(_strings.resultTitle, _strings.rewardFailedMessage);
                    } else {
                        showConfirm(_strings.resultTitle, message);
                    }
                }
            } catch (JSONException e) {
                showConfirm(_strings.errorTitle, _strings.errorMessage);
            }
        } else {
            // Reached when response is null or its result string is empty, e.g. a reply with no
            // error and length 0.
            showConfirm(_strings.invalidTitle, _strings.invalidMessage);
        }
    }

    /**
     * Shows a single-button message dialog, replacing any confirm dialog that is still visible,
     * and stores it so the button handler can dismiss it and clear the field.
     */
    private void showConfirm(String title, String message) {
        // Dismissing first keeps at most one confirm dialog on screen when replies or errors
        // arrive in quick succession.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        // The lone button is labelled with the cancel string, and its only action is to close the
        // confirm dialog.
        String confirmText = _strings.cancel;

        try {
            // The theme comes from PopupDialogs for this context, and _landscape is passed through
            // so the confirm dialog can match the popup's orientation.
            confirmDialog = new PopupDialogs.ConfirmDialog(_context, PopupDialogs.getDialogTheme(_context), title, message, -1, confirmText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            }, _landscape, false);

            // Back press and outside touches are disabled, so only the button closes it.
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        } catch (Exception e) {}
    }

    /**
     * Landscape tree: a centered 274dp image area in which the image, gradient overlay with title
     * and description, close button and translucent reward bar are stacked, plus a row underneath
     * with a checkbox and a confirm label.
     */
    private View buildLandscapeLayout() {
        String adTitle = _adItem.getTitle();
        String adDescription = _adItem.getDescription();
        String adRewardCondition = _adItem.getRewardCondition();
        String adReward = _adItem.getReward();

        int imageWidth = DensityUtil.dp(_context, 524);
        int imageAreaHeight = DensityUtil.dp(_context, 274);
        int imageHeight = DensityUtil.dp(_context, 274);
        int overlayWidth = DensityUtil.dp(_context, 524);
        // The overlay is 204dp tall and sits 70dp above the bottom, the bar's height, so 204 + 70
        // = 274 fills the image area exactly, with the text directly over the bar.
        int overlayHeight = DensityUtil.dp(_context, 204);
        int bottomBarWidth = DensityUtil.dp(_context, 524);
        int bottomBarHeight = DensityUtil.dp(_context, 70);
        int rewardButtonWidth = DensityUtil.dp(_context, 492);
        int rewardButtonHeight = DensityUtil.dp(_context, 42);
        int bottomRowHeight = DensityUtil.dp(_context, 24);

        // body (래퍼)
        LinearLayout body = new LinearLayout(_context.getApplicationContext());
        // Vertical with centered gravity, so the image area and bottom row are centered together
        // in the dialog.
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.setGravity(Gravity.CENTER);

        // imageArea
        FrameLayout imageArea = new FrameLayout(_context.getApplicationContext());
        // Full width but a fixed height; children inside are then centered horizontally at their
        // own fixed widths.
        LinearLayout.LayoutParams imageAreaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageAreaHeight);
        imageAreaParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageArea.setLayoutParams(imageAreaParams);

        body.addView(imageArea);


        // imageView
        ImageView imageView = new ImageView(_context.getApplicationContext());
        // Same height as the area, 274dp, so the image covers the full area and CENTER_CROP trims
        // whatever does not fit the 524 by 274 box.
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        imageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Loads the landscape image URL asynchronously into the view, with a decode size passed in
        // pixels.
        ImageDownloader.display(_context, _adItem.getLandscapeImageUrl(), imageView, DensityUtil.dp(_context, 300), DensityUtil.dp(_context, 325), null);
        imageView.setLayoutParams(imageViewParams);
        imageArea.addView(imageView);


        // overlay
        LinearLayout overlay = new LinearLayout(_context.getApplicationContext());
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(overlayWidth, overlayHeight);
        overlayParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // This bottom margin is what lifts the overlay off the bottom edge so it ends where the
        // bar starts.
        overlayParams.bottomMargin = bottomBarHeight;
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.BOTTOM);
        overlay.setBackgroundDrawable(_overlayGradient);
        overlay.setLayoutParams(overlayParams);
        imageArea.addView(overlay);

        // close button area
        LinearLayout closeButtonArea = new LinearLayout(_context.getApplicationContext());
        // Added after the overlay with the same 524 by 204 size at the top, so it is drawn above
        // the overlay and receives touches there first.
        FrameLayout.LayoutParams closeButtonAreaParams = new FrameLayout.LayoutParams(overlayWidth, overlayHeight);
        closeButtonAreaParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        closeButtonArea.setOrientation(LinearLayout.VERTICAL);
        // Right and top gravity puts the 32dp close button in the top-right corner, 4dp in from
        // each edge.
        closeButtonArea.setGravity(Gravity.RIGHT | Gravity.TOP);
        closeButtonArea.setLayoutParams(closeButtonAreaParams);
        imageArea.addView(closeButtonArea);

        // close button
        ImageView closeButton = new ImageView(_context.getApplicationContext());
        LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(DensityUtil.dp(_context, 32), DensityUtil.dp(_context, 32));
        closeButtonParams.topMargin = DensityUtil.dp(_context, 4);
        closeButtonParams.rightMargin = DensityUtil.dp(_context, 4);
        closeButtonParams.gravity = Gravity.RIGHT | Gravity.TOP;
        closeButton.setLayoutParams(closeButtonParams);
        AssetImageLoader.load(_context, "igaworks/adpopcorn/res/igaw_ap_tcpa_close_button.png", closeButton, false);
        // Goes through close(), so the campaign link is opened first when the checkbox is
        // selected.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        closeButtonArea.addView(closeButton);

        TextView title = new TextView(_context.getApplicationContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Single-line text with end ellipsis, taking its size and color from StyleManager keys;
        // the description below uses the same pattern but its own keys.
        TextStyler.apply(title, adTitle, StyleManager.getInstance().getValue("POPUP_AD_TITLE_TEXT_SIZE_DP"), 0, StyleManager.getInstance().getValue("POPUP_AD_TITLE_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, true, 0d);
        title.setPadding(DensityUtil.dp(_context, 15), 0, DensityUtil.dp(_context, 15), DensityUtil.dp(_context, 4));
        title.setGravity(Gravity.LEFT);
        overlay.addView(title);


        TextView description = new TextView(_context.getApplicationContext());
        description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextStyler.apply(description, adDescription, StyleManager.getInstance().getValue("POPUP_AD_DESC_TEXT_SIZE_DP"), 0, StyleManager.getInstance().getValue("POPUP_AD_DESC_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        description.setPadding(DensityUtil.dp(_context, 15), 0, DensityUtil.dp(_context, 15), 0);
        description.setGravity(Gravity.LEFT);
        overlay.addView(description);


        // bottom bar
        LinearLayout bottomBar = new LinearLayout(_context.getApplicationContext());
        // The vertical position comes from the BOTTOM gravity, which holds the 70dp bar flush
        // against the bottom of the image area.
        FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(bottomBarWidth, bottomBarHeight);
        bottomBarParams.topMargin = overlayHeight;
        bottomBarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_HORIZONTAL);
        // 80% opaque black, matching the overlay's lower end so the fade runs into the bar without
        // a visible seam.
        bottomBar.setBackgroundColor(Color.parseColor("#cc000000"));
        bottomBar.setLayoutParams(bottomBarParams);
        imageArea.addView(bottomBar);


        // reward button
        LinearLayout rewardButton = new LinearLayout(_context.getApplicationContext());
        // 492dp inside a 524dp bar leaves 16dp on each side; with 42dp of height in a 70dp bar,
        // centering leaves 14dp above and below.
        LinearLayout.LayoutParams rewardButtonParams = new LinearLayout.LayoutParams(rewardButtonWidth, rewardButtonHeight);
        rewardButtonParams.gravity = Gravity.CENTER;
        rewardButton.setOrientation(LinearLayout.HORIZONTAL);
        rewardButton.setLayoutParams(rewardButtonParams);
        rewardButton.setBackgroundDrawable(_rewardButtonBackground);
        rewardButton.setGravity(Gravity.CENTER_VERTICAL);
        // Every tap on the button starts a new join request; nothing here blocks repeat taps apart
        // from the non-cancelable loading dialog that appears.
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinCampaign();
            }
        });
        bottomBar.addView(rewardButton);

        // 리워드 완료 조건 아이콘
        ImageView rewardConditionIcon = new ImageView(_context.getApplicationContext());
        LinearLayout.LayoutParams rewardConditionIconParams = new LinearLayout.LayoutParams(DensityUtil.dp(_context, 18), DensityUtil.dp(_context, 18));
        rewardConditionIconParams.leftMargin = DensityUtil.dp(_context, 15);
        rewardConditionIconParams.rightMargin = DensityUtil.dp(_context, 6);
        rewardConditionIconParams.gravity = Gravity.CENTER_VERTICAL;
        rewardConditionIcon.setLayoutParams(rewardConditionIconParams);
        AssetImageLoader.load(_context, "igaworks/adpopcorn/res/igaw_ap_tcpa_ic_download_circle.png", rewardConditionIcon, false);
        rewardConditionIcon.setColorFilter(StyleManager.getInstance().getValue("LANDSCAPE_POPUP_AD_REWARD_CONDITION_ICON_COLOR"), PorterDuff.Mode.MULTIPLY);
        rewardButton.addView(rewardConditionIcon);

        // 리워드 완료 조건 텍스트
        TextView rewardConditionText = new TextView(_context.getApplicationContext());
        rewardConditionText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextStyler.apply(rewardConditionText, adRewardCondition, 12, 0, StyleManager.getInstance().getValue("LANDSCAPE_POPUP_AD_REWARD_CONDITION_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        rewardConditionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rewardConditionText.setIncludeFontPadding(false);
        rewardButton.addView(rewardConditionText);

        // 리워드 달성 금액
        TextView rewardAmountText = new TextView(_context.getApplicationContext());
        // Zero width with weight 1 makes the amount take all spare width, pushing the unit label
        // and chevron to the right end of the button.
        rewardAmountText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        TextStyler.apply(rewardAmountText, "+" + adReward, 16, 0, StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, true, 0d);
        rewardAmountText.setPadding(DensityUtil.dp(_context, 12), 0, DensityUtil.dp(_context, 12), 0);
        rewardAmountText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rewardButton.addView(rewardAmountText);

        // 리워드 달성 금액 유닛
        TextView rewardUnitText = new TextView(_context.getApplicationContext());
        rewardUnitText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextStyler.apply(rewardUnitText, _strings.rewardButton, 12, 0, StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, true, 0d);
        rewardUnitText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rewardButton.addView(rewardUnitText);

        // 화살표 아이콘
        ImageView rightIcon = new ImageView(_context.getApplicationContext());
        LinearLayout.LayoutParams rightIconParams = new LinearLayout.LayoutParams(DensityUtil.dp(_context, 18), DensityUtil.dp(_context, 18));
        rightIconParams.leftMargin = DensityUtil.dp(_context, 6);
        rightIconParams.rightMargin = DensityUtil.dp(_context, 12);
        rightIconParams.gravity = Gravity.CENTER_VERTICAL;
        rightIcon.setLayoutParams(rightIconParams);
        AssetImageLoader.load(_context, "igaworks/adpopcorn/res/igaw_ap_tcpa_ic_chevron_circle_fill_right.png", rightIcon, true);
        rewardButton.addView(rightIcon);


        // bottom row
        LinearLayout bottomRow = new LinearLayout(_context.getApplicationContext());
        // Matches the 524dp overlay width, so the right-aligned checkbox and label line up with
        // the image's right edge.
        LinearLayout.LayoutParams bottomRowParams = new LinearLayout.LayoutParams(overlayWidth, bottomRowHeight);
        bottomRowParams.topMargin = DensityUtil.dp(_context, 4);
        bottomRow.setLayoutParams(bottomRowParams);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        body.addView(bottomRow);

        // checkbox
        _checkBox = new ToggleCheckBox(_context.getApplicationContext());
        // A 24dp square with an 8dp gap before the confirm label, vertically centered in the 24dp
        // row.
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(DensityUtil.dp(_context, 24), DensityUtil.dp(_context, 24));
        checkBoxParams.rightMargin = DensityUtil.dp(_context, 8);
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;
        _checkBox.setLayoutParams(checkBoxParams);
        // The checkbox flips its own selected state; close() reads that state later instead of any
        // separate field.
        _checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_checkBox != null) {
                    _checkBox.setSelected(!_checkBox.isSelected());
                }
            }
        });
        bottomRow.addView(_checkBox);
        // Starts unselected, so tapping the close button alone does not open the link.
        _checkBox.setSelected(false);

        // 확인
        TextView closeText = new TextView(_context.getApplicationContext());
        closeText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bottomRowHeight));
        TextStyler.apply(closeText, _strings.confirm, 14, 0, Color.parseColor("#ffffff"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        closeText.setGravity(Gravity.CENTER);
        // Forces the selection on before calling close(), so this label opens the campaign link
        // and then dismisses.
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_checkBox != null) {
                    _checkBox.setSelected(true);
                }
                close();
            }
        });
        bottomRow.addView(closeText);

        return body;
    }

    /**
     * Portrait tree: flexible spacers center a 420dp image area above a fixed grey confirm/cancel
     * row at the bottom, with the reward condition and reward button placed in a black bar beneath
     * the image.
     */
    private View buildPortraitLayout() {
        String adTitle = _adItem.getTitle();
        String adDescription = _adItem.getDescription();
        String adRewardCondition = _adItem.getRewardCondition();
        String adReward = _adItem.getReward();

        int imageWidth = DensityUtil.dp(_context, 300);
        // The area is 420dp tall and the image only 325dp, which leaves 95dp for the bottom bar
        // below it.
        int imageAreaHeight = DensityUtil.dp(_context, 420);
        int imageHeight = DensityUtil.dp(_context, 325);
        int overlayWidth = DensityUtil.dp(_context, 300);
        int overlayHeight = DensityUtil.dp(_context, 180);
        int bottomBarWidth = DensityUtil.dp(_context, 300);
        int bottomBarHeight = DensityUtil.dp(_context, 95);
        int rewardButtonWidth = DensityUtil.dp(_context, 270);
        int rewardButtonHeight = DensityUtil.dp(_context, 42);
        int bottomRowHeight = DensityUtil.dp(_context, 48);

        // body (래퍼)
        LinearLayout body = new LinearLayout(_context.getApplicationContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // space
        View spaceTop = new View(_context.getApplicationContext());
        // This spacer and spaceBottom both have weight 1, so spare height is split evenly and the
        // image area sits centered between the top edge and the bottom row.
        spaceTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        body.addView(spaceTop);


        // imageArea
        FrameLayout imageArea = new FrameLayout(_context.getApplicationContext());
        // Added to body only after all its children are built; the order of addView calls still
        // puts it between the two spacers.
        LinearLayout.LayoutParams imageAreaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageAreaHeight);
        imageAreaParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageArea.setLayoutParams(imageAreaParams);


        // imageView
        ImageView imageView = new ImageView(_context.getApplicationContext());
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        imageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageDownloader.display(_context, _adItem.getPortraitImageUrl(), imageView, DensityUtil.dp(_context, 300), DensityUtil.dp(_context, 325), null);
        imageView.setLayoutParams(imageViewParams);
        imageArea.addView(imageView);


        // overlay
        LinearLayout overlay = new LinearLayout(_context.getApplicationContext());
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(overlayWidth, overlayHeight);
        overlayParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Overlay from 420 − 95 − 180 = 145dp to 325dp, so it covers the lower 180dp of the image
        // and ends exactly where the bar begins.
        overlayParams.bottomMargin = bottomBarHeight;
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.BOTTOM);
        // Portrait uses the fully opaque gradient, which blends into the solid black bar
        // underneath.
        overlay.setBackgroundDrawable(_imageGradient);
        overlay.setLayoutParams(overlayParams);
        imageArea.addView(overlay);

        TextView title = new TextView(_context.getApplicationContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextStyler.apply(title, adTitle, StyleManager.getInstance().getValue("POPUP_AD_TITLE_TEXT_SIZE_DP"), 0, StyleManager.getInstance().getValue("POPUP_AD_TITLE_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, true, 0d);
        title.setPadding(DensityUtil.dp(_context, 15), 0, DensityUtil.dp(_context, 15), DensityUtil.dp(_context, 4));
        title.setGravity(Gravity.LEFT);
        overlay.addView(title);

        TextView description = new TextView(_context.getApplicationContext());
        description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextStyler.apply(description, adDescription, StyleManager.getInstance().getValue("POPUP_AD_DESC_TEXT_SIZE_DP"), 0, StyleManager.getInstance().getValue("POPUP_AD_DESC_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        description.setPadding(DensityUtil.dp(_context, 15), 0, DensityUtil.dp(_context, 15), 0);
        description.setGravity(Gravity.LEFT);
        overlay.addView(description);


        // bottom bar
        LinearLayout bottomBar = new LinearLayout(_context.getApplicationContext());
        FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(bottomBarWidth, bottomBarHeight);
        bottomBarParams.topMargin = overlayHeight;
        bottomBarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Vertical stack of condition row and button: 10 + 18 + 10 + 42 + 15 = 95dp, which exactly
        // fills the bar's height.
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(Color.parseColor("#000000"));
        bottomBar.setLayoutParams(bottomBarParams);
        imageArea.addView(bottomBar);

        // 리워드 완료 조건
        LinearLayout rewardCondition = new LinearLayout(_context.getApplicationContext());
        LinearLayout.LayoutParams rewardConditionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10dp gap from the bar's top; the 18dp icon and text set the row height.
        rewardConditionParams.topMargin = DensityUtil.dp(_context, 10);
        rewardCondition.setOrientation(LinearLayout.HORIZONTAL);
        rewardCondition.setLayoutParams(rewardConditionParams);
        bottomBar.addView(rewardCondition);

        // 리워드 완료 조건 아이콘
        ImageView rewardConditionIcon = new ImageView(_context.getApplicationContext());
        LinearLayout.LayoutParams rewardConditionIconParams = new LinearLayout.LayoutParams(DensityUtil.dp(_context, 18), DensityUtil.dp(_context, 18));
        rewardConditionIconParams.leftMargin = DensityUtil.dp(_context, 15);
        rewardConditionIconParams.rightMargin = DensityUtil.dp(_context, 6);
        rewardConditionIcon.setLayoutParams(rewardConditionIconParams);
        AssetImageLoader.load(_context, "igaworks/adpopcorn/res/igaw_ap_tcpa_ic_download_circle.png", rewardConditionIcon, false);
        rewardConditionIcon.setColorFilter(StyleManager.getInstance().getValue("PORTRAIT_POPUP_AD_REWARD_CONDITION_ICON_COLOR"), PorterDuff.Mode.MULTIPLY);
        rewardCondition.addView(rewardConditionIcon);

        // 리워드 완료 조건 텍스트
        TextView rewardConditionText = new TextView(_context.getApplicationContext());
        // A fixed 18dp height matching the icon, with font padding removed so the text centers on
        // it.
        rewardConditionText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp(_context, 18)));
        TextStyler.apply(rewardConditionText, adRewardCondition, 12, 0, StyleManager.getInstance().getValue("PORTRAIT_POPUP_AD_REWARD_CONDITION_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        rewardConditionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rewardConditionText.setIncludeFontPadding(false);
        rewardCondition.addView(rewardConditionText);


        // reward button
        LinearLayout rewardButton = new LinearLayout(_context.getApplicationContext());
        LinearLayout.LayoutParams rewardButtonParams = new LinearLayout.LayoutParams(rewardButtonWidth, rewardButtonHeight);
        rewardButtonParams.gravity = Gravity.CENTER;
        // These margins, together with the condition row, account for the 95dp bar height.
        rewardButtonParams.topMargin = DensityUtil.dp(_context, 10);
        rewardButtonParams.bottomMargin = DensityUtil.dp(_context, 15);
        rewardButton.setOrientation(LinearLayout.HORIZONTAL);
        rewardButton.setGravity(Gravity.CENTER_VERTICAL);
        rewardButton.setBackgroundDrawable(_rewardButtonBackground);
        rewardButton.setLayoutParams(rewardButtonParams);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinCampaign();
            }
        });
        bottomBar.addView(rewardButton);


        // 리워드 달성 금액
        TextView rewardAmountText = new TextView(_context.getApplicationContext());
        // The same weight-1 trick as in landscape, so the amount grows and the unit and chevron
        // stay right-aligned; the font is 18 here rather than 16.
        rewardAmountText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        TextStyler.apply(rewardAmountText, "+" + adReward, 18, 0, StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, true, 0d);
        rewardAmountText.setPadding(DensityUtil.dp(_context, 12), 0, DensityUtil.dp(_context, 12), 0);
        rewardAmountText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rewardButton.addView(rewardAmountText);

        // 리워드 달성 금액 유닛
        TextView rewardUnitText = new TextView(_context.getApplicationContext());
        rewardUnitText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextStyler.apply(rewardUnitText, _strings.rewardButton, 12, 0, StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_TEXT_COLOR"), null, 0, 0, TextUtils.TruncateAt.END, true, 0d);
        rewardUnitText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rewardButton.addView(rewardUnitText);

        // 화살표 아이콘
        ImageView rightIcon = new ImageView(_context.getApplicationContext());
        LinearLayout.LayoutParams rightIconParams = new LinearLayout.LayoutParams(DensityUtil.dp(_context, 18), DensityUtil.dp(_context, 18));
        rightIconParams.leftMargin = DensityUtil.dp(_context, 6);
        rightIconParams.rightMargin = DensityUtil.dp(_context, 12);
        rightIconParams.gravity = Gravity.CENTER_VERTICAL;
        rightIcon.setLayoutParams(rightIconParams);
        AssetImageLoader.load(_context, "igaworks/adpopcorn/res/igaw_ap_tcpa_ic_chevron_circle_fill_right.png", rightIcon, true);
        rewardButton.addView(rightIcon);


        // Added after spaceTop and before spaceBottom, which gives the top-spacer, image,
        // bottom-spacer, bottom-row order.
        body.addView(imageArea);


        // space
        View spaceBottom = new View(_context.getApplicationContext());
        // Balances spaceTop; without it the image area would sit right above the bottom row.
        spaceBottom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        body.addView(spaceBottom);


        // 취소 및 확인 버튼
        LinearLayout bottomRow = new LinearLayout(_context.getApplicationContext());
        // Fixed 48dp and added last, so it stays at the bottom of the dialog whatever the screen
        // height.
        bottomRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomRowHeight));
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setBackgroundColor(Color.parseColor("#f6f6f6"));
        body.addView(bottomRow);

        TextView okText = new TextView(_context.getApplicationContext());
        okText.setLayoutParams(new LinearLayout.LayoutParams(0, bottomRowHeight, 1f));
        TextStyler.apply(okText, _strings.confirm, 14, 0, Color.parseColor("#7f000000"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        okText.setGravity(Gravity.CENTER);
        // Unlike close(), this opens the campaign link unconditionally whenever an ad item exists,
        // then dismisses.
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_adItem != null) {
                    SdkManager.getInstance().openLink(_context, _adItem.getCampaignKey());
                }
                dismiss();
            }
        });
        bottomRow.addView(okText);

        ImageView middleLine = new ImageView(_context.getApplicationContext());
        middleLine.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dp(_context, 1), ViewGroup.LayoutParams.MATCH_PARENT));
        middleLine.setBackgroundColor(Color.parseColor("#14000000"));
        bottomRow.addView(middleLine);

        TextView closeText = new TextView(_context.getApplicationContext());
        closeText.setLayoutParams(new LinearLayout.LayoutParams(0, bottomRowHeight, 1f));
        TextStyler.apply(closeText, _strings.cancel, 14, 0, Color.parseColor("#7f000000"), null, 0, 0, TextUtils.TruncateAt.END, false, 0d);
        closeText.setGravity(Gravity.CENTER);
        // Dismisses without opening any link.
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bottomRow.addView(closeText);

        return body;
    }

    /**
     * Opens the campaign link only when a checkbox exists and is selected, which happens only in
     * landscape, then clears the loading dialog. The finally block dismisses the popup even when
     * an exception hits the return in catch.
     */
    private void close() {
        try {
            // In portrait _checkBox is null, so this check fails and no link is opened.
            if (_adItem != null && _checkBox != null && _checkBox.isSelected()) {
                SdkManager.getInstance().openLink(_context, _adItem.getCampaignKey());
            }
            dismissLoading();
        } catch (Exception e) {
            // Stops the method, but the finally block still runs first, so the popup still closes.
            return;
        } finally {
            // Runs after both the normal path and the exception path.
            dismiss();
        }
    }


    /**
     * The cast fails for a non-Activity context, and any failure is swallowed, leaving
     * loadingDialog unchanged and no spinner shown.
     */
    private void showLoading() {
        try {
            // Showing a dialog over a finishing activity can fail, so this check skips it in that
            // case.
            if (!((Activity) _context).isFinishing()) {

                loadingDialog = new PopupDialogs.LoadingDialog(_context, PopupDialogs.getDialogTheme(_context));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call more than once, since the first call clears the field and later ones find null.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows the spinner, posts the join request with job flag 1 (which onNetResponseListener maps
     * back to handleJoinResponse), then logs a click action; any exception while building or
     * sending shows the generic error confirm.
     */
    private void joinCampaign() {
        try {

            showLoading();

            // Reused across taps so repeated joins share one controller.
            if (_networkController == null) {
                _networkController = new NetworkController(_context);
            }

            JSONObject json = new JSONObject();
            json.put("auth", _adItem.getAuth());
            json.put("network", NetworkUtil.getNetworkType(_context));
            // The body carries the ad's auth value, the current network type and a fixed channel
            // code of 4.
            json.put("channel_code", 4);

            // The static staging switch chooses between two hosts that share the same path.
            if (AdPopcornCore.useStaging) {
                _networkController.postJson(1, "https://staging.api.example/ap/v3/sdk/media/MediaService.svc/joincampaign", json, this);
            } else {
                _networkController.postJson(1, "https://api.example/ap/v3/sdk/media/MediaService.svc/joincampaign", json, this);
            }

            // The click is recorded after the request is handed off, so a send exception above
            // skips this step.
            if (_context != null && _adItem != null) {
                AdPopcornCore.getInstance(_context).collectAction("click_popup_ad", _adItem.getCampaignKey());
            }

        } catch (Exception e) {
            // Errors from building the JSON or sending the request end up here as a generic error
            // message.
            showConfirm(_strings.errorTitle, _strings.errorMessage);
        }
    }

    /**
     * Reply entry point for the posted request; the job flag tells which request the reply belongs
     * to.
     */
    @Override
    public void onNetResponseListener(int procJobFlag, JoinResponse response) {

        // Only flag 1, the one joinCampaign uses, is handled; any other flag is ignored.
        switch (procJobFlag) {
            case 1:
                handleJoinResponse(response);
                break;
            default:
                break;
        }

    }
}
