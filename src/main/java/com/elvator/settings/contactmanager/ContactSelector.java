/*
 * Lets the user choose a number to call (typed in, found by search, or browsed from contacts),
 * then a SIM slot, and returns "simId#number" or "simId#number#name" as the activity result.
 * onCreate offers three entry options. A typed number goes straight to selectSimCard, while search
 * and browse go through searchContacts, whose list items lead to selectSimCard. Picking a SIM
 * builds the result string, saves it as a shortcut when shortcutKey (read in onCreate) is set, and
 * finishes the activity.
 */
package com.elvator.settings.contactmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;

import shared.lib.shortcut.ShortcutHelper;
import shared.lib.shortcut.model.FunctionType;
import shared.lib.shortcut.model.ShortcutMessage;
import shared.lib.shortcut.model.ShortcutType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PreferenceHelper;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommandBrandListItem;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ContactSelector extends CommonListActivity {
	/**
	 * Taken from the launching intent; when non-empty, the chosen result is also persisted under
	 * this key before finishing.
	 */
	private String shortcutKey;

	/**
	 * Column order matters: searchContacts reads index 0 as the name and index 1 as the number.
	 */
	private static final String[] phoneProjection = { Phone.DISPLAY_NAME, Phone.NUMBER };

	private void searchContacts(String keyword) {
		// A null or empty keyword queries every phone row; otherwise the keyword is URI-encoded
		// into the filter URI.
		boolean filter = !TextUtils.isEmpty(keyword);
		Uri uri = Phone.CONTENT_URI;
		if (filter) {
			uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(keyword));
		}
		final Cursor cursor = this.getContentResolver()
			.query(uri, phoneProjection, Phone.HAS_PHONE_NUMBER + " = 1", null,
				Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (cursor.getCount() > 0) {
			final List<ListItem> contactList = new ArrayList<ListItem>();
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String num = cursor.getString(1);
				// Rows without a display name use the one-argument item, so the number alone
				// identifies them.
				if(TextUtils.isEmpty(name)) {
					contactList.add(new CommandBrandListItem(0, num));
				} else {					
					contactList.add(new CommandBrandListItem(0, name, num));
				}
			}

			this.enter(new CommonListFragment(this) {

				@Override
				public void fillListView(List<ListItem> listItems) {
					listItems.addAll(contactList);
				}

				@Override
				public String getPromptText() {
					return "联系人列表界面";
				}

				@Override
				public void onCmdItemClicked(CmdItem item) {
					String remark = item.cmdDes;
					// A null cmdDes marks a number-only entry, so cmdStr is the number; otherwise
					// cmdStr carries the name and cmdDes the number, matching the two constructors
					// above.
					if(remark == null) {
						selectSimCard(null, item.cmdStr);
					} else {						
						selectSimCard(item.cmdStr, remark);
					}
				}
			});
		} else {
			// No list is opened when nothing matches; a spoken prompt is used instead, worded
			// differently for a filtered search and for an empty contact book.
			String tts = filter ? "找不到相关联系人" : "您的手机没有联系人";
			Fusion.syncTTS(tts);
		}
		// Safe to close here because the fragment holds the copied contactList, not the cursor.
		cursor.close();
	}

	/**
	 * 
	 * @param name
	 *            名称
	 * @param num
	 *            号码
	 */
	private void selectSimCard(final String name, final String num) {
		// name may be null; num is always shown to the user and stored.
		this.enter(new CommonListFragment(this) {

			@Override
			public void fillListView(List<ListItem> listItems) {
				// The operator prefix is empty when the slot has no active subscription or the
				// lookup fails, leaving only the slot label.
				listItems.add(new CmdItem(0, getSimOperatorName(mActivity, 0) + "卡一"));
				listItems.add(new CmdItem(1, getSimOperatorName(mActivity, 1) + "卡二"));
			}

			@Override
			public String getPromptText() {
				return "sim卡选择界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				// cmdStrId is 0 or 1 from the items above and becomes the simId; for example slot
				// 1, number "12345" and name "Ann" give "1#12345#Ann", and with no name "1#12345".
				int simId = item.cmdStrId;
				StringBuilder sb = new StringBuilder();
				boolean noName = TextUtils.isEmpty(name);
				sb.append(simId).append("#").append(num);
				if(!noName) {					
					sb.append("#").append(name);
				}

				// 保存快捷键设置
				Intent data = new Intent();
				if(!TextUtils.isEmpty(shortcutKey)) {
					data.putExtra("key_short_cut_save", shortcutKey);
					ShortcutHelper sh = new ShortcutHelper();
					if(sh.useJsonStorage()) {						
						// A key such as "new_X" is mapped to the enum constant X; valueOf throws
						// IllegalArgumentException when the stripped key names no constant.
						ShortcutType type = ShortcutType.valueOf(shortcutKey.replace("new_", ""));
						ShortcutMessage msg = new ShortcutMessage(type, FunctionType.CALL_SOMEONE);
						msg.setData(sb.toString());
						// With JSON storage the whole message is saved under the helper's key for
						// the type; otherwise the raw result string is saved under shortcutKey
						// itself.
						PreferenceHelper.getInstance().saveString(sh.getKey(type),
								JSON.toJSONString(msg, ShortcutMessage.serializeFilter));
					} else {
						PreferenceHelper.getInstance().saveString(shortcutKey, sb.toString());						
					}
				}
				data.putExtra("contact_info", sb.toString());	// "simId#phone#optinal:name"
				// The result is returned whether or not a shortcut was saved.
				ContactSelector.this.setResult(Activity.RESULT_OK, data);
				ContactSelector.this.finish();
			}
		});
	}

	/**
	 * 获得运营商名称 如果结果为空，则获取不到
	 */
	private String getCarrierName(String imsi) {
		// A null IMSI or an unlisted prefix gives the empty string, which callers treat as
		// "unknown".
		if(imsi != null) {
			if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
				return "中国移动";
			} else if(imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
				return "中国联通";
			} else if(imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
				return "中国电信";
			}
		}
		return "";
	}

	/**
	 * 返回当前卡槽是中国移动、中国联通或者中国电信 如果结果为空，则获取不到
	 */
	private String getSimOperatorName(Context context, int slotId) {
		// -1 means no active subscription for the slot, so no operator lookup is attempted.
		int sub = getSubscriptionId(context, slotId);
		if(sub == -1) {
			return "";
		}
		String result = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> tmClass = tm.getClass();
			// The per-subscription overload is reached by reflection; any failure is caught and
			// leaves result empty.
			Method m = tmClass.getMethod("getNetworkOperatorName", int.class);
			String operator = (String) m.invoke(tm, sub);
			// An English name is mapped to a local label, and a local name without a comma is used
			// as-is. Anything else falls back to the IMSI prefix table in getCarrierName.
			if(operator != null && operator.equals("China Telecom")) {
				result = "中国电信";
			} else if(operator != null && operator.contains("中国") && !operator.contains(",")) {
				// 如果是中国移动多少这样的名称
				result = operator;
			} else {
				m = tmClass.getMethod("getSubscriberId", int.class);
				result = getCarrierName((String) m.invoke(tm, sub));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 通过反射获取卡槽对应的订阅ID，失败时返回-1
	 */
	private int getSubscriptionId(Context context, int slotId) {
		int sub = -1;
		try {
			// Every step is reflective. An empty slot yields a null info object, whose getClass
			// throws; the Throwable catch then leaves sub at -1.
			Class<?> localClass = Class.forName("android.telephony.SubscriptionManager");
			Method mMethodFromGetter = localClass.getMethod("from", Context.class);
			Object mObjectSubscriptionManager = mMethodFromGetter.invoke(null, context);

			Method mGetActiveSubscriptionInfoForSimSlotIndex = localClass
				.getMethod("getActiveSubscriptionInfoForSimSlotIndex", int.class);
			Object mObjectSubscriptionInfo = mGetActiveSubscriptionInfoForSimSlotIndex
				.invoke(mObjectSubscriptionManager, slotId);

			Class<?> subInfoClass = mObjectSubscriptionInfo.getClass();
			Method getSubId = subInfoClass.getMethod("getSubscriptionId");
			sub = (int) getSubId.invoke(mObjectSubscriptionInfo);
		} catch(Throwable ignore) {
		}
		return sub;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before any handler runs, since the final SIM choice checks it.
		shortcutKey = this.getIntent().getStringExtra("key_short_cut_save");
		this.enter(new CommonListFragment(this) {

			@Override
			public void fillListView(List<ListItem> listItems) {
				listItems.add(new CommandListItem(0, "输入号码"));
				listItems.add(new CommandListItem(1, "查询联系人"));
				listItems.add(new CommandListItem(2, "查看联系人"));
			}

			@Override
			public String getPromptText() {
				return "打电话号码设置界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				// Ids match the three items added in fillListView.
				switch(item.cmdStrId) {
				case 0:
					InputDialog.openInput(this, "请输入指定号码", null, InputType.TYPE_CLASS_PHONE,
						InputDialog.DefaultValidator,
						new InputDialog.IInputHandler() {

							@Override
							public void onInput(String input) {
								// A typed number carries no name, so the result has only two
								// fields.
								selectSimCard(null, input);
							}

						});
					break;
				case 1:
					InputDialog.openInput(this, "请输入号码，联系人姓名或联系人姓名汉语拼音首字母", null, InputType.TYPE_CLASS_TEXT,
						InputDialog.DefaultValidator,
						new InputDialog.IInputHandler() {

							@Override
							public void onInput(String input) {
								searchContacts(input);
							}
						});
					break;
				case 2:
					searchContacts(null);
					break;
				}
			}

		});
	}
}
