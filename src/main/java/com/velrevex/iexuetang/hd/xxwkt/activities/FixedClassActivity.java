/*
 * Shows a paged grid of class items for one or more categories passed in through the intent, six
 * items per page in three columns. onCreate reads the category list and, if there is more than one
 * category, builds header tabs. It then either requests page 1 directly or hands focus or a click
 * to the first tab. requestNewPage records the requested page and category and starts an async
 * request. onResponse parses the reply into ClassItem objects and sets totalPage, and
 * onRequestCompleted then makes the requested page and category current and fills the adapter.
 * Clicking a paid item saves it and routes through the login and VIP screens, whose results in
 * onActivityResult may replay the saved click; free items open the video player, whose result can
 * also start that flow.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.open.androidtvwidget.bridge.RecyclerViewBridge;
import com.open.androidtvwidget.leanback.recycle.RecyclerViewTV;
import com.open.androidtvwidget.view.MainUpView;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.adapters.ClassAdapter;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.views.FocusAnimFrameLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own click, focus, network-reply and grid item-click callback, so each of these
 * events arrives at a method of this class.
 */
public final class FixedClassActivity extends BaseActivity
		implements View.OnClickListener, View.OnFocusChangeListener, NetworkRequest.RequestDataHandler, ClassAdapter.OnItemClickCallback {


	/**
	 * Required intent extra holding a parcelable ArrayList of ClassDataItem; if it is absent,
	 * initDefaultData fails and the activity finishes.
	 */
	public static final String EXTRA_DATA_LIST = "EXTRA_DATA_LIST";
	/**
	 * Optional intent extra; when it is empty and the list holds exactly one category, that
	 * category's name is used instead.
	 */
	public static final String EXTRA_SHOW_TITLE = "EXTRA_SHOW_TITLE";
	// 请求登录用户的请求码
	private static final int REQUEST_CODE_LOGIN = 1;
	// 请求购买VIP会员 的请求码
	private static final int REQUEST_CODE_VIP = 2;
	// 请求播放视频
	private static final int REQUEST_CODE_VIDEO = 3;

	private String title;
	/**
	 * Created in initDefaultData before the layout exists, so its initData must wait until after
	 * setContentView to find the header container.
	 */
	private HeaderEventHandler headerEventHandler;
	/**
	 * Set in initCallback; the focus callbacks null-check it because focus events may arrive
	 * before then.
	 */
	private RecyclerViewBridge recyclerViewBridge;

	private RecyclerViewTV recyclerView;
	private ClassAdapter classAdapter;
	private NetworkRequest networkRequest;

	/**
	 * Holds the paid item and its grid position between onItemClick and the login or VIP results;
	 * go2VideoPlay consumes it and clears it.
	 */
	private Bundle savedData;
	/**
	 * currentDataItem is the category whose page is on screen; requestedDataItem is the last one
	 * asked for, which differs from it while a request is pending or after one fails.
	 */
	private ClassDataItem currentDataItem, requestedDataItem;

	/**
	 * 当前页 & 总页数
	 */
	private int currentPage = 1, totalPage = 0, requestedPage = 1;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置数据, 如果数据设置失败则结束当前Activity
		if (!initDefaultData()) {
			finish();
			return;
		}
		// The layout is set only after the data check, so a failed check finishes the activity
		// without inflating anything.
		setContentView(R.layout.activity_class);
		// 初始化表头按钮
		headerEventHandler.initData();
		networkRequest = new NetworkRequest(this);
		classAdapter = new ClassAdapter(this);
		// 初始化RecyclerView
		recyclerView = (RecyclerViewTV) findViewById(R.id.recycleView);
		// Three columns; with six items per page this gives two rows.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 3, OrientationHelper.VERTICAL, false));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(classAdapter);
		// The grid itself does not take focus, so D-pad focus lands on its item views.
		recyclerView.setFocusable(false);
		// 设置回调函数
		initCallback();
		// 初始化第一次请求
		if (headerEventHandler.getCount() == 1) {
			// 发送初始化数据
			requestNewPage(1, headerEventHandler.getObject(0), true);
			// The logo is chosen only in the single-category case; the other case loads data
			// through the tab listeners.
			changeLogo(headerEventHandler.getObject(0).getName());
		} else {
			// With several categories, focusing the first tab (TV mode) or clicking it triggers
			// that tab's first request.
			headerEventHandler.giveSelectedFocusByPosition(0);
		}
	}

	/**
	 * Picks the logo drawable by exact category name; any other name leaves the image from the
	 * layout unchanged.
	 */
	private void changeLogo(String name) {
		ImageView logo = (ImageView) findViewById(R.id.class_logo);
		switch (name) {
			case "童话故事":
				logo.setImageResource(R.drawable.class_thgs);
				break;
			case "成语故事":
				logo.setImageResource(R.drawable.class_cygs);
				break;
			case "人物故事":
				logo.setImageResource(R.drawable.class_rwgs);
				break;
			case "伊索寓言":
				logo.setImageResource(R.drawable.class_ysyy);
				break;
			case "笑话故事":
				logo.setImageResource(R.drawable.class_xhgs);
				break;
			case "一千零一夜":
				logo.setImageResource(R.drawable.class_yqlyy);
				break;
			case "谚语故事":
				logo.setImageResource(R.drawable.class_yygs);
				break;
			case "睡前故事":
				logo.setImageResource(R.drawable.class_sqgs);
				break;
		}
	}

	/**
	 * Does nothing when newClassItem is null; otherwise it sends a request when force is set, the
	 * page differs, no category is current yet, or the category name differs. Example: showing
	 * page 2 of category A, (2, A, false) is skipped while (3, A, false) is sent.
	 */
	private void requestNewPage(int newPage, ClassDataItem newClassItem, boolean force) {
		// 如果 force == false 就进行条件判断
		if ((force || currentPage != newPage || currentDataItem == null || newClassItem == null
				|| !newClassItem.getName().equals(currentDataItem.getName())) && newClassItem != null) {
			// Page and category become current only when their list arrives, in onRequestCompleted.
			requestedPage = newPage;
			requestedDataItem = newClassItem;
			// 添加外链参数
			Map<String, String> params = newClassItem.getIds();
			params.put("uid", SPHelper.getInstance().getUserID());
			params.put("curr", String.valueOf(newPage));
			params.put("order_by", "2");
			params.put("limits", "6");
			// 显示等待对话框
			showWaitingDialog("正在加载中 , 请稍候...", false, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					FixedClassActivity.this.finish();
				}
			});
			// This activity is the handler given to NetworkRequest, so the reply comes back
			// through its RequestDataHandler methods below.
			networkRequest.newAsyncRequest("http://www.learning.example/api/resource.resources/get_resources_list", params);
		}
	}

	/**
	 * 从外部获取参数
	 * @return 数据设置成功时返回true
	 */
	private boolean initDefaultData() {
		// 获取Intent包含的数据
		Intent intent = getIntent();
		// A null intent or an intent without extras makes the method return false.
		Bundle values = intent == null ? null : intent.getExtras();
		if (values != null) {
			try {
				// Any exception here, including a missing list that fails on size() or in the
				// HeaderEventHandler constructor, returns false so that onCreate finishes.
				ArrayList<ClassDataItem> listDatas = values.getParcelableArrayList(EXTRA_DATA_LIST);
				// 获取显示title
				title = values.getString(EXTRA_SHOW_TITLE, "");
				if (TextUtils.isEmpty(title) && listDatas.size() == 1) {
					// 设置标题为数据源的类型
					title = listDatas.get(0).getName();
				}
				// 初始化Header表头
				headerEventHandler = new HeaderEventHandler(listDatas);
				return true;
			} catch (Exception e) {
				// 如果解析异常通知结束当前的Activity
				return false;
			}
		} else {
			// 如果数据为空通知结束当前的Activity
			return false;
		}
	}

	/**
	 * 初始化回调
	 */
	private void initCallback() {
		findViewById(R.id.class_left).setOnClickListener(this);
		findViewById(R.id.class_right).setOnClickListener(this);
		findViewById(R.id.class_vip).setOnClickListener(this);

		findViewById(R.id.class_left).setOnFocusChangeListener(this);
		findViewById(R.id.class_right).setOnFocusChangeListener(this);
		findViewById(R.id.class_vip).setOnFocusChangeListener(this);

		// Pointing the right button's up, down and right focus at itself keeps focus there;
		// onKeyDown turns DPAD_RIGHT on it into the next page.
		findViewById(R.id.class_right).setNextFocusUpId(R.id.class_right);
		findViewById(R.id.class_right).setNextFocusDownId(R.id.class_right);
		findViewById(R.id.class_right).setNextFocusRightId(R.id.class_right);

		// The left button pins up, down and left focus to itself in the same way, and DPAD_LEFT on
		// it loads the previous page.
		findViewById(R.id.class_left).setNextFocusUpId(R.id.class_left);
		findViewById(R.id.class_left).setNextFocusDownId(R.id.class_left);
		findViewById(R.id.class_left).setNextFocusLeftId(R.id.class_left);
		// 设置监听回调函数
		RecycleViewFocusHandler focusChangeListener = new RecycleViewFocusHandler();
		// 设置选择的项居中显示
		recyclerView.setSelectedItemAtCentered(true);
		recyclerView.setOnItemListener(focusChangeListener);
		// 初始化阴影边框
		MainUpView mainUpView = (MainUpView) findViewById(R.id.focusAnim);
		// The bridge is installed first and then read back, so the later calls configure the
		// instance the view actually holds.
		mainUpView.setEffectBridge(new RecyclerViewBridge());
		recyclerViewBridge = (RecyclerViewBridge) mainUpView.getEffectBridge();
		recyclerViewBridge.setUpRectResource(R.drawable.focus_drawable);
		// 中心点缩放值 & 设置阴影边框的内间距
		float scaleValue = 1;
		// All four paddings share one multiplier, getMultiple(1, x260, y130), applied to a
		// horizontal (x27) or vertical (y30) base size.
		float mPaddingLeft = getDimension(R.dimen.x27) * getMultiple(scaleValue, getDimension(R.dimen.x260), getDimension(R.dimen.y130));
		float mPaddingTop = getDimension(R.dimen.y30) * getMultiple(scaleValue, getDimension(R.dimen.x260), getDimension(R.dimen.y130));
		float mPaddingRight = getDimension(R.dimen.x27) * getMultiple(scaleValue, getDimension(R.dimen.x260), getDimension(R.dimen.y130));
		float mPaddingBottom = getDimension(R.dimen.y30) * getMultiple(scaleValue, getDimension(R.dimen.x260), getDimension(R.dimen.y130));
		recyclerViewBridge.setDrawUpRectPadding(new RectF(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom));
	}

	/**
	 * Scales width by y210 and height by x131, keeps the larger ratio and floors it to one
	 * decimal. Example: a width ratio of 1.238 and a height ratio of 0.992 give 1.238, which
	 * floors to 1.2.
	 */
	private float getMultiple(double currentScale, float width, float height) {
		double defaultScale = 1;
		float x = (float) (width * defaultScale * currentScale / getDimension(R.dimen.y210));
		float y = (float) (height * defaultScale * currentScale / getDimension(R.dimen.x131));
		// 取两者中的较大值
		if (y < x) {
			y = x;
		}
		return new BigDecimal(y).setScale(1, BigDecimal.ROUND_FLOOR).floatValue();
	}

	/**
	 * 当点击选项或播放资源时 , 保存相关数据
	 * @param item     当前点击的Item项
	 * @param position 当前点击的位置
	 */
	private void saveClassItemData(@NonNull ClassItem item, int position) {
		// Replaces any earlier saved item, so only the most recent paid click can be resumed.
		if (savedData != null) {
			savedData.clear();
			savedData = null;
		}
		savedData = new Bundle();
		savedData.putParcelable("classItem", item);
		savedData.putInt("position", position);
	}

	private void go2VideoPlay() {
		// 取出点击项并执行onItemClick()
		if (savedData != null) {
			// 点击当前项的位置
			final int position = savedData.getInt("position");
			// needPay is cleared on the saved item so onItemClick goes straight to playback
			// instead of back into payment, and clearing savedData afterwards stops a later result
			// from replaying it.
			ClassItem saveItem = savedData.getParcelable("classItem");
			saveItem.setNeedPay(false);
			onItemClick(saveItem, position);
			savedData = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only RESULT_CANCELED from login is handled. A VIP user then has the saved click
			// replayed and the current page reloaded with force; a non-VIP user is sent on to the
			// VIP purchase screen.
			case REQUEST_CODE_LOGIN:
				if (resultCode == RESULT_CANCELED) {
					if (SPHelper.getInstance().isVIP()) {
						// 处理保存的数据
						go2VideoPlay();
						requestNewPage(currentPage, currentDataItem, true);

					} else {
						// 跳转至会员购买Activity
						Intent intentVip = new Intent(this, VipActivity.class);
						startActivityForResult(intentVip, REQUEST_CODE_VIP);
					}
				}
				break;
			// Result code 1 from the VIP screen reloads the current page with force and replays
			// the saved click.
			case REQUEST_CODE_VIP:
				if (resultCode == 1) {
					// 处理保存的数据
					requestNewPage(currentPage, currentDataItem, true);
					go2VideoPlay();
				}
				break;
			// Result code 1 from the player starts the login flow when the user ID is "0", which
			// is treated as not logged in, and the VIP purchase flow otherwise.
			case REQUEST_CODE_VIDEO:
				// 获取回传的数据
				if (resultCode == 1) {
					// 如果未登录,就跳转登录 , 否则跳转购买会员
					if (SPHelper.getInstance().getUserID().equals("0")) {
						Intent intentLogin = new Intent(this, LoginActivity.class);
						intentLogin.putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.短信便捷);
						startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
					} else {
						// 跳转至会员购买Activity
						Intent intentVip = new Intent(this, VipActivity.class);
						startActivityForResult(intentVip, REQUEST_CODE_VIP);
					}
				}
				break;
		}
	}

	@Override
	public void onItemClick(@NonNull ClassItem classItem, int position) {
		// 如果需要付费则执行付费操作
		if (classItem.isNeedPay()) {
			// 保存当前点击的位置信息
			saveClassItemData(classItem, position);
			showToast("此视频资源需要进行购买");
			if (SPHelper.getInstance().getUserID().equals("0")) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.短信便捷);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			} else {
				Intent intentVip = new Intent(this, VipActivity.class);
				startActivityForResult(intentVip, REQUEST_CODE_VIP);
			}
		} else {
		// 否则正常播放
			// 构建JSON请求
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("uid", SPHelper.getInstance().getUserID());
			jsonObject.addProperty("product_id", getProductID());
			jsonObject.addProperty("curr", String.valueOf(currentPage));
			jsonObject.addProperty("limits", "6");
			jsonObject.addProperty("order_by", "2");
			// 构建查询参数
			for (Map.Entry<String, String> entitySet : currentDataItem.getIds().entrySet()) {
				jsonObject.addProperty(entitySet.getKey(), entitySet.getValue());
			}
			Intent intent = new Intent(this, IjkDisplayVideoActivity.class);
			intent.putExtra("EXTRA_PLAY_REQUEST_JSON", jsonObject.toString());
			// Absolute index across pages: page 3, grid position 4 gives (3 - 1) * 6 + 4 = 16.
			intent.putExtra("EXTRA_PLAY_VIDEO_POSITION", (currentPage -1) * 6 + position);
			intent.putExtra("EXTRA_SCREEN_MODE", 2);
			startActivityForResult(intent, REQUEST_CODE_VIDEO);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The page buttons and the VIP button show the focus border when they gain focus; losing
		// focus does nothing here.
		if (hasFocus) {
			if (recyclerViewBridge != null) {
				// 显示阴影框
				recyclerViewBridge.setVisibleWidget(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.class_vip:
				// A user ID of "0" goes to login first; any other ID goes straight to VIP
				// purchase.
				if (SPHelper.getInstance().getUserID().equals("0")) {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.短信便捷);
					startActivityForResult(intent, REQUEST_CODE_LOGIN);
				} else {
					Intent intent = new Intent(this, VipActivity.class);
					startActivityForResult(intent, REQUEST_CODE_VIP);
				}
				break;
			case R.id.class_left:
				onLoadPreviousPage();
				break;
			case R.id.class_right:
				onLoadNextPage();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		View focusView = getCurrentFocus();
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// DPAD_UP on a grid item in the first row, child index 0 to 2, jumps to the VIP
				// button. indexOfChild counts attached child views, not adapter positions.
				if (focusView != null && focusView.getTag() != null) {
					if (focusView.getTag().toString().equals("item_class")) {
						// 只有前三个Item才可进入
						int position = recyclerView.indexOfChild(focusView);
						if (position >= 0 && position <= 2) {
							recyclerViewBridge.setVisibleWidget(true);
							findViewById(R.id.class_vip).requestFocus();
							return true;
						}
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Pages directly, because the left button's left focus is pinned to itself.
				if (focusView != null && focusView.getId() == R.id.class_left){
					onLoadPreviousPage();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (focusView != null && focusView.getId() == R.id.class_right) {
					onLoadNextPage();
					return true;
				}
				break;
		}
		// All other keys, and the cases above that fall through, get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	private void onLoadNextPage() {
		// Uses totalPage from the last response; before any response it is 0, so moving to the
		// next page is refused.
		if (currentPage + 1 > totalPage) {
			showToast("已经是最后一页了哦");
		} else {
			requestNewPage(currentPage + 1, currentDataItem, false);
		}
	}

	private void onLoadPreviousPage() {
		// Page 1 is the lower bound; requests that go through are not forced.
		if (currentPage - 1 <= 0) {
			showToast("已经是第一页了哦");
		} else {
			requestNewPage(currentPage - 1, currentDataItem, false);
		}
	}

	@Override
	public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
		// Throws for any code other than 200, using the server's msg as the message; a missing
		// field also throws while parsing.
		JsonObject baseObject = new JsonParser().parse(response).getAsJsonObject();
		if (baseObject.get("code").getAsInt() == 200) {
			JsonObject baseData = baseObject.get("data").getAsJsonObject();
			JsonArray courseArray = baseData.getAsJsonArray("list");
			//  计算出最大页码
			int maxCount = baseData.get("total").getAsInt();
			// Rounds up: a total of 13 gives 13 / 6 = 2 plus 1 for the remainder, so 3 pages; 12
			// gives 2, and 0 gives 0. totalPage changes here even though currentPage changes only
			// in onRequestCompleted.
			totalPage = maxCount / 6 + (maxCount % 6 > 0 ? 1: 0);
			// 循环构建解析数据
			ArrayList<ClassItem> arrayList = new ArrayList<>();
			for (JsonElement aCourseArray : courseArray) {
				JsonObject classObject = aCourseArray.getAsJsonObject();
				String VID = classObject.get("id").getAsString();
				String curriculum_name = classObject.get("name").getAsString();
				String curriculum_desc = classObject.get("remark").getAsString();
				String curriculum_img = classObject.get("bigimg").getAsString();
				// A JSON null teacher_name becomes an empty string; the other fields must be
				// present and non-null.
				String curriculum_teacher_name = classObject.get("teacher_name").isJsonNull() ? "" : classObject.get("teacher_name").getAsString();
				int is_free = classObject.get("is_free").getAsInt();
				int is_pay = classObject.get("is_pay").getAsInt();
				boolean needPull = false;
				// An item needs payment only when neither is_pay nor is_free equals 1.
				if (is_pay != 1 && is_free != 1){
					needPull = true;
				}
				arrayList.add(new ClassItem(curriculum_name, curriculum_desc, curriculum_teacher_name, curriculum_img, VID, needPull));
			}
			return arrayList;
		} else {
			throw new Exception(baseObject.get("msg").getAsString());
		}
	}

	@Override
	public void onRequestCompleted(@NonNull String url, @Nullable Object object) {
		// 隐藏对话框
		dismissWaitingDialog();
		// With a null result, the page and category on screen stay as they were.
		if (object == null) {
			showToast("解析数据发生异常");
		} else {
			ArrayList<ClassItem> list = (ArrayList<ClassItem>) object;
			// The requested page and category become current only now that a list has arrived.
			currentPage = requestedPage;
			currentDataItem = requestedDataItem;
			// An empty list closes the activity, even when it comes from a later page or another
			// tab.
			if (list.size() == 0) {
				showToast("当前课程暂无数据");
				finish();
			} else {
				// 设置按钮的可获取状态
				findViewById(R.id.class_right).setFocusable(list.size() > 0);
				findViewById(R.id.class_right).setClickable(list.size() > 0);
				findViewById(R.id.class_left).setFocusable(list.size() > 0);
				findViewById(R.id.class_left).setClickable(list.size() > 0);
				// 添加数据
				classAdapter.updateSource(list, true);
				// 设置数据状态
				TextView tv = (TextView) findViewById(R.id.class_page_state);
				// Shows, for example, "3/7 页" for page 3 of 7.
				tv.setText(String.format(Locale.CHINESE, "%d/%d 页", currentPage, totalPage));
				// 让第一项获取焦点
				if (headerEventHandler.getCount() == 1 && currentPage == 1) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							View layout = ((RecyclerView) findViewById(R.id.recycleView)).getLayoutManager().getChildAt(0);
							if (layout != null) {
								layout.requestFocusFromTouch();
							}
						}
					}, 300);
				}
			}
		}
	}

	@Override
	public void onNetworkTimeout(@NonNull String url) {
		// The requested page and category are not committed, so the current ones stay in place.
		dismissWaitingDialog();
		showToast("网络请求超时或服务器异常");
	}

	@Override
	public void onDataError(@NonNull String url, @NonNull Exception exception) {
		// The exception text is appended to the toast, and the current page and category stay
		// unchanged.
		dismissWaitingDialog();
		showToast("请求发生异常 " + exception);
	}


	/**
	 * One header tab per category; each tab's tag is its index into classDataItems, and the click
	 * and focus handlers use it to find the category.
	 */
	private class HeaderEventHandler implements View.OnFocusChangeListener, View.OnClickListener {

		private final ArrayList<View> headerViews;
		private final ArrayList<ClassDataItem> classDataItems;

		/**
		 * A null list throws here, which initDefaultData catches.
		 */
		HeaderEventHandler(ArrayList<ClassDataItem> dataItems) {
			classDataItems = dataItems;
			headerViews = new ArrayList<>(classDataItems.size());
		}

		int getCount() {
			return classDataItems.size();
		}

		@Nullable
		ClassDataItem getObject(int index) {
			// Returns null when the index is out of range instead of throwing.
			return index >= 0 && index < classDataItems.size() ? classDataItems.get(index) : null;
		}

		@SuppressLint("InflateParams")
		void initData() {
			// Tabs are built only when the count is not 1, so a single category has no tabs.
			if (classDataItems.size() != 1) {
				LinearLayout parent = (LinearLayout) findViewById(R.id.class_header_container);
				for (int i=0; i<classDataItems.size(); i++) {
					ClassDataItem classDataItem = classDataItems.get(i);
					View classHeaderItem = LayoutInflater.from(FixedClassActivity.this).inflate(R.layout.item_class_header, null);
					classHeaderItem.setTag(i);
					classHeaderItem.setOnClickListener(this);
					classHeaderItem.setOnFocusChangeListener(this);
					((TextView) classHeaderItem.findViewById(R.id.item_class_header_text)).setText(classDataItem.getName());
					((TextView) classHeaderItem.findViewById(R.id.item_class_header_text)).setGravity(Gravity.CENTER);
					// The view is inflated without a parent, so width, height and left margin are
					// set explicitly here.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getDimension(R.dimen.x150), (int)getDimension(R.dimen.y50));
					params.setMargins((int) getDimension(R.dimen.x20), 0, 0, 0);
					parent.addView(classHeaderItem, params);
					headerViews.add(classHeaderItem);
				}
				parent.requestLayout();
			}
		}

		/**
		 * In TV mode the tab gets focus and its onFocusChange loads the data; otherwise the tab is
		 * clicked, which forces a reload.
		 */
		void giveSelectedFocusByPosition(int position) {
			if (classDataItems.size() != 1) {
				// 让表头获取焦点 , 并执行Click()
				for (View headerView : headerViews) {
					if (headerView.getTag() != null && headerView.getTag() instanceof Integer) {
						int tag = (int) headerView.getTag();
						if (tag == position) {
							if (isTVMode()) {
								headerView.requestFocus();
							} else {
								headerView.performClick();
							}
							break;
						}
					}
				}
			} else {
				if (isTVMode()) {
					headerViews.get(0).performClick();
				}
			}
		}


		void giveSelectedFocusByName(String name) {
			if (classDataItems.size() != 1) {
				// 根据名称获取位置
				int position = -1;
				for (int i=0; i<classDataItems.size(); i++) {
					if (classDataItems.get(i).getName().equals(name)) {
						position = i;
						break;
					}
				}
				// 让表头获取焦点 , 并执行Click()
				if (position != -1) {
					for (View headerView : headerViews) {
						if (headerView.getTag() != null && headerView.getTag() instanceof Integer) {
							int tag = (int) headerView.getTag();
							if (tag == position) {
								if (isTVMode()) {
									headerView.requestFocus();
								} else {
									headerView.performClick();
								}
								break;
							}
						}
					}
				}
			} else {
				if (isTVMode()) {
					headerViews.get(0).performClick();
				}
			}
		}

		/**
		 * The selected tab gets the main_top_button background; resource 0 clears the background
		 * of every other tab.
		 */
		private void updateSelectedImage(int position) {
			for (View view : headerViews) {
				// 重新恢复图片状态
				if (view.getTag() != null && view.getTag() instanceof Integer) {
					int index = (int) view.getTag();
					int resId = position == index ? R.drawable.main_top_button : 0;
					view.setBackgroundResource(resId);
				}
			}
		}

		@Override
		public void onClick(View sender) {
			// 重新恢复图片状态
			if (sender.getTag() != null) {
				// A click always forces page 1, so clicking the tab already shown reloads it.
				int index = (int) sender.getTag();
				ClassDataItem classDataItem = classDataItems.get(index);
				recyclerViewBridge.setVisibleWidget(true);
				updateSelectedImage(index);
				requestNewPage(1, classDataItem, true);
			}
		}

		@Override
		public void onFocusChange(View sender, boolean hasFocus) {
			if (sender instanceof FocusAnimFrameLayout) {
				FocusAnimFrameLayout frameLayout = (FocusAnimFrameLayout) sender;
				frameLayout.playAnimation(hasFocus);
			}
			// 显示背景图并获取焦点
			if (hasFocus) {
				// Tabs always carry the Integer tag set in initData, so the cast holds for views
				// built there.
				int index = (int) sender.getTag();
				ClassDataItem classDataItem = classDataItems.get(index);
				recyclerViewBridge.setVisibleWidget(true);
				updateSelectedImage(index);
				// 如果数据没有改变就不再更新网络数据
				if (requestedDataItem != classDataItem) {
					requestNewPage(1, classDataItem, false);
				}
			}
		}
	}

	/**
	 * 设置RecycleView项获取焦点的回调函数
	 */
	private class RecycleViewFocusHandler implements RecyclerViewTV.OnItemListener {

		/**
		 * The last item given to the bridge; onItemPreSelected passes it to setUnFocusView before
		 * the next item is set.
		 */
		private View oldView;

		@Override
		public void onItemPreSelected(RecyclerViewTV parent, View itemView, int position) {
			if (recyclerViewBridge != null) {
				// 隐藏阴影边框
				recyclerViewBridge.setVisibleWidget(false);
				recyclerViewBridge.setUnFocusView(oldView);
			}
		}

		@Override
		public void onItemSelected(RecyclerViewTV parent, View itemView, int position) {
			// Gives the newly selected item to the bridge at scale 1 and remembers it for the next
			// pre-selection.
			if (recyclerViewBridge != null) {
				// 隐藏阴影边框
				recyclerViewBridge.setVisibleWidget(false);
				// 设置当前要显示的边框对象，及其缩放值
				recyclerViewBridge.setFocusView(itemView, 1);
				oldView = itemView;
			}
		}

		@Override
		public void onReviseFocusFollow(RecyclerViewTV parent, View itemView, int position) {
			// Repeats the onItemSelected steps so the border follows when the grid corrects its
			// focus.
			if (recyclerViewBridge != null) {
				// 隐藏阴影边框
				recyclerViewBridge.setVisibleWidget(false);
				// 设置当前要显示的边框对象，及其缩放值
				recyclerViewBridge.setFocusView(itemView, 1);
				oldView = itemView;
			}
		}
	}




	@Override
	protected void onResume() {
		// Starts the analytics page session; onPause ends it, so the two stay paired.
		super.onResume();
		//友盟SDK统计Resume时间和页面名称。
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟SDK统计结束时间和页面名称
		MobclickAgent.onPause(this);
	}
}
