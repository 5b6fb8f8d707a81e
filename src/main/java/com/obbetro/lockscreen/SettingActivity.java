/*
 * Builds the lock-screen shortcut settings screen. It loads the preference XML into a custom
 * layout that has a banner ad area, then wires each preference to a listener that either stores
 * the choice through SharedPreferencesHelper or opens an AppConnect screen. Icon and sound choices
 * are gated by points. The user's balance arrives through the getUpdatePoints callback and the
 * unlock cost through a background config fetch, and a Handler moves both onto the main thread
 * before the dialogs read them. The first icon pick sets a persistent hasTry flag, and after that
 * both pickers need userPoints to be at least unLockPoints.
 */
package com.obbetro.lockscreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.AppListener;
import cn.waps.UpdatePointsNotifier;

import com.obbetro.libs.AudioHelper;
import com.obbetro.libs.ResHelper;
import com.obbetro.libs.SharedPreferencesHelper;
import com.obbetro.libs.ShortCutHelper;
import com.obbetro.lockscreen.ad.QuitPopAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public class SettingActivity extends PreferenceActivity implements UpdatePointsNotifier {
	private static final String TAG = "Setting";

	/**
	 * Message codes for handler: MSG_UPDATE_POINTS carries the balance in arg1, and
	 * MSG_UPDATE_UNLOCK_POINTS carries the raw config string in obj.
	 */
	private final int MSG_UPDATE_POINTS = 1;
	private final int MSG_UPDATE_UNLOCK_POINTS = 2;
	// 是否使用积分
	private final boolean usePoints = true;
	private SharedPreferences mPreferences;
	/**
	 * Class name handed to ShortCutHelper as the target of the created shortcut.
	 */
	private String shortCutClsName = "com.obbetro.lockscreen.MainActivity";
	private CheckBoxPreference active = null;
	private Preference points = null;
	private EditTextPreference shotCutTitle = null;
	private Preference createShortCut = null;
	private CheckBoxPreference voice = null;
	private CheckBoxPreference vibrate = null;
	private Preference moreApp = null;
	private Preference moreGame = null;
	private Preference ourApps = null;
	private Preference exit = null;
	// 反馈选项
	private Preference feedback = null;
	private Preference iconSelect = null;
	private Preference audioSelect = null;
	private ArrayList<HashMap<String, Object>> iconListItem;
	private SimpleAdapter iconListItemAdapter = null;
	/**
	 * Used as the shortcut icon when the user creates a shortcut without ever picking one.
	 */
	private int selectedIconResID = R.drawable.icon_suo1;
	/**
	 * Prepended to a sound name to form the path given to AudioHelper and to the shortcut, so a
	 * name X becomes "sound/X".
	 */
	private String audioPrefix = "sound/";
	// 目前选择的声音
	private String selectedAudioName = null;
	private String[] audioNames;
	private String[] iconNames;
	// 当前用户的积分
	private int userPoints = 0;
	// 是否曾经设置过图标
	private boolean hasTry = false;
	// 解锁需要多少积分
	private int unLockPoints = 0;
	/**
	 * Fallback cost used when the config value comes back null or empty. unLockPoints also starts
	 * at 0, so until the config arrives no user fails the userPoints < unLockPoints check.
	 */
	private int defaultUnLockPoints = 0;
	private Handler handler = null;
	// 当前渠道名称
	private String curAppStoreName = null;

	private LinearLayout adLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must be initialised before initData and initPreference read from it.
		SharedPreferencesHelper.init(this);
		initView();
		// handler must exist before initAd starts the thread that posts to it.
		initHandler();
		initData();
		// initAdapter walks iconNames, so it has to follow initData.
		initAdapter();
		initPreference();
		if (usePoints) {
			initAd();
		}
		processAppStore();
	}

	/**
	 * Moves the preference ListView out of its default parent and into setting_content of
	 * vd_setting, so the list sits in the same layout as the ad container. The transparent
	 * background and cache colour hint let the layout's own background show through, including
	 * while scrolling.
	 */
	private void initView() {
		addPreferencesFromResource(R.xml.preferences);
		ListView list = this.getListView();
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setCacheColorHint(Color.TRANSPARENT);
		ViewGroup contentView = (ViewGroup) list.getParent();
		contentView.removeView(list);
		ViewGroup settingContent = (ViewGroup) getLayoutInflater().inflate(
				R.layout.vd_setting, null);
		ViewGroup content = settingContent
				.findViewById(R.id.setting_content);
		content.addView(list, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		adLayout = settingContent.findViewById(R.id.AdLinearLayout);
		AppConnect.getInstance(this).showBannerAd(this, adLayout);
		setContentView(settingContent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 获取用户积分
		Log.e(TAG,"获取用户金币");
		// Passes this activity as the UpdatePointsNotifier, so the result lands in getUpdatePoints
		// or getUpdatePointsFailed. Asking on every resume picks up points earned in an offer
		// screen opened from here.
		AppConnect.getInstance(this).getPoints(this);
	}

	/**
	 * Reads the APP_PID meta-data entry of this package and keeps it in curAppStoreName.
	 */
	private void processAppStore() {
		// 通过APP_PID获取渠道名称
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pm.getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			String curAppStore = appInfo.metaData.getString("APP_PID");
			System.out.println("APP_PID:" + curAppStore);
			curAppStoreName = curAppStore;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initAd() {
		// 获取用户解锁需要的积分，若无法获取则使用默认配置
		new Thread() {
			@Override
			public void run() {
				// 同步获取配置，不能在主线程中调用
				String strValue = AppConnect.getInstance(SettingActivity.this)
						.getConfig_Sync("unLockPoints");
				Message msg = new Message();
				msg.what = MSG_UPDATE_UNLOCK_POINTS;
				msg.obj = strValue;
				handler.sendMessage(msg);
			}
		}.start();

		AppConnect.getInstance(this).initPopAd(this);
		// 注册积分墙关闭监听接口
		AppConnect.getInstance(this).setOffersCloseListener(
				new AppListener() {
					@Override
					public void onOffersClose() {
						Log.e(TAG, "积分墙关闭啦");
					}
				});
		AppConnect.getInstance(this).initUninstallAd(this);
	}

	private void initHandler() {
		// Created during onCreate, so handleMessage runs on the main thread, where preference
		// summaries may be changed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_UPDATE_POINTS:
					updatePoints(msg.arg1);
					break;
				case MSG_UPDATE_UNLOCK_POINTS:
					// A config value of "100" sets unLockPoints to 100, while null or "" falls
					// back to defaultUnLockPoints.
					if (msg.obj == null || "".equals(msg.obj)) {
						unLockPoints = defaultUnLockPoints;
					} else {
						unLockPoints = Integer.valueOf(msg.obj.toString());
					}
					Log.e(TAG, "unLockPoints=" + unLockPoints + ",strValue="
							+ msg.obj);
					break;
				}

			}
		};
	}

	// 积分变动后更新显示并保存
	private void updatePoints(int curPoints) {
		// Besides showing the balance, it stores the balance as a string so that initData can
		// restore it on the next launch before the server answers.
		userPoints = curPoints;
		if (points != null) {
			points.setSummary(getString(R.string.myPointsTitle) + userPoints);
		}
		SharedPreferencesHelper.set("points", userPoints + "");
	}

	// 积分更新回调
	@Override
	public void getUpdatePoints(String currencyName, int intpointTotal) {
		Log.e(TAG, "currencyName=" + currencyName + ",intpointTotal="
				+ intpointTotal);
		userPoints = intpointTotal;
		// The summary update is posted through handler instead of being done here, so the view is
		// touched on the main thread.
		Message msg = new Message();
		msg.what = MSG_UPDATE_POINTS;
		msg.arg1 = userPoints;
		handler.sendMessage(msg);
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		// On failure only a log line is written, and userPoints keeps the last stored or received
		// value.
		Log.e(TAG, "error=" + error);
	}

	private void initData() {
		// 初始化用户积分
		String strPoints = SharedPreferencesHelper.getString("points");
		// Points are stored as a string. A missing or empty value means nothing was saved yet and
		// is read as 0.
		if (strPoints == null || "".equals(strPoints)) {
			strPoints = "0";
		}
		userPoints = Integer.valueOf(strPoints);

		hasTry = SharedPreferencesHelper.getBoolean("hasTry");
		audioNames = getResources().getStringArray(R.array.shortCutAudioName);
		// The first sound is the default. The sound dialog finds its index to preselect it.
		selectedAudioName = audioNames[0];
		iconNames = getResources().getStringArray(R.array.shortCutIconName);
	}

	// 初始化图像显示Item
	private void initAdapter() {
		iconListItem = new ArrayList<HashMap<String, Object>>();
		// Each icon name is resolved to a drawable id, and the list keeps the order of iconNames,
		// so the dialog's which index points into both.
		int size = iconNames.length;
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put(
					"iconSelect",
					ResHelper.getResIDByName(this, "drawable", iconNames[i]));
			iconListItem.add(itemMap);
		}
		iconListItemAdapter = new SimpleAdapter(this, iconListItem,
				R.layout.picselect_2, new String[] { "iconSelect" },
				new int[] { R.id.image });
	}

	private void initPreference() {
		points = findPreference("points");
		// 是否打开音效
		voice = (CheckBoxPreference) findPreference("voice");
		// A checked box is copied into the helper's store, so later reads of "voice" agree with
		// what is on screen.
		if (voice.isChecked()) {
			SharedPreferencesHelper.set("voice",true);
		}
		voice.setDefaultValue(SharedPreferencesHelper.getBoolean("voice"));
		voice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				Log.e(TAG, "active newValue=" + newValue);
				boolean flag = Boolean.parseBoolean(newValue.toString());
				SharedPreferencesHelper.set("voice",flag);
				// The sound picker is only usable while sound is switched on.
				if (flag) {
					audioSelect.setEnabled(true);
				} else {
					audioSelect.setEnabled(false);
				}
				return true;
			}
		});

		// 是否震动
		vibrate = (CheckBoxPreference) findPreference("vibrate");
		// Same copying as for voice, so the stored "vibrate" flag matches a checked box.
		if (vibrate.isChecked()) {
			SharedPreferencesHelper.set("vibrate",true);
		}
		vibrate.setDefaultValue(SharedPreferencesHelper.getBoolean("vibrate"));
		vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				Log.e(TAG, "active newValue=" + newValue);
				boolean flag = Boolean.parseBoolean(newValue.toString());
				SharedPreferencesHelper.set("vibrate",flag);
				return true;
			}
		});

		shotCutTitle = (EditTextPreference) findPreference("shotCutTitle");
		shotCutTitle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Log.e(TAG, "shotCutTitle newValue=" + newValue + "!");
				// The listener returns false, so the EditTextPreference does not keep the typed
				// value, and the name lives only under "shortCutName". Empty input shows a random
				// name in the summary but stores "", so at creation time createShortCut draws yet
				// another random name.
				if (newValue == null || "".equals(newValue)) {
					String randName = getRamdomShortCutName();
					shotCutTitle.setSummary("随机名字：" + randName);
				} else {
					shotCutTitle.setSummary("起的名字：" + newValue);
				}
				SharedPreferencesHelper.set("shortCutName",(String) newValue);
				return false;
			}
		});
		shotCutTitle
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Each tap stores a fresh random name and shows it, and that name is used
						// unless a value is submitted afterwards.
						String content = (String) preference.getTitle();
						String randName = getRamdomShortCutName();
						SharedPreferencesHelper.set("shortCutName",randName);
						shotCutTitle.setSummary("随机名字：" + randName);
						Log.e(TAG, "shotCutTitle content=" + content);

						return true;
					}
				});

		audioSelect = findPreference("audioSelect");
		// 音效选择
		boolean status = SharedPreferencesHelper
				.getBoolean("voice");
		// The enabled state comes from the stored "voice" flag, which matches the voice listener
		// above.
		if (status) {
			audioSelect.setEnabled(true);
		} else {
			audioSelect.setEnabled(false);
		}
		audioSelect
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.e(TAG, "audioSelect click");
						showAudioSelectDialog();
						Log.e(TAG, "audioSelect click 2");
						return true;
					}
				});

		// 图标选择
		iconSelect = findPreference("iconSelect");
		iconSelect
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.e(TAG, "iconSelect click");
						showIconSelectDialog();
						return true;
					}
				});

		// 创建快捷图标
		createShortCut = findPreference("createShortCut");
		createShortCut
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.e(TAG, "shotCutTitle createShortCut click");
						String shortCutName = SharedPreferencesHelper
								.getString("shortCutName");
						// With no stored name, or an empty one, a random name is chosen at the
						// moment of creation.
						if (shortCutName == null || "".equals(shortCutName)) {
							shortCutName = getRamdomShortCutName();
						}
						createShortCut(shortCutName, selectedIconResID);
						Toast.makeText(SettingActivity.this,
								R.string.createShortCutOK, Toast.LENGTH_LONG)
								.show();
						return true;
					}
				});

		// 更多好玩
		moreApp = findPreference("moreApp");
		// Opens the AppConnect app offers screen.
		moreApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.e(TAG, "moreApp click");
				AppConnect.getInstance(SettingActivity.this).showAppOffers(
						SettingActivity.this);
				return true;
			}
		});

		ourApps = findPreference("ourApps");
		// Opens the AppConnect "more" screen.
		ourApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.e(TAG, "ourApps click");
				AppConnect.getInstance(SettingActivity.this).showMore(
						SettingActivity.this);
				return true;
			}
		});

		// 用户反馈
		feedback = findPreference("feedback");
		// Opens the AppConnect feedback screen.
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.e(TAG, "feedback click");
				AppConnect.getInstance(SettingActivity.this).showFeedback(
						SettingActivity.this);
				return true;
			}
		});

		// 退出
		exit = findPreference("exit");
		// Goes through the same exit path as the back key.
		exit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.e(TAG, "exit click");
				showExitDialog();
				return true;
			}
		});

	}

	/**
	 * Picks one entry of R.array.shortCutName with equal chance, using a new Random on each call.
	 */
	private String getRamdomShortCutName() {
		Random rand = new Random();
		String[] shortCutName = getResources().getStringArray(R.array.shortCutName);
		int randID = rand.nextInt(shortCutName.length);
		return shortCutName[randID];
	}

	private void showAudioSelectDialog() {
		// hasTry is read again from storage, because the icon dialog may have set it since
		// onCreate. Only the icon picker sets it, so opening the sound picker never ends the
		// trial. For example, with hasTry true, userPoints 30 and unLockPoints 50, the no-points
		// dialog opens, while with 50 points the sound dialog opens.
		hasTry = SharedPreferencesHelper.getBoolean("hasTry");
		Log.e(TAG, "hasTry=" + hasTry + ",userPoints=" + userPoints);
		if (!usePoints) {
			showAudioPointsDialog();
		} else {
			if (hasTry && userPoints < unLockPoints) {
				showNoPointsDialog();
			} else {
				showAudioPointsDialog();
			}
		}
	}

	// 声音选择
	private void showAudioPointsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.audioSelectTitle))
				.setIcon(R.drawable.icon_audio)
				.setSingleChoiceItems(audioNames, Arrays.asList(audioNames).indexOf(selectedAudioName),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.e(TAG, "which=" + which);
								// Each tap records the choice and plays it straight away as a
								// preview. The OK button only closes the dialog.
								selectedAudioName = audioNames[which];
								audioSelect.setSummary("选择的声音："+selectedAudioName);
								AudioHelper
										.play(SettingActivity.this,
												audioPrefix + selectedAudioName,
												false);
							}
						}).setPositiveButton("哦啦", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.e(TAG, "which 2 ="+which);
					}
				}).show();
	}

	// 图标选择
	private void showIconSelectDialog() {
		// Same gate as the sound picker. Before the first icon pick, hasTry is false, so this
		// dialog opens whatever the balance is.
		hasTry = SharedPreferencesHelper.getBoolean("hasTry");
		Log.e(TAG, "hasTry=" + hasTry + ",userPoints=" + userPoints);
		if (!usePoints) {
			showIconHasPointsDialog();
		} else {
			if (hasTry && userPoints < unLockPoints) {
				showNoPointsDialog();
			} else {
				showIconHasPointsDialog();
			}
		}
	}

	// 积分不够
	private void showNoPointsDialog() {
		// The title shows the required amount. The positive button opens the offer screen, and
		// points earned there are fetched again by onResume.
		new AlertDialog.Builder(this)
				.setTitle("已试用结束，金币总数不足："+unLockPoints+",该功能被锁定")
				.setIcon(R.drawable.ku)
				.setPositiveButton("收集金币去",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.e(TAG, "赚金币去" + which);
								AppConnect.getInstance(SettingActivity.this)
										.showOffers(SettingActivity.this);
							}
						})
				.setNegativeButton("我靠靠靠~", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(SettingActivity.this, getString(R.string.sorry),
								Toast.LENGTH_LONG).show();
					}
				}).show();
	}

	private void showIconHasPointsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.iconSelectTitle))
				.setIcon(R.drawable.icon)
				.setAdapter(iconListItemAdapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.e(TAG,
										"which="
												+ iconListItem.get(which).get(
														"iconSelect")
														.toString());
								// The id was put into the map as an Integer, so it is read back
								// through toString and Integer.valueOf.
								String iconResID = iconListItem.get(which)
										.get("iconSelect").toString();
								String iconName = iconNames[which];
								Log.e(TAG, "iconName=" + iconName);
								iconSelect.setSummary("选择的图标："
										+ iconName.substring(5,
												iconName.length()));
								selectedIconResID = Integer.valueOf(iconResID);
								// The first pick marks the trial as used and persists that, so
								// from then on both pickers check the balance, also after a
								// restart.
								if (!hasTry) {
									SharedPreferencesHelper.set("hasTry",true);
									hasTry = true;
								}
							}
						}).show();
	}

	private void createShortCut(String shortCutName, int resID) {
		// The sound path is built from the current selection, which starts as the first entry of
		// audioNames.
		ShortCutHelper.createSystemSwitcherShortCut(this, shortCutClsName,
				resID, shortCutName, audioPrefix + selectedAudioName);
	}

	private void showExitDialog() {
		// When Constant.is360 is set, the activity finishes at once; otherwise the QuitPopAd popup
		// is shown instead.
		if (Constant.is360) {
			finish();
		} else {
			QuitPopAd.getInstance().show(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent to the same exit path as the exit preference.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the quit popup whenever the configuration changes.
		QuitPopAd.getInstance().close();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reads the LOGIN extra of the new intent, with false when it is absent.
		boolean login = intent.getBooleanExtra("LOGIN", false);
	}
	
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		 
	 }
}
