/*
 * Builds the settings screen, where the user picks the app language, the page shown at launch and
 * a quick-charging switch. onCreate fills the views from AppConfig and PreferenceManager, then
 * bindClickListeners routes every tap through onClick to a dialog, a toggle or exitSetting.
 * Picking a different language saves it, finishes this activity, posts a CreatedAt event on
 * EventBus and starts a fresh SettingActivity carrying the "langchanged" extra. When that fresh
 * instance is left, exitSetting starts MainActivity before finishing. The launch page is stored
 * under "default_show_page", and both adapters read the current choice again each time they draw a
 * row.
 */
package com.dalrotor.scannertool.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.Analytics;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.model.event.CreatedAt;
import com.dalrotor.scannertool.model.pojo.LanguageItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
	private ListView selectTabList;
	/**
	 * Filled once by loadLanguages; a row's position in the language dialog indexes straight into
	 * this list, so its order is the order shown.
	 */
	private List<LanguageItem> languages = new ArrayList<>();
	/**
	 * Filled in tabIndex order 0, 1, 2, so a list position equals the stored page index.
	 */
	private List<TabItem> tabs = new ArrayList<>();
	private AppConfig languageManager;
	private TabAdapter tabAdapter = new TabAdapter();
	/**
	 * Read from the "langchanged" extra in initView; exitSetting uses it to decide whether
	 * MainActivity must be started.
	 */
	private boolean languageChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		bindClickListeners();
	}

	@Override
	public void onBackPressed() {

		// The system back key and the on-screen back layout both leave through exitSetting.
		exitSetting();
	}

	/**
	 * Needs languageManager already assigned, which initView does just before calling this; each
	 * call appends all 16 entries again.
	 */
	private void loadLanguages() {
		LanguageItem li1 = new LanguageItem("English","en");
		LanguageItem li2 = new LanguageItem("中文","zh");
		LanguageItem li3 = new LanguageItem("العربية","ar");
		LanguageItem li4 = new LanguageItem("Deutsch","de");
		LanguageItem li5 = new LanguageItem("Español","es");
		LanguageItem li6 = new LanguageItem("Français","fr");
		LanguageItem li7 = new LanguageItem("हिन्दी","hi");
		LanguageItem li8 = new LanguageItem("Indonesia","in");
		LanguageItem li9 = new LanguageItem("Italiano","it");
		LanguageItem li10 = new LanguageItem("日本語","ja");
		LanguageItem li11 = new LanguageItem("한국어","ko");
		LanguageItem li12 = new LanguageItem("Português","pt");
		LanguageItem li13 = new LanguageItem("Русский","ru");
		LanguageItem li14 = new LanguageItem("ไทย","th");
		LanguageItem li15 = new LanguageItem("Türkçe","tr");
		LanguageItem li16 = new LanguageItem("Tiếng Việt","vi");

		languages.add(li1);
		languages.add(li2);
		languages.add(li3);
		languages.add(li4);
		languages.add(li5);
		languages.add(li6);
		languages.add(li7);
		languages.add(li8);
		languages.add(li9);
		languages.add(li10);
		languages.add(li11);
		languages.add(li12);
		languages.add(li13);
		languages.add(li14);
		languages.add(li15);
		languages.add(li16);

		// Shows the native name of the stored code; a code outside these 16 leaves the label as
		// the layout set it.
		if(languageManager.getLanguage().equals("en")) {
			findViewById(TextView.class, R.id.tv_current_language).setText("English");
		}else if(languageManager.getLanguage().equals("zh")){
			findViewById(TextView.class, R.id.tv_current_language).setText("中文");
		}else if(languageManager.getLanguage().equals("ar")){
			findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
		}else if(languageManager.getLanguage().equals("de")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
		}else if(languageManager.getLanguage().equals("es")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Español");
		}else if(languageManager.getLanguage().equals("fr")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Français");
		}else if(languageManager.getLanguage().equals("hi")){
			findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
		}else if(languageManager.getLanguage().equals("in")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
		}else if(languageManager.getLanguage().equals("it")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
		}else if(languageManager.getLanguage().equals("ja")){
			findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
		}else if(languageManager.getLanguage().equals("ko")){
			findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
		}else if(languageManager.getLanguage().equals("pt")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Português");
		}else if(languageManager.getLanguage().equals("ru")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
		}else if(languageManager.getLanguage().equals("th")){
			findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
		}else if(languageManager.getLanguage().equals("tr")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
		}else if(languageManager.getLanguage().equals("vi")){
			findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
		}
	}

	private void initView() {

		// Must come before loadLanguages, which reads the current language from it.
		languageManager = AppConfig.get();
		loadLanguages();

		// True only in an instance started by the language dialog after a switch.
		languageChanged = getIntent().getBooleanExtra("langchanged", false);
		findViewById(TextView.class, R.id.tv_title).setText(R.string.settings);

		// Default 1 selects the boost page when nothing is stored; tabs.get below expects a stored
		// value of 0 to 2.
		int default_show = PreferenceManager.getInt("default_show_page", 1);
		tabs.add(new TabItem(0, ResourceUtil.getString(R.string.clean_page)));
		tabs.add(new TabItem(1, ResourceUtil.getString(R.string.boost_page)));
		tabs.add(new TabItem(2, ResourceUtil.getString(R.string.security_page)));
		findViewById(TextView.class, R.id.tv_current_tab).setText(tabs.get(default_show).tabTitle);


		// Same key that toggleCharging flips, so the icon here matches the stored state.
		boolean charging = PreferenceManager.getBoolean("quick_charging_enable", false);
		findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(
				charging ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
	}

	private void bindClickListeners() {
		findViewById(R.id.layout_language).setOnClickListener(this);
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.layout_selectTab).setOnClickListener(this);
		findViewById(R.id.layout_charging_switch).setOnClickListener(this);
	}

	/**
	 * 语言切换
	 */
	private void showLanguageDialog() {
		if (!isFinishing()) {
			final Dialog dialog = new Dialog(this, R.style.dialog);
			View view = View.inflate(this, R.layout.dialog_setting_language,
					null);
			// Tapping outside closes the dialog without changing anything.
			dialog.setCanceledOnTouchOutside(true);

			dialog.setContentView(view);
			ListView language_list = (ListView) view.findViewById(R.id.list);
			language_list.setAdapter(new LanguageAdapter());
			language_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dialog.dismiss();
					// Compares against "lion_language" in the global settings, not AppConfig; with
					// nothing stored the default "" never equals a code, so the first pick, e.g.
					// "en", always triggers a switch.
					String currentLanguage = app.getGlobalSettingPreference().getString("lion_language", "");
					String switchedLanguage = languages.get(position).getShortName();
					if(!currentLanguage.equals(switchedLanguage)) {

						languageManager.saveLanguage(languages.get(position).getShortName());

						AppConfig.get().refreshLanguage();

						// Writing the new code here makes picking the same language again a no-op,
						// since the check above then finds them equal.
						app.getGlobalSettingPreference().edit().putString("lion_language", switchedLanguage).commit();

						// This instance finishes, and the flag travels to the new instance through
						// the extra rather than through this field.
						finish();
						EventBus.getDefault().post(new CreatedAt());
						Intent intent = IntentUtil.createActivityStartIntent(SettingActivity.this, SettingActivity.class);
						intent.putExtra("langchanged", true);
						languageChanged = true;
						// 启动activity
						startActivity(intent);
					}

				}

			});
			dialog.show();
		}
	}

	/**
	 * MainActivity closed itself on the CreatedAt event; a new one shows the new language.
	 */
	private void onLanguageChanged() {
		startActivity(IntentUtil.createActivityStartIntent(this, MainActivity.class));
	}

	private void toggleCharging() {
		// Inverts the stored value; with no stored value the default false makes the first tap
		// enable it.
		boolean enabled = !PreferenceManager.getBoolean("quick_charging_enable", false);
		PreferenceManager.setBoolean("quick_charging_enable", enabled);
		findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(
				enabled ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);

		// The event is logged inside its own start and end session calls, both tied to the
		// application instance.
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent(enabled ? "SmartLock开启-设置项"
								: "SmartLock关闭-设置项"
		);
		Analytics.onEndSession(ApplicationEx.getInstance());
	}

	private void exitSetting() {
		// Only the instance restarted after a language switch starts MainActivity; otherwise this
		// simply finishes.
		if (languageChanged) {
			onLanguageChanged();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		// Ids match the four views bound in bindClickListeners; any other id falls to default and
		// does nothing.
		switch (v.getId()) {
		case R.id.layout_language:
			showLanguageDialog();
			break;
		case R.id.layout_selectTab:
			showSelectTabDialog();
			break;
		case R.id.layout_charging_switch:
			toggleCharging();
			break;
		case R.id.ll_back:
			exitSetting();
			break;
			default:
				break;
		}
	}

	private void showSelectTabDialog() {
		if (!isFinishing()) {
			final Dialog dialog = new Dialog(this, R.style.dialog);
			View view = View.inflate(this, R.layout.diolog_setting_selecttab,
					null);
			dialog.setCanceledOnTouchOutside(true);

			dialog.setContentView(view);
			// The same tabAdapter is reused each time the dialog opens, and its rows read the
			// preference directly, so the check mark follows the last stored choice.
			selectTabList = (ListView) view.findViewById(R.id.list_selectTab);
			selectTabList.setAdapter(tabAdapter);
			selectTabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					TabItem selected = tabs.get(position);

					// Stores tabIndex, which equals the position because tabs was filled in order.
					PreferenceManager.setInt("default_show_page", selected.tabIndex);

					// Updates the label at once, so the screen does not need reloading to show the
					// new page.
					findViewById(TextView.class, R.id.tv_current_tab).setText(selected.tabTitle);

					dialog.dismiss();

					Map<String,String> map = new HashMap<String, String>();
					// Sent as a string, e.g. "2" when the security page is chosen.
					map.put("key", selected.tabIndex + "");
					Analytics.logEvent("设置启动页面",map);


				}
			});


			dialog.show();
		}
	}

	class LanguageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return languages.size();
		}

		@Override
		public Object getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every position, and convertView is not used.
			View contentView = View.inflate(SettingActivity.this,
					R.layout.layout_language_choose_item, null);
			TextView tv_country = (TextView) contentView
					.findViewById(R.id.tv_country);
			ImageView iv_checked = (ImageView) contentView
					.findViewById(R.id.iv_checked);
			tv_country.setText(languages.get(position).getLanguageName());

			// The row whose short code ends the current locale's language code gets the check
			// mark; for example a "ja" locale marks the 日本語 row and hides the mark on all others.
			String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
			if(lang.endsWith(languages.get(position).getShortName())) {
				iv_checked.setVisibility(View.VISIBLE);
			}else {
				iv_checked.setVisibility(View.GONE);
			}
			return contentView;
		}
	}

	/**
	 * Pairs the page index that is stored in preferences with the localized title shown in the
	 * list and label.
	 */
	private class TabItem {

		public TabItem(int index, String title) {
			tabIndex = index;
			tabTitle = title;
		}
		int tabIndex;
		String tabTitle;
	}

	class TabAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object getItem(int position) {
			return tabs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View contentView = View.inflate(SettingActivity.this, R.layout.layout_tab_choose_item, null);
			TabItem item = (TabItem) getItem(position);
			TextView tv_tabshow = (TextView) contentView.findViewById(R.id.tv_tabshow);
			ImageView iv_checked = (ImageView) contentView.findViewById(R.id.iv_selected);
			tv_tabshow.setText(item.tabTitle);

			// Same key and default 1 as initView, so with nothing stored the boost row is checked.
			int index = PreferenceManager.getInt("default_show_page", 1);
			if(index == item.tabIndex) {
				iv_checked.setVisibility(View.VISIBLE);
			}else {
				iv_checked.setVisibility(View.GONE);
			}
			return contentView;
		}
	}
}
