/*
 * Shows a full-screen overlay window over apps on the lock list and removes it once the right PIN
 * or pattern is entered. EventBus drives everything: a NamePair event naming the foreground
 * package lazily builds the cover, picks the number or pattern lock from LockerConfig, and adds or
 * removes the window. Settings and lock-list events refresh the cached state. The covered package
 * string doubles as the shown flag, empty meaning no cover. Wrong inputs are counted, logged per
 * package and met with a timed lockout dialog, and a retrieve panel mails the stored password
 * through a ViewHolder event followed by a ResultHolder event.
 */
package com.dalrotor.scannertool.locker;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.ad.AdLoader;
import com.dalrotor.scannertool.ad.BaseAdView;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.model.dao.IllegalAccessInfoDao;
import com.dalrotor.scannertool.model.dao.LockerAppDao;
import com.dalrotor.scannertool.model.event.IgnoredLockEvent;
import com.dalrotor.scannertool.model.event.LockListChangedEvent;
import com.dalrotor.scannertool.model.event.LockSettingsChangedEvent;
import com.dalrotor.scannertool.model.event.NamePair;
import com.dalrotor.scannertool.model.event.ResultHolder;
import com.dalrotor.scannertool.model.event.ViewHolder;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.MemoryUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.StringUtils;
import com.dalrotor.scannertool.view.ViewFinder;
import com.dalrotor.scannertool.view.dialog.EmailSendDialog;
import com.dalrotor.scannertool.view.dialog.EmailSetDialog;
import com.dalrotor.scannertool.view.dialog.IllegalAccessDialog;
import de.greenrobot.event.EventBus;
import thirdparty.locker.util.EmailImageHelper;
import thirdparty.locker.util.EmailSender;
import thirdparty.locker.util.LockerConfig;
import thirdparty.locker.util.LockerPreferences;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LockCoverManager implements OnKeyListener {


	/**
	 * Guards lockedPackages, which onEventAsync replaces on a background thread while the main
	 * thread reads it.
	 */
	private Object lock = new Object();
	private WindowManager windowManager;
	private RelativeLayout coverView;
	private ViewGroup lockContainer;
	private PasswordDotText passwordDots;
	private PasswordView passwordView;
	private PatternView patternView;
	private LinearLayout rootLayout;
	private LinearLayout footerLayout;
	private LinearLayout appInfoLayout;
	private WindowManager.LayoutParams windowParams;
	private ApplicationEx app;
	/**
	 * When true, NamePair events are ignored and no cover is shown.
	 */
	private boolean disabled = false;
	private boolean forceLocked = false;
	/**
	 * Package currently behind the cover, or empty when no cover is attached. hideCover resets it,
	 * and comparing it with the incoming package stops the same app from being covered twice.
	 */
	private String coveredPackage = "";
	/**
	 * Time the cover was last removed, written by hideCover.
	 */
	public long lockTimeMillis;
	/**
	 * Wrong entries since the cover was last hidden; once past 3 they lead into the lockout
	 * dialog.
	 */
	private int failedAttempts;
	/**
	 * Measured once in the constructor, so landscape sizing uses the physical long and short sides
	 * whatever the current orientation.
	 */
	private int shortSide;
	private int longSide;
	private NumberKeyListener passwordListener;
	private LockerConfig lockSettings;
	private AdLoader adManager;
	private LockerPreferences prefs;
	private EmailSendDialog emailDialog;
	private static LockCoverManager instance = null;
	private List<String> lockedPackages;

	public void onEventMainThread(NamePair event) {
		if (!disabled) {//如果没有被禁用
			// Reloaded on every event so a stale list never decides whether to lock.
			refreshLockList();//刷新数据列表

			if (coverView == null) {//coverview尚未创建
				try {
					// Built only once; later events reuse the same view and the listeners attached
					// below.
					coverView = (RelativeLayout) ((LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_app_lock_cover_view, null);
					coverView.setFocusableInTouchMode(true);//加入焦点

					AdView bannerView = (AdView) coverView.findViewById(R.id.bannerAdView);
					AdRequest adRequest=new AdRequest.Builder().build();
					bannerView.loadAd(adRequest);



					// Prepare ad
					LockAdView adView = new LockAdView(coverView, "",
							"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
							2, "", false);
					adManager = new AdLoader(adView);
					// 5 * 60 * 1000 = 300000 ms, so the ad reloads every five minutes.
					adManager.setRefreshInterval(5 * 60 * 1000);

					// Initialize layouts
					rootLayout = (LinearLayout) coverView.findViewById(R.id.layout_root);
					footerLayout = (LinearLayout) coverView.findViewById(R.id.lock_tv_footer_content1);
					appInfoLayout = (LinearLayout) coverView.findViewById(R.id.layout_app_info);

					// The "more" button reveals the retrieve-password panel.
					coverView.findViewById(R.id.layout_app_lock_cover_more)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									findCoverView(R.id.layout_retrieve).setVisibility(
											View.VISIBLE);
								}
							});

					// Tapping the panel hides it. If no email address is stored, it opens a dialog
					// to set one; otherwise it posts a ViewHolder so onEventMainThread(ViewHolder)
					// mails the password.
					findCoverView(R.id.layout_retrieve).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {

									findCoverView(R.id.layout_retrieve)
											.setVisibility(View.GONE);
									if (StringUtils.isEmpty(prefs
											.getString(R.string.pref_key_lock_emailaddr))) {
										EmailSetDialog emailDialog = new EmailSetDialog(
												app);
										emailDialog
												.setmMode(EmailSetDialog.Mode.COVER_VIEW);
										// Raised as a system alert window so it appears above the
										// cover. The focus flags are cleared so its text field can
										// take keyboard input.
										emailDialog.getWindow().setType(
												WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
										emailDialog.setCanceledOnTouchOutside(true);
										emailDialog.getWindow().clearFlags(
												WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
														| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
										emailDialog
												.getWindow()
												.setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
									} else {
										EventBus.getDefault().post(
												new ViewHolder(v));

									}

								}
							});

					// Tapping elsewhere on the cover closes an open retrieve panel.
					findCoverView(R.id.layout_coverView).setOnClickListener(
							new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
										findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
									}
									
								}
							});

					setupFonts();
				} catch (Exception e) {
				}
			}

			// Type 1 selects the number pad and type 2 the pattern. Both are reset here, before
			// the window is added, so the cover opens with empty input.
			if (1 == this.lockSettings.lockType) {
				showNumberLock();
			} else if (2 == this.lockSettings.lockType) {
				showPatternLock();
			}

			// Created once: a full-screen, translucent, phone-type overlay that is not touch-modal
			// and watches touches outside it.
			if (windowParams == null) {
				 windowParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);

			}

			boolean inLockList = false;
			// Read under the same lock that refreshLockList swaps the list under.
			synchronized (lock) {
				inLockList = lockedPackages.contains(event.first);
			}

			boolean hasLocked = coveredPackage.equals(event.first);
			
			boolean coverShown = coveredPackage.isEmpty() ? false : true;
			Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.first
					+ ". hasLocked = " + hasLocked);
			if (inLockList) {
				// A different locked app replaces the current cover; if the same app is already
				// covered, nothing changes.
				if (!hasLocked) {

					if (coverShown) {
						hideCover();

					}
					bindAppInfo(event.first);

					// Landscape example on a 1920 by 1080 screen: footer and lock container each
					// get 960 px of width, the container 864 px of height, and the dots 860 px.
					if (DensityUtil.isScreenLandscap()) {

						rootLayout.setOrientation(LinearLayout.HORIZONTAL);
						rootLayout.setGravity(Gravity.CENTER_VERTICAL);
						LinearLayout.LayoutParams paramter = (LinearLayout.LayoutParams) footerLayout
								.getLayoutParams();
						paramter.width = longSide / 2;

						footerLayout.setLayoutParams(paramter);

						LayoutParams scrollLayout = lockContainer
								.getLayoutParams();
						scrollLayout.width = longSide / 2;

						scrollLayout.height = shortSide * 4 / 5;
						lockContainer.setLayoutParams(scrollLayout);

						if (passwordDots != null) {
							passwordDots.setWidth(paramter.width - 100);
						}
					} else {
						// Portrait: footer and container fill the width, and the container is
						// fixed at 272 dp high.
						try {
							rootLayout.setOrientation(LinearLayout.VERTICAL);
							rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

							LinearLayout.LayoutParams paramter = (LinearLayout.LayoutParams) footerLayout
									.getLayoutParams();
							paramter.width = LayoutParams.MATCH_PARENT;
							paramter.topMargin = 0;
							footerLayout.setLayoutParams(paramter);

							LayoutParams scrollLayout = lockContainer
									.getLayoutParams();
							scrollLayout.width = LayoutParams.MATCH_PARENT;
							scrollLayout.height = DensityUtil.dp2Px(272);
							lockContainer.setLayoutParams(scrollLayout);

							if (passwordDots != null) {
								passwordDots.setWidth(DensityUtil.dp2Px(200));
							}
						} catch (Exception e) {
						}
					}
					((TextView) findCoverView(R.id.tv_menu_findPassWord))
							.setText(ResourceUtil
									.getString(R.string.retrieve_password));
					// Adding the view shows the cover; coveredPackage is recorded only after the
					// add returns.
					windowManager.addView(coverView, windowParams);
					coveredPackage = event.first;

				}
			} else {
				// A package not on the list removes any cover, so switching from a locked app to
				// an unlocked one drops the lock.
				if (coverShown) {
					hideCover();
				}
			}
		}
	}

	private LockCoverManager() {
		// Registered first so the onEvent methods start receiving events. Settings are reloaded
		// later only through LockSettingsChangedEvent.
		EventBus.getDefault().register(this);
		this.app = ApplicationEx.getInstance();
		this.windowManager = (WindowManager) (this.app.getSystemService(Context.WINDOW_SERVICE));

		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		this.shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		this.longSide = Math.max(dm.widthPixels, dm.heightPixels);
		this.lockSettings = new LockerConfig(this.app);
		prefs = new LockerPreferences(ApplicationEx.getInstance());

	}




	/**
	 * Creates the single manager on first use; the outer null check skips locking once it exists.
	 */
	public static LockCoverManager getInstance() {
		
		if( instance == null ){
			synchronized (LockCoverManager.class) {
				if( instance == null ){
					instance = new LockCoverManager();
				}
			}
		}
		
		return instance;
	}

	private void refreshLockList(){
		synchronized (lock) {
			lockedPackages = LockerAppDao.getLockerAppList();
		}
	}
	
	/**
	 * Runs on an EventBus background thread, which is why the list swap is synchronized.
	 */
	public void onEventAsync(LockListChangedEvent event) {
		refreshLockList();
	}

	public void onEventMainThread(LockSettingsChangedEvent event) {
		// Replaces the cached settings so the next NamePair event uses the new lock type and
		// passwords.
		this.lockSettings = new LockerConfig(this.app);
	}
	
	public void onEventMainThread(IgnoredLockEvent event) {
		
	}

	private void bindAppInfo(String appPackgename) {
		Drawable icon = IconUtils.getPackageIcon(appPackgename);
		String name = IconUtils.getNameByPackage(appPackgename);
		// If either the icon or the name is missing, both the top and bottom slots fall back to
		// the launcher icon and app name.
		if (icon == null || StringUtils.isEmpty(name)) {
			((ImageView) (ViewFinder.get(coverView, R.id.iv_app_icon)))
					.setImageResource(R.drawable.ic_launcher);
			((ImageView) (ViewFinder.get(coverView, R.id.iv_app_icon_bottom)))
					.setImageResource(R.drawable.ic_launcher);
			((TextView) (ViewFinder.get(coverView, R.id.tv_app_name))).setText(R.string.app_name);
			((TextView) (ViewFinder.get(coverView, R.id.tv_app_name_bottom)))
					.setText(R.string.app_name);
		} else {
			((ImageView) (ViewFinder.get(coverView, R.id.iv_app_icon)))
					.setImageDrawable(icon);
			((ImageView) (ViewFinder.get(coverView, R.id.iv_app_icon_bottom)))
					.setImageDrawable(icon);
			((TextView) (ViewFinder.get(coverView, R.id.tv_app_name)))
					.setText(name);
			((TextView) (ViewFinder.get(coverView, R.id.tv_app_name_bottom)))
					.setText(name);
		}
	}



	/**
	 * Removes the cover if an app is currently locked behind it.
	 */
	private void hideCoverIfShown() {
		 if( !coveredPackage.isEmpty() ){
			 hideCover();
		 }
	}

	/**
	 * Callers reach this only while coveredPackage is non-empty, that is, while the view is
	 * attached. It stamps the unlock time, clears typed digits and resets the package and failure
	 * count so the next event can cover again.
	 */
	private void hideCover(){
		windowManager.removeViewImmediate(coverView);
		this.lockTimeMillis = System.currentTimeMillis();
		if (this.passwordView != null) {
			this.passwordView.clearPassword();
		}
		coveredPackage = "";
		this.failedAttempts = 0;
	}

	private View findCoverView(int id) {
		return this.coverView.findViewById(id);
	}

	private class PatternCallback implements PatternView.PatternListener {

		@Override
		public void onPatternStart() {
		}

		@Override
		public void onPatternCleared() {

		}

		@Override
		public void onPatternCellAdded() {
		}

		@Override
		public void onPatternDetected() {
			// Each completed pattern is checked at once; the other callbacks do nothing.
			checkPatternPassword();
		}
	}

	private class NumberKeyListener implements PasswordView.PasswordCallback {

		@Override
		public void onStart() {

		}

		@Override
		public void onNumberButton(String numbers) {
			// Four digits trigger a check. The deferred task then redraws the dots from what the
			// password view holds after the check has run, which is empty after a wrong PIN.
			if (numbers.length() > 0) {
				updateDots(numbers);
				passwordDots.setTextColor(app.getResources().getColor(
						R.color.text_first_level_color));
			}

			if (numbers.length() == 4) {
				checkNumberPassword();
			}

			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDots(passwordView.getPassword());
				}
			});
		}

		@Override
		public void onOkButton() {

		}

		@Override
		public void onOkButtonLong() {

		}

		@Override
		public void onBackButton() {
			updateDots(passwordView.getPassword());
		}

		@Override
		public void onBackButtonLong() {
			updateDots(passwordView.getPassword());
		}

	}

	/**
	 * Hides the number pad and dots and inflates the pattern layout into the container the first
	 * time. It then resets the pattern to a 3 by 3 grid with a fresh listener and nothing drawn.
	 */
	private void showPatternLock() {
		this.lockContainer = (ViewGroup) this.findCoverView(R.id.lock_lionlockview);
		if (passwordDots != null) {
			passwordDots.setText("");
			passwordDots.clearAnimation();
			passwordDots.setVisibility(View.GONE);
		}
		if (passwordView != null) {
			passwordView.setVisibility(View.GONE);
		}
		if (patternView == null) {
			LayoutInflater.from(app).inflate(R.layout.view_lock_pattern_applock, lockContainer, true);
		}
		patternView = (PatternView) lockContainer.findViewById(R.id.passwordPatternView);
		patternView.setSize(3);
		patternView.setVisibility(View.VISIBLE);
		patternView.setOnPatternListener(new PatternCallback());
		patternView.clearPattern();
		this.coverView.setOnKeyListener(this);
	}

	/**
	 * Hides the pattern and reuses or inflates the number pad. It applies the color, feedback and
	 * button-swap settings and clears both the pad and the dots so no earlier digits remain.
	 */
	private void showNumberLock() {
		if (patternView != null) {
			patternView.setVisibility(View.GONE);
		}
		this.lockContainer = (ViewGroup) this.findCoverView(R.id.lock_lionlockview);
		if (passwordView == null) {
			LayoutInflater.from(app).inflate(R.layout.view_lock_number, lockContainer, true);
		}
		passwordView = (PasswordView) lockContainer.findViewById(R.id.passwordView);
		passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
		passwordView.setButtonBackgrounds(R.color.color_transparent);
		passwordDots = (PasswordDotText) this.findCoverView(R.id.tv_password);
		passwordDots.setTextColor(app.getResources().getColor(R.color.white));
		passwordView.setTactileFeedbackEnabled(this.lockSettings.tactileFeedback);
		passwordView.setSwitchButtons(this.lockSettings.switchButtons);
		passwordView.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
		passwordView.setVisibility(View.VISIBLE);
		this.passwordListener = new NumberKeyListener();
		passwordView.setListener(this.passwordListener);
		passwordView.setPassword("");
		passwordDots.setText("");
		passwordDots.setVisibility(View.VISIBLE);
		passwordView.clearPassword();
		this.coverView.setOnKeyListener(this);
	}


	/**
	 * Counts the miss; from the fourth miss since the cover was last hidden, it prepares the
	 * lockout dialog and clears the typed password.
	 */
	private void onWrongPassword() {

		this.failedAttempts++;

		if (this.failedAttempts > 3) {

			int timeout = getLockoutSeconds();

			IllegalAccessDialog illegalAccessDialog = new IllegalAccessDialog(this.app);
			illegalAccessDialog
					.setTitle(this.app.getResources().getString(R.string.illegal_access_warning));
			illegalAccessDialog.setContent(String.format(this.app.getResources().getString(R.string.illegal_access_countdown_message),
					failedAttempts, timeout));
			illegalAccessDialog.setCountdownTime(timeout);
			illegalAccessDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			if (this.passwordView != null) {
				this.passwordView.setPassword("");
			}
		}
	}

	/**
	 * @return The lockout time in seconds after too many wrong inputs,
	 *         capped at 15 seconds
	 */
	private int getLockoutSeconds() {
		// Example: 4 misses give 3 + 2 * 1 = 5 seconds, 5 misses give 7, and 9 misses reach 3 + 2
		// * 6 = 15, where the value stays.
		return Math.min(15, 3 + 2 * (this.failedAttempts - 3));
	}

	// Sends the user to the default launcher.
	private void goHome() {
		MemoryUtil.goHomeLauncher();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every key is consumed except Back released while the retrieve panel is open, which only
		// closes the panel. Back released otherwise sends the user home, and Back pressed down is
		// swallowed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
					findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
					return false;
				}
				goHome();
				return true;
			} else {
				return true;
			}
		default:
			return true;

		}

	}

	@Override
	protected void finalize() throws Throwable {
		EventBus.getDefault().unregister(this);
		super.finalize();
	}

	/**
	 * Ad holder for the cover, returning zero for every padding and margin it is asked for.
	 */
	private class LockAdView extends BaseAdView {

		public LockAdView(View adLayout, String locker, String placementId,
				int adSource, String adChannelId, boolean hasUmeng) {
			super(adLayout, locker, placementId, adSource, adChannelId, hasUmeng);
		}

		/**
		 * 广告接续按钮被点击
		 */
		@Override
		public void onRefreshClicked() {
			// The refresh tap forces the loader to fetch a new ad.
			LockCoverManager.this.adManager.forceRefreshAD(true);
		}

		/**
		 * 广告显示出来了
		 */
		@Override
		public void onAdShow() {
			super.onAdShow();
			// Once an ad shows, the app icon and name move from the top block to the bottom one.
			findCoverView(R.id.layout_app_info).setVisibility(
					View.GONE);
			findCoverView(R.id.layout_app_info_bottom).setVisibility(
					View.VISIBLE);

		}

		@Override
		public int getMediaViewPaddingLeft() {
			return 0;
		}

		@Override
		public int getMediaViewPaddingRight() {
			return 0;
		}

		@Override
		public int getAdViewMarginRight() {
			return 0;
		}

		@Override
		public int getAdViewMarginLeft() {
			return 0;
		}

		@Override
		public int getAdViewPaddingLeft() {
			return 0;
		}

		@Override
		public int getAdViewPaddingRight() {
			return 0;
		}

		@Override
		public int getFbViewRes() {
			return R.layout.layout_facebook_ad_big_locker;
		}
	}

	/**
	 * For the pattern lock, the stored pattern is drawn into an image file at size 360 and mailed
	 * only if that file exists. For any other type, the number password is mailed as text.
	 */
	private class EmailPasswordClickListener implements OnClickListener {


		@Override
		public void onClick(View v) {
			String address = prefs.getString(R.string.pref_key_lock_emailaddr);
			if (lockSettings.lockType == 2) {

				String pw = lockSettings.patternPassword;

				// Generate file name and full file path
				String filename = EmailImageHelper.createImageForEmail(
						ApplicationEx.getInstance(), pw.toCharArray(), 360);
				File file = new File(filename);
				if (file.exists() && file.isFile()) {
					EmailSender.sendEmail(address, file);
				}

			} else {
                EmailSender.sendEmail(address, lockSettings.numberPassword);
			}

		}

	}

	private void setupFonts() {
		int[] ids = { R.id.nativeAdTitle, R.id.nativeAdCallToAction,R.id.tv_app_name_bottom,R.id.tv_app_name };
		// Applies the font setting to the ad title, the call-to-action and both app name views.
		FontManager.setFontTypeTransation(coverView, ids);

	}



	/**
	 * Shows at most four characters, matching the four-digit length that triggers a check.
	 */
	private void updateDots(String numbers) {
		if (numbers.length() > 4) {
			numbers = numbers.substring(0, 4);
		}
		passwordDots.setText(numbers);
	}

	private void checkNumberPassword() {
		// On a match, the unlock time is saved before hiding the cover. On a miss, the dots turn
		// the error color, a toast shows, the attempt is logged for the covered package and the
		// failure counter advances.
		if (passwordView.getPassword().equals(this.lockSettings.numberPassword)) {
			// Save the time where the lock was unlocked
			long now = System.currentTimeMillis();
			LockerPreferences prefs = new LockerPreferences(this.app);
			prefs.put(R.string.pref_key_powerclean_unlocktime, now);
			prefs.apply();
			// Clear the entered password

			passwordView.clearPassword();
			hideCoverIfShown();
		} else {
			// Mark the password as wrong
			passwordDots.setTextColor(this.app.getResources().getColor(
					R.color.patch_err));
			Toast.makeText(app,R.string.locker_invalid_password,Toast.LENGTH_SHORT).show();
			passwordView.clearPassword();
			IllegalAccessInfoDao.addIllegalAccessInfo(coveredPackage);
			onWrongPassword();
		}
	}

	private void checkPatternPassword() {
		if (patternView.getPatternString().equals(this.lockSettings.patternPassword)) {
			// Save the time where the lock was unlocked
			long now = System.currentTimeMillis();
			LockerPreferences prefs = new LockerPreferences(this.app);
			prefs.put(R.string.pref_key_powerclean_unlocktime, now);
			prefs.apply();
			// Clear pattern view

			patternView.clearPattern();
			hideCoverIfShown();
		} else {
			// Show the wrong pattern for a second, then clear it

			patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			patternView.invalidate();
			
			TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
				@Override
				public void run() {
					patternView.enableInput();
					patternView.clearPattern();
				}
			});
			Toast.makeText(app,R.string.locker_invalid_password,Toast.LENGTH_SHORT).show();
			IllegalAccessInfoDao.addIllegalAccessInfo(coveredPackage);
			onWrongPassword();
		}
	}

	public void onEventMainThread(ResultHolder result) {
		// Acts only after a ViewHolder event has created the send dialog. The address is masked: a
		// local part longer than three characters keeps all but its last two, then "***" before
		// the domain, so five characters keep the first three. Three or fewer characters become
		// all asterisks.
		if (emailDialog != null) {
			String email = prefs
					.getString(R.string.pref_key_lock_emailaddr);
			String hideEmail = email;
			
			String array[] = email.split("@");
			if(array[0].length() > 3){
				hideEmail = array[0].substring(0, array[0].length() - 2) + "***@"+array[1];
			} else {
				char emailPrefix[] = new char[array[0].length()];
				Arrays.fill(emailPrefix, '*');
				hideEmail = new String(emailPrefix)+"@"+array[1];
			}
			emailDialog
					.setDialogEmail(String
							.format(ResourceUtil
									.getString(R.string.send_password_suc_tips),
									hideEmail));
			// Only SUCCCESS shows success; every other code shows the failed status. The dialog is
			// dismissed 3 seconds later.
			if (ResultHolder.ResultCode.SUCCCESS == result.result) {
				emailDialog.showStust(EmailSendDialog.STATUS_SUCCESS);
			} else if (ResultHolder.ResultCode.HANGON == result.result) {
				emailDialog.showStust(EmailSendDialog.STATUS_FAILED);
			} else if (ResultHolder.ResultCode.UNCONNECTED == result.result) {
				emailDialog.showStust(EmailSendDialog.STATUS_FAILED);
			} else {
				emailDialog.showStust(EmailSendDialog.STATUS_FAILED);

			}
			TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {

				@Override
				public void run() {
					if (emailDialog != null) {
						emailDialog.dismiss();
					}

				}
			});
		}
	}

	public void onEventMainThread(ViewHolder holder) {
		// Sends the password first, then opens the send dialog above the cover; the send result
		// arrives later as a ResultHolder event handled above.
		new EmailPasswordClickListener().onClick(holder.view);
		emailDialog = new EmailSendDialog(app);
		emailDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		emailDialog.setCanceledOnTouchOutside(true);
		emailDialog.show();
	}
}
