/*
 * Hosts the app's single tab and, for a logged-in user with an open order, runs a Bluetooth lock
 * session. initUI runs once the layout is injected. It posts INIT_TABHOST to baseHandler, asks for
 * runtime permissions, builds the picture pager and, on a portrait start flagged by "showpic",
 * loads pictures and checks riding state with the server. onResume lazily builds the Bluetooth
 * handler and receiver, binds BluetoothLeService and registers for GATT broadcasts. The receiver
 * turns connection events and decrypted lock replies into handler messages, which write lock
 * commands or end orders through apiHelper. State is shared through ACache keys (order id, "MAC",
 * "denumber", "KEY", "riding_status") and the token, isconnected and connectTimes fields.
 */
package com.obroro.mingyao.controller.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tencent.bugly.beta.Beta;
import com.umeng.socialize.utils.ContextUtil;
import com.obroro.mingyao.App;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseFragmentActivity;
import com.obroro.mingyao.common.quickadapter.ViewPagerAdapter;
import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.obroro.mingyao.controller.bluetooth.SampleGattAttributes;
import com.obroro.mingyao.controller.lock.LockingActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.GetPicModel;
import com.obroro.mingyao.model.Pics;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.HexUtils;
import com.obroro.mingyao.util.ImageLoaderManager;
import com.obroro.mingyao.util.MyFragmentTabHost;
import com.obroro.mingyao.util.StatusUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements
		CamelBikeFragment.OnFragmentListener {

	/**
	 * Result of the latest bindService call made by the BIND_B_SERVICE message.
	 */
	boolean bindService = false;
	LinearLayout ll;// 引导圆点
	private View indicator;
	private MyFragmentTabHost mTabHost;
	private String logPath = "    MainActivity";
	/** 绑定蓝牙服务 **/
	private final int BIND_B_SERVICE = 3;
	/**
	 * What-codes for handler messages; the code that ends the order is LockingActivity.B_LOCK_SUCESS.
	 */
	private static final int GET_TOKEN = 0;// 完成连接
	private static final int INIT_TABHOST = 11;

	/**
	 * Request code that onRequestPermissionsResult matches before it looks at the results.
	 */
	public static final int SDK_PERMISSION_REQUEST = 127;
	private String permissionInfo;
	View contentView = null;

	String address = "";
	private static final int UPDATE_ORDER = 10;
	private boolean isShowPics = true;
	/**
	 * Pager pages, one ImageView per fetched picture; its size also bounds the dot array and
	 * setCurDot.
	 */
	private List<View> webViewList = new ArrayList<>();
	private ViewPagerAdapter viewPagerAdapter = null;
	private TextView tvLine = null;
	private boolean showLine = false;
	private ViewPager viewPager;
	private RelativeLayout vplayout;

	private ACache mACache;

	private BluetoothLeService bluetoothService = null;
	/**
	 * Reconnect attempts made since the last connect or resume; RECONECT stops retrying once it
	 * reaches 5.
	 */
	private int connectTimes = 0;
	private static final int RESET_CAN_GO = 13;
	/**
	 * Created in onResume only when an order id is cached; the receiver and onActivityResult post
	 * to it.
	 */
	private Handler handler = null;
	private boolean initFailed;
	/**
	 * Four session bytes copied from a decrypted reply starting 0602; getLockState places them at
	 * indexes 4 to 7 of its command.
	 */
	private byte[] token = new byte[4];

	private String mac = null;
	private String userId = null;
	private String bluetoothLockNumber = null;
	private String orderNumber = null;
	private BroadcastReceiver broadcastReceiver = null;
	private byte[] sendDataBytes = null;
	private boolean isconnected = false;
	/**
	 * Milliseconds between reconnect attempts.
	 */
	private long DELAY = 3000;
	private static final int RECONECT = 12;
	/**
	 * Request code for the Bluetooth enable screen; its result restarts the reconnect loop.
	 */
	private int RequestBP = 2;
	/**
	 * Sixteen-byte command written with the cached "KEY" once GATT services are discovered; the
	 * token reply it triggers is handled in parseData.
	 */
	private byte[] gettoken = new byte[] { 0x06, 0x01, 0x01, 0x01, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Forwards to super only; view setup happens in initUI after injection.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState,
			@Nullable PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
	}

	@AfterViews
	void initUI() {
		mACache = ACache.get(this);
		StatusUtil.setStatus(this, Color.WHITE, true);
		contentView = findViewById(android.R.id.content);
		// Tab host setup is posted rather than run inline, so it runs on a later pass of the main
		// loop; onDestroy drops the message if it is still pending.
		baseHandler.sendEmptyMessage(INIT_TABHOST);
		getPersimmions();
		Beta.checkUpgrade(false, false);
		initViewPager();
		// Landscape does nothing here; only portrait can load pictures and check ride state.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Only the exact string "true" qualifies. It is overwritten with "false" right away,
			// so the pictures and the ride-state check run once per flag.
			if ("true".equals(mACache.getAsString("showpic"))) {
				getPics();
				mACache.put("showpic", "false");
				if (checkLogin()) {
					checkRideState();
				}
			}
		}
		// Logs the signing-certificate hash on every start.
		getSignature();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removing the flag leaves null, which never equals "true", so later starts show no
		// pictures until something stores "true" again.
		mACache.remove("showpic");
	}

	/**
	 * 初始化tabhost
	 */
	private void initTabHost() {
		// Builds one tab, "camelbike", holding CamelBikeFragment inside R.id.realtabcontent.
		mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		indicator = getIndicatorView(getString(R.string.app_name),
				R.layout.camelbike_indicator);
		mTabHost.addTab(
				mTabHost.newTabSpec("camelbike").setIndicator(indicator),
				CamelBikeFragment.class, null);
	}

	/**
	 * 获得indicator样式
	 */
	private View getIndicatorView(String name, int layoutId) {
		// Inflated without a parent; the layout must contain a TextView with id tabText, or
		// setText throws.
		View v = getLayoutInflater().inflate(layoutId, null);
		TextView tv = (TextView) v.findViewById(R.id.tabText);
		tv.setText(name);
		return v;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume, because other screens can change the system UI flags.
		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);// 适配虚拟栏
		if (checkLogin()) {
			// A cached order id is what turns on all the Bluetooth work below; with none, resume
			// only resets connectTimes.
			orderNumber = mACache.getAsString(Config.p2_LogId);
			if (orderNumber == null) {

			} else {
				// Both the handler and the receiver are built once and reused on later resumes; the
				// receiver is registered once, when it is built, and stays until onDestroy.
				if (handler == null) {
					defineBHandler();
				}
				if (broadcastReceiver == null) {
					definReceiver();
					registerReceiver(broadcastReceiver,
							SampleGattAttributes.makeGattUpdateIntentFilter());
				}
				mac = mACache.getAsString("MAC");
				bluetoothLockNumber = mACache.getAsString("denumber");
				// The service instance is kept on App, so it can outlive this screen's binding.
				bluetoothService = App.getInstance().getBluetoothLeService();
				// 正常进来应该是蓝牙存在的
				if (bluetoothService != null) {
					handler.obtainMessage(BIND_B_SERVICE, 1).sendToTarget();
				} else {
					handler.obtainMessage(BIND_B_SERVICE, 0).sendToTarget();
				}
			}
		}
		// Gives each resume a fresh budget of five reconnect attempts.
		connectTimes = 0;
	}

	@Override
	protected void onDestroy() {
		// Teardown order: pending messages, service binding, the shared service and App's
		// reference to it, the receiver, then riding_status bookkeeping.
		super.onDestroy();
		baseHandler.removeMessages(INIT_TABHOST);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// unbindService throws IllegalArgumentException when nothing is bound; that is a
		// RuntimeException, so it is swallowed here.
		try {
			if (connection != null) {
				unbindService(connection);
				connection = null;
			}
		} catch (RuntimeException e) {

		}

		BluetoothLeService bluetoothLeService = App.getInstance()
				.getBluetoothLeService();
		if (bluetoothLeService != null) {
			bluetoothLeService.close();
			App.getInstance().setBluetoothLeService(null);
		}
		try {
			if (broadcastReceiver != null) {
				unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {

		} catch (NullPointerException e) {

		}
		// A status of "2" is removed; any other value, including null, becomes "3". Example: "1"
		// (riding) becomes "3", so checkRideState later posts the ride data when the server
		// reports state 0.
		if (!"2".equals(mACache.getAsString("riding_status"))) {
			mACache.put("riding_status", "3");
		} else {
			mACache.remove("riding_status");
		}
	}

	/**
	 * Returns false with a toast when logged out, or when cached status "1" pairs with refund_type
	 * "1", "2" or "3"; every other combination passes.
	 */
	public boolean checkVerify() {
		boolean ischeck = true;
		if (!checkLogin()) {
			toast("请登录后再试");
			ischeck = false;
		} else {
			String status = mACache.getAsString("0");
			String refundtype = mACache.getAsString("refund_type");
			if (status.equals("1")) {
				if (refundtype.equals("1")) {
					toast("请完成押金认证");
					ischeck = false;
				} else if (refundtype.equals("2")) {
					toast("请缴纳押金");
					ischeck = false;
				} else if (refundtype.equals("3")) {
					toast("请缴纳押金");
					ischeck = false;
				}
			}
		}
		return ischeck;
	}

	public boolean checkLogin() {
		// Fetched here as well, because this can be called before initUI has assigned mACache.
		if (mACache == null) {
			mACache = ACache.get(this);
		}
		String token = mACache.getAsString("access_token");
		boolean result;
		if (TextUtils.isEmpty(token)) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Fires whatever the user chose on the enable screen; the reconnect loop itself checks
		// isconnected and connectTimes.
		if (requestCode == RequestBP) {
			handler.sendEmptyMessage(RECONECT);
		}
	}

	@Override
	public void back(int type) {
	}

	@Override
	public void address(String address) {
		this.address = address;
	}

	/**
	 * 显示 隐藏view
	 *
	 * @param view
	 */
	public void popShow(View view) {
		// The view starts its own height (pixels) above its place and slides down over 1000 ms;
		// fillAfter keeps it at the end position.
		view.setVisibility(View.VISIBLE);
		TranslateAnimation downTranslateAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -view.getHeight(),
				Animation.ABSOLUTE, 0);
		downTranslateAnimation.setDuration(1000);// 设置动画持续时间
		downTranslateAnimation.setFillAfter(true);
		view.startAnimation(downTranslateAnimation);
	}

	/**
	 * Mirror of popShow: slides the view up by the same offset, and only the end listener sets it
	 * GONE, so it stays visible while moving.
	 */
	public void popDismiss(final View view) {
		TranslateAnimation topTranslateAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -view.getHeight());
		topTranslateAnimation.setDuration(1000);// 设置动画持续时间
		topTranslateAnimation.setFillAfter(true);
		view.startAnimation(topTranslateAnimation);
		topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void getPersimmions() {
		// Below API 23 permissions are granted at install, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 如果 SDK 版本 (>=23) ，判断 permission
			ArrayList<String> permissions = new ArrayList<String>();

			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // 缺少权限时, 加入申请列表
				permissions
						.add(Manifest.permission.ACCESS_FINE_LOCATION);// 添加定位
			}
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions
						.add(Manifest.permission.ACCESS_COARSE_LOCATION);// 添加定位
			}
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);// 添加相机
			}
			// Storage and phone-state go through addPermission, which also leaves out permissions
			// for which a rationale should be shown.
			if (addPermission(permissions,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
			} // 添加写入文件
			if (addPermission(permissions,
					Manifest.permission.READ_PHONE_STATE)) {
				permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
			}
			// All missing permissions go in one system request; nothing is shown when the list is
			// empty.
			if (permissions.size() > 0) {// 判断是否为空
				requestPermissions(permissions.toArray(new String[permissions
						.size()]), SDK_PERMISSION_REQUEST);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermission(ArrayList<String> permissionsList,
			String permission) {
		// Returns false only after adding the permission to the list. It returns true, without
		// adding, when the permission is already granted or a rationale should be shown.
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果没有授权，进行授权申请
			if (!shouldShowRequestPermissionRationale(permission)) {
				permissionsList.add(permission);
				return false;
			} else {
				return true;
			}
		}else{
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == SDK_PERMISSION_REQUEST) {
			// permissions and grantResults share indexes. Only a camera denial is acted on: it
			// stores camera=false in "userinfo" and shows a toast.
			for (int i = 0; i < grantResults.length; i++) {
				if (Manifest.permission.CAMERA.equals(permissions[i])
						&& grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					getSharedPreferences("userinfo", MODE_PRIVATE).edit()
							.putBoolean("camera", false).apply();
					toast("照相机权限被拒绝");
				}
			}
		}
	}

	/**
	 * 获取图片
	 */
	public void getPics() {
		apiHelper.getPics(getHttpUIDelegate(),
				new ApiCallback<GetPicModel>() {

					@Override
					protected void onApiCallback(HttpResponse response,
							GetPicModel data) {
						super.onApiCallback(response, data);
						// Success means an HTTP success plus code "10000"; anything else leaves
						// the pager hidden.
						if (response.isSuccessful() && data != null
								&& data.code.equals("10000")) {
							String result = data.getData();
							if (result.length() > 0) {
								// Splits a JSON array string by hand. Example:
								// [{"url":"a"},{"url":"b"}] loses its brackets, "},{" becomes
								// "}&{", and splitting on & gives two objects, each parsed into
								// Pics.
								String[] strings = result.substring(1,
										result.length() - 1)
										.replace("},{", "}&{").split("&");

								for (int i = 0; i < strings.length; i++) {
									Pics pics = JSON.parseObject(strings[i],
											Pics.class);
									ImageView imageview = new ImageView(
											ContextUtil.getContext());
									ImageLoaderManager.setLoadBigImg(
											pics.getUrl(), imageview);
									// Pages are appended to the existing list, so a second call
									// adds more pages.
									webViewList.add(imageview);
								}
								// Dots are built only after the list is filled, because initDots
								// sizes its array from it.
								viewPagerAdapter.setList(webViewList);
								initDots();
								if (showLine) {
									tvLine.setVisibility(View.VISIBLE);
								}
								vplayout.setVisibility(View.VISIBLE);
							}

						}
					}
				});
	}

	/**
	 * 初始化viewpager
	 */
	private void initViewPager() {
		vplayout = (RelativeLayout) findViewById(R.id.layout_views);
		tvLine = (TextView) findViewById(R.id.tv_line);
		// Tapping anywhere on the overlay hides the whole pager.
		vplayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vplayout.setVisibility(View.GONE);
			}
		});
		viewPager = (ViewPager) vplayout.findViewById(R.id.vp_pics);
		viewPagerAdapter = new ViewPagerAdapter();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the highlighted dot in step with swipes.
				setCurDot(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		viewPager.setAdapter(viewPagerAdapter);
	}

	/**
	 * Index of the highlighted dot; the highlighted dot is the one set disabled.
	 */
	private int currentIndex;
	private ImageView[] dots;

	/**
	 * 设置按钮高亮度
	 * 
	 * @param positon
	 */
	private void setCurDot(int positon) {
		// Ignores out-of-range and unchanged positions. Example: from 0 to 2, dots[2] is disabled,
		// dots[0] re-enabled and currentIndex becomes 2.
		if (positon < 0 || positon > webViewList.size() - 1
				|| currentIndex == positon) {
			return;
		}

		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);
		currentIndex = positon;
	}

	/**
	 * 初始化小圆点
	 */
	private void initDots() {
		// Reuses the children already inside ll_indicator as dots. The child count must be at
		// least the picture count, or dots keeps null entries.
		ll = (LinearLayout) findViewById(R.id.ll_indicator);
		dots = new ImageView[webViewList.size()];
		for (int i = 0; i < ll.getChildCount(); i++) {
			// Example: 5 children and 3 pictures wire children 0 to 2 with tags 0 to 2 and hide
			// children 3 and 4.
			if (i < webViewList.size()) {
				dots[i] = (ImageView) ll.getChildAt(i);
				dots[i].setEnabled(true);
				dots[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A child with id iv_skip closes the overlay; any other child jumps to the
						// page stored in its tag.
						if (v.getId() == R.id.iv_skip) {
							vplayout.setVisibility(View.GONE);
						} else {
							int position = (Integer) v.getTag();
							setCurView(position);
							setCurDot(position);
						}
					}
				});
				dots[i].setTag(i);
			} else {
				ll.getChildAt(i).setVisibility(View.GONE);
			}
		}
		currentIndex = 0;
		// Every dot starts enabled, then the first is marked current.
		dots[currentIndex].setEnabled(false);
	}

	private void setCurView(int position) {
		if (position < 0 || position >= viewPagerAdapter.getCount()) {
			return;
		}
		viewPager.setCurrentItem(position);
	}

	@SuppressLint("HandlerLeak")
	private Handler baseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INIT_TABHOST:
				initTabHost();
				break;
			default:
				break;
			}
		}
	};

	/** **********************分隔线-蓝牙相关***************************************** */
	/**
	 * 服务链接
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			App.getInstance().setBluetoothLeService(null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If initBluetooth fails, the service is never stored on App, and the Bluetooth steps
			// that read it from App find null.
			if (!bluetoothLeService.initBluetooth(Build.VERSION.SDK_INT)) {
			} else {
				// 存储蓝牙对象
				App.getInstance().setBluetoothLeService(bluetoothLeService);
				BluetoothAdapter bluetoothAdapter = bluetoothLeService
						.getmBluetoothAdapter();
				// 检测蓝牙是否打开
				if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
					// 蓝牙关闭
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The result comes back in onActivityResult under RequestBP and starts
					// reconnecting.
					startActivityForResult(enableBtIntent, RequestBP);
				}
			}
		}
	};

	/**
	 * 定义handler
	 */
	private void defineBHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BIND_B_SERVICE:
					if (msg.arg1 == 1) {
						bindService = bluetoothService.bindService(new Intent(
								MainActivity.this, BluetoothLeService.class),
								connection, BIND_AUTO_CREATE);
					} else {
						bindService = bindService(new Intent(MainActivity.this,
								BluetoothLeService.class), connection,
								BIND_AUTO_CREATE);
					}
					if (bindService) {
						initFailed = true;
					} else {
						initFailed = true;
					}

					break;
				case GET_TOKEN:
					// Sent 500 ms after service discovery; the reply arrives as
					// ACTION_BLE_REAL_DATA and is decoded in parseData.
					App.getInstance()
							.getBluetoothLeService()
							.writeCharacteristic(gettoken,
									mACache.getAsBinary("KEY"));
					break;
				case RECONECT:

					// Each pass closes the old attempt, connects to the cached MAC and posts
					// itself again after DELAY. Example: after a disconnect, attempts run at 0, 3,
					// 6, 9 and 12 s; at 15 s connectTimes is 5 and the loop stops. A connect
					// broadcast stops it sooner.
					if (!isconnected && connectTimes < 5 && !isconnected) {
						BluetoothLeService servicer = App.getInstance()
								.getBluetoothLeService();
						if (servicer != null) {
							servicer.closeTempt();
							servicer.connect(mac);
							connectTimes += 1;
						}
						handler.sendEmptyMessageDelayed(RECONECT, DELAY);
					}
					break;
				case UPDATE_ORDER:
					updateOrder();
					break;
				/** 锁已关闭，结束订单 **/
				case LockingActivity.B_LOCK_SUCESS:
					lockSucess();
					break;
				}
			}
		};
	}

	private void definReceiver() {
		// 蓝牙监听
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				switch (action) {
				// A connection zeroes the retry counter, so a later drop gets five fresh attempts.
				case "com.nokelock..ACTION_GATT_CONNECTED":
					isconnected = true;
					connectTimes = 0;
					break;
				case "com.nokelock..ACTION_GATT_DISCONNECTED":
					isconnected = false;
					// A drop starts the reconnect loop right away.
					handler.sendEmptyMessage(RECONECT);
					break;
				case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
					handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
					break;
				case "com.nokelock..ACTION_BLE_REAL_DATA":
					// The hex payload and the cached key go to parseData; intents without "data"
					// are ignored.
					if (intent.hasExtra("data"))
						parseData(intent.getStringExtra("data"),
								mACache.getAsBinary("KEY"));
					break;

				}
			}
		};
	}

	private void parseData(String value, byte[] key) {
		String realData = "";
		byte[] values = HexUtils.hexStringToBytes(value);
		byte[] x = new byte[16];
		// Only the first 16 bytes are decrypted; input shorter than 16 bytes makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(values, 0, x, 0, 16);

		byte[] decodedData = BluetoothLeService.Decrypt(x, key);
		realData = HexUtils.bytesToHexString(decodedData);
		if (realData != null) {
			String realDatas = realData.toUpperCase();
			// Replies are routed by the hex prefix of the decrypted data. Prefix 0602 yields the
			// token: for 06 02 xx A1 B2 C3 D4, token becomes A1 B2 C3 D4, then the lock state is
			// queried.
			if (realDatas.startsWith("0602")) {
				if (decodedData != null && decodedData.length == 16
						&& decodedData[0] == 0x06 && decodedData[1] == 0x02) {
					byte[] realTokenData = decodedData;
					token[0] = realTokenData[3];
					token[1] = realTokenData[4];
					token[2] = realTokenData[5];
					token[3] = realTokenData[6];
					getLockState();
				}
			} else if (realDatas.startsWith("0508")) {
				// Any 0508 reply other than 05080101 ends the order, but only while an order id is
				// cached.
				if (realDatas.startsWith("05080101")) {
				} else if (mACache.getAsString(Config.p2_LogId) == null) {
				} else
				{
					handler.sendEmptyMessage(LockingActivity.B_LOCK_SUCESS);
				}
			} else if (realDatas.startsWith("0502")) {
				// No branch of the 0502 reply changes any state.
				if (realDatas.startsWith("05020101")) {
				} else if (mACache.getAsString(Config.p2_LogId) == null) {
				} else {
				}
			} else if (realDatas.startsWith("050F")) {
				// 050F0101 ends the order only when riding_status is "1"; isconnected is cleared
				// at the same time.
				if (realDatas.startsWith("050F0101")) {
					String ridingstatus = mACache.getAsString("riding_status");
					if ("1".equals(ridingstatus)) {
						handler.sendEmptyMessage(LockingActivity.B_LOCK_SUCESS);
						isconnected = false;
					}
				} else if ("0".equals(mACache.getAsString("riding_status"))) {
				}
			}
		}
	}

	/**
	 * 通知服务器结束订单
	 */
	private void lockSucess() {
		userId = mACache.getAsString("user_id");
		// Needs user id, lock number and order id. Otherwise it does nothing, and message 23 is
		// then ignored.
		if (userId != null && bluetoothLockNumber != null && orderNumber != null) {
			apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber,
					getHttpUIDelegate(), "",
					new ApiCallback<BaseDTOModel>() {

						// Also taken when this screen is gone: the order state is the app's.
						@Override
						protected void onApiCallback(HttpResponse response,
								BaseDTOModel data, boolean destroy) {
							super.onApiCallback(response, data, destroy);
							if (response.isSuccessful()) {
								if (data == null) {
									Log.e("mtag", logPath + "结束订单回调 data=null");
								} else if ("10000"
										.equals(data.code)) {
									// Bluetooth is closed, and the local order state cleared,
									// only after the server confirms with code "10000"; a failed
									// call keeps the order for the lock's next report.
									LockingActivity.closeBluetooth();
									mACache.remove("denumber");
									mACache.remove(Config.p2_LogId);
									mACache.remove("KEY");
									mACache.put("riding_status", "2");
								}
							}
						}
					});
		}
	}

	/**
	 * 服务器开锁订单
	 */
	private void updateOrder() {
		// Order id and lock number are re-read on each call; a user id already set is kept.
		orderNumber = mACache.getAsString(Config.p2_LogId);
		if (userId == null) {
			userId = mACache.getAsString("user_id");
		}
		bluetoothLockNumber = mACache.getAsString("denumber");
		if (orderNumber != null && userId != null && bluetoothLockNumber!=null) {
			apiHelper.updateBluetoothOrder(userId, orderNumber,
					bluetoothLockNumber, getHttpUIDelegate(), "",
					new ApiCallback<BaseDTOModel>() {

						@Override
						protected void onApiCallback(HttpResponse response,
								BaseDTOModel data) {
							super.onApiCallback(response, data);
							if (response.isSuccessful()) {
								if (data == null) {
									Log.e("mtag", logPath+"更新订单成功 data=null");
								} else if ("10000"
										.equals(data.code)) {
									// The same event is posted by checkRideState when the server
									// reports an active ride.
									EventUtil.post("unlocking_success");
								}
							}
						}
					});
		}
	}

	/**
	 * 检查锁状态
	 */
	private void getLockState() {
		// Depends on token having been filled from a 0602 reply; parseData is its only caller and
		// calls it right after.
		sendDataBytes = new byte[] { 0x05, 0x0E, 0x01, 0x01, token[0],
				token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0 };
		App.getInstance().getBluetoothLeService()
				.writeCharacteristic(sendDataBytes, mACache.getAsBinary("KEY"));
	}

	/**
	 * 判断骑行状态
	 */
	private void checkRideState() {
		String userId = mACache.getAsString("user_id");
		if (userId == null) {}
		if (checkLogin()) {
			apiHelper.getRiding(mACache.getAsString("user_id"),getHttpUIDelegate(),"",new ApiCallback<RidingModel>() {

					@Override
					protected void onApiCallback(HttpResponse response,
							RidingModel data) {
						super.onApiCallback(response, data);
						// R5_Status 0 stores "2" unless that is already set, and posts the ride
						// data first when the cache held "3". Status 1 stores "1", caches the bike
						// number as "denumber" and posts "unlocking_success". Other statuses
						// change nothing.
						if (response.isSuccessful() && data != null) {
							if ("10000".equals(data.code)) {
								int state = data.getData().getR5_Status();
								if (state == 0) {
									if (!"2".equals(mACache
											.getAsString("riding_status"))) {
										if ("3".equals(mACache
												.getAsString("riding_status"))) {
											EventUtil.post(data.getData());
										}
										mACache.put("riding_status", "2");
									}
								} else if (state == 1) {
									if (!"1".equals(mACache
											.getAsString("riding_status"))) {
										mACache.put("riding_status", "1");
										mACache.put("denumber", data.getData()
												.getR6_BikeNo());
										EventUtil.post("unlocking_success");
									}
								}
							}
						}
					}
				});
		}
	}

	public void getSignature() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.obroro.mingyao", // 自己当前应用的包名
					PackageManager.GET_SIGNATURES);
			for (Signature mSignature : info.signatures) {
				// "SHA" is Java's name for SHA-1. Each signing certificate is hashed and
				// Base64-encoded with flag 0, the default, which ends the text with a newline.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(mSignature.toByteArray());
				String something = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.e("hash key", something);
			}
		}
		catch (PackageManager.NameNotFoundException e1) {
			Log.e("name not found", e1.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}
	}
}
