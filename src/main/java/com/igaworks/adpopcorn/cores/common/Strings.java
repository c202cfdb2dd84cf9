/*
 * Holds every text the SDK's screens show as public fields on one shared object, so screens read a
 * field directly instead of looking up a resource. getInstance creates and fills the object on its
 * first call, and later calls return that same object in whatever language was in force when load
 * last ran. A later call to load overwrites every field in place, so a value read before that call
 * is not updated. Every field is set in a single method, so a new text needs a field and a line in
 * load.
 */
package com.igaworks.adpopcorn.cores.common;

import android.content.Context;

import java.util.Locale;

/**
 * The texts of the SDK's screens: Korean when the device's language is Korean, English otherwise.
 * getInstance() loads them once; load() reads the language again.
 */
public class Strings {

	/**
	 * Created the first time getInstance runs, under the class lock, and then shared by all
	 * callers.
	 */
	private static Strings instance;

	/**
	 * Public and mutable, read by the screens directly and written by load; each holds one Korean
	 * or English text.
	 */
	public String cancel, confirm, settings, skip;
	public String addAccount, addAccountTitle, addAccountMessage;
	public String permissionTitle, permissionMessage, permissionSettingsMessage;
	public String networkError, networkErrorMessage, errorTitle, errorMessage;
	public String resultTitle, rewardFailedMessage, invalidTitle, invalidMessage, rewardButton;
	public String infoDescription, appNameLabel, appNameValue, phoneStateAppNameValue;
	public String installDateLabel, installDateValue, minimumRequirementLabel, minimumRequirementValue, checkBoxLabel;

	/**
	 * The context is never used, because the language comes from the default Locale. The method is
	 * synchronized so two threads calling at once cannot create and fill two objects.
	 */
	public static synchronized Strings getInstance(Context context) {
		if (instance == null) {
			instance = new Strings();
			instance.load();
		}
		return instance;
	}

	/**
	 * Can be called again after the device language changes; it rewrites every field, so none
	 * keeps a text from the earlier language.
	 */
	public void load() {
		// Only the language code counts: ko-KR still reads as "ko" and gives Korean, while every
		// other language, including an empty one, gives English.
		boolean ko = "ko".equals(Locale.getDefault().getLanguage());

		cancel = ko ? "취소" : "Cancel";
		confirm = ko ? "확인" : "OK";
		settings = ko ? "설정" : "Settings";
		skip = ko ? "건너뛰기" : "Skip";
		addAccount = ko ? "계정 추가" : "Add account";
		addAccountTitle = ko ? "구글 계정 필요" : "Google account needed";
		addAccountMessage = ko ? "리워드를 받으려면 이 기기에 구글 계정을 추가해 주세요." : "Add a Google account to this device to receive rewards.";
		permissionTitle = ko ? "권한 필요" : "Permission needed";
		permissionMessage = ko ? "리워드를 받으려면 계정 및 저장공간 권한이 필요합니다." : "Rewards need the accounts and storage permissions.";
		permissionSettingsMessage = ko ? "리워드를 받으려면 설정 > 권한에서 계정 및 저장공간 권한을 허용해 주세요." : "To receive rewards, allow the accounts and storage permissions in Settings > Permissions.";
		networkError = ko ? "네트워크 오류" : "Network error";
		networkErrorMessage = ko ? "네트워크 연결을 확인한 뒤 다시 시도해 주세요." : "Check your network connection and try again.";
		errorTitle = ko ? "오류" : "Error";
		errorMessage = ko ? "문제가 발생했습니다. 잠시 후 다시 시도해 주세요." : "Something went wrong. Please try again later.";
		resultTitle = ko ? "알림" : "Notice";
		rewardFailedMessage = ko ? "종료되었거나 이미 참여한 캠페인입니다." : "This campaign has ended or you have already taken part.";
		invalidTitle = ko ? "잘못된 응답" : "Invalid response";
		invalidMessage = ko ? "서버 응답이 없습니다. 잠시 후 다시 시도해 주세요." : "The server gave no answer. Please try again later.";
		rewardButton = ko ? "받기" : "Get";
		infoDescription = ko ? "아래 조건을 모두 만족하면 리워드가 지급됩니다." : "The reward is given once the conditions below are met.";
		appNameLabel = ko ? "앱" : "App";
		appNameValue = ko ? "광고 앱 (광고 ID로 확인)" : "The advertised app, checked by advertising ID";
		phoneStateAppNameValue = ko ? "광고 앱 (광고 ID와 기기 ID로 확인)" : "The advertised app, checked by advertising ID and device ID";
		installDateLabel = ko ? "설치 시점" : "Install date";
		installDateValue = ko ? "캠페인 참여 후 설치" : "Installed after taking part in the campaign";
		minimumRequirementLabel = ko ? "최소 조건" : "Minimum requirement";
		minimumRequirementValue = ko ? "설치 후 앱을 한 번 이상 실행" : "Open the app at least once after installing it";
		checkBoxLabel = ko ? "다시 보지 않기" : "Don't show this again";
	}
}
