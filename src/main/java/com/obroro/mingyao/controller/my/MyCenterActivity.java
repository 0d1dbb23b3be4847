/*
 * Runs the user center screen as a vertical two-page pager: a profile page and an instructions
 * page listing title and detail pairs. Each time the screen resumes, showView checks the cached
 * access token and switches between the logged-in and logged-out layouts. When logged in, it fills
 * the nickname, photo and ride and save counts from cached user info, and fetches user info and
 * status from the API when the cache lacks them. The status and refundType fields, set by
 * getUserStatus and cached, decide the credit label text and where a tap on the photo leads. A
 * login event posted on the event bus triggers the same two fetches, and a message-list fetch
 * shows or hides an unread dot.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.ObservableScrollView;
import com.obroro.mingyao.common.viewpager.VerticalViewPager;
import com.obroro.mingyao.controller.callcenter.UserServiceActivity_;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.wallet.MyWalletActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.LoginModel;
import com.obroro.mingyao.model.MsgListModel;
import com.obroro.mingyao.model.UserInfoModel;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.DisplayUtil;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.ImageLoaderManager;
import com.obroro.mingyao.util.StatusUtil;
import com.obroro.mingyao.util.StringUtils;
import com.obroro.mingyao.util.WindowInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_mycenter)
public class MyCenterActivity extends BaseBackActivity implements ObservableScrollView.OnScrollChangedListener {
    private String TAG = "mTag MyCenterActivity ";
    /**
     * Read once in initUI and not refreshed on resume; getMsg needs it to be non-empty.
     */
    String token;
    /**
     * Loaded only when a token existed at initUI time; otherwise it stays null and getMsg returns
     * early.
     */
    String userId = null;


    /**
     * Runs once the layout is injected and builds both pager pages by inflating them, wiring
     * listeners, and then requests messages. mACache is first assigned here, and showView in
     * onResume reads it; this works because onResume comes after creation.
     */
    @AfterViews
    void initUI() {
        StatusUtil.setStatus(MyCenterActivity.this, getResources().getColor(R.color.center_status_bar), false);
        // Must be set before checkLogin is called below, since checkLogin reads the token from
        // this cache.
        mACache = ACache.get(this);
        token = mACache.getAsString("access_token");
        if (!TextUtils.isEmpty(token)) {
            userId = mACache.getAsString("user_id");
        }


        centerViewPager = (VerticalViewPager) findViewById(R.id.center_view_pager);
        centerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("mTag", "onPageScrolled: position off set " + positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Returning to the profile page makes its root view focusable again.
                if (position == 0)
                    defaultView.setFocusable(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        centerView = findViewById(R.id.center_view);

        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so it is attached to the pager by hand further down.
        defaultView = inflater.inflate(R.layout.layout_login, null);
        mIvPhoto = (CircleImageView) defaultView.findViewById(R.id.iv_photo);
        mLayNickName = (LinearLayout) defaultView.findViewById(R.id.layout_nickname);
        mTvNickName = (TextView) defaultView.findViewById(R.id.tv_nickname);
        mTvCredit = (TextView) defaultView.findViewById(R.id.tv_status);
        mBtnLogin = (Button) defaultView.findViewById(R.id.btn_login);

        mTvRide = (TextView) defaultView.findViewById(R.id.tv_ride);
        mTvSave = (TextView) defaultView.findViewById(R.id.tv_save);

        // These rows all share layoutLoginListener, which picks the screen to open by the clicked
        // view's id.
        defaultView.findViewById(R.id.layout_my_wallet).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_my_route).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_my_msg).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_invitation).setOnClickListener(layoutLoginListener);
        defaultView.findViewById(R.id.layout_guide).setOnClickListener(layoutLoginListener);

        msgDot = defaultView.findViewById(R.id.msg_dot);
        msgDot.setVisibility(View.GONE);

        mTvCredit.setOnClickListener(layoutLoginListener);
        // This view moves the pager to the instructions page (index 1); it is shown only while
        // logged out.
        skipToInstruction = defaultView.findViewById(R.id.skip_to_login);
        skipToInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerViewPager.setCurrentItem(1);
            }
        });
        layoutRidingInfo = defaultView.findViewById(R.id.layout_riding_info);
        // Sets the starting visibility; showView repeats this toggle on every resume, so the rows
        // follow later logins and logouts.
        if (checkLogin()) {
            layoutRidingInfo.setVisibility(View.VISIBLE);
            skipToInstruction.setVisibility(View.GONE);
        }


        mBtnLogin.setOnClickListener(layoutLoginListener);
        mIvPhoto.setOnClickListener(layoutLoginListener);

        WindowInfo info = new WindowInfo(this);
        // Screen height less 45dp, converted to pixels; both values stay -1 until this runs.
        height = info.getHeight() - DisplayUtil.dip2px(this, 45);
        width = info.getWidth();
        instructions = inflater.inflate(R.layout.layout_instruction, null);

        // The control on the instructions page sends the pager back to the profile page at index
        // 0.
        instructions.findViewById(R.id.skip_to_login_p).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerViewPager.setCurrentItem(0);
            }
        });
        final List<String[]> list = new ArrayList<>();
        String[] titles = getResources().getStringArray(R.array.explain_title);
        String[] details = getResources().getStringArray(R.array.explain_detail);

        // Pairs titles and details by index, so the detail array needs at least as many entries as
        // the title array, or details[i] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            list.add(new String[]{titles[i], details[i]});
        }
        RecyclerView rv = (RecyclerView) instructions.findViewById(R.id.rv_explain);
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);

        // Local decoration that adds a fixed bottom gap below each list item.
        class MyDecoration extends RecyclerView.ItemDecoration {
            int mSpace;

            MyDecoration(int space) {
                mSpace = space;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item, the last one included, gets the 29.4dp gap passed in, converted to
                // pixels.
                outRect.bottom = mSpace;
            }
        }
        rv.addItemDecoration(new MyDecoration(DisplayUtil.dip2px(this, 29.4f)));
        rv.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                View view = inflater.inflate(R.layout.explain, null);
                return new MyViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((MyViewHolder) holder).setInfo(list.get(position));
            }

            @Override
            public int getItemCount() {
                return list.size();
            }

            class MyViewHolder extends RecyclerView.ViewHolder {
                TextView title;
                TextView detail;

                MyViewHolder(View itemView) {
                    super(itemView);
                    title = (TextView) itemView.findViewById(R.id.explain_title);
                    detail = (TextView) itemView.findViewById(R.id.explain_detail);
                }

                /**
                 * Index 0 is the title and index 1 the detail, matching the pairs built above.
                 */
                void setInfo(String[] info) {
                    title.setText(info[0]);
                    detail.setText(info[1]);
                }
            }
        });
        // The adapter hands back these two prebuilt views. Both views are also added straight to
        // the pager before the adapter is notified of the data change.
        MyAdapter adapter = new MyAdapter();
        centerViewPager.setAdapter(adapter);
        centerViewPager.addView(defaultView);
        centerViewPager.addView(instructions);
        adapter.notifyDataSetChanged();

        // Does nothing unless the user is logged in when the screen is first built.
        getMsg();
    }


    RelativeLayout mLayoutTitle;
    int height = -1;
    int width = -1;
    /**
     * Shared by showView and getUserStatus; loadUser declares its own local of the same name, so
     * it does not update this field.
     */
    UserInfoModel.Data userData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets getUserInfo receive login events for the activity's whole life;
        // onDestroy unregisters it.
        EventUtil.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header each time the screen returns to the front, for example after the
        // login screen closes.
        showView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventUtil.unregister(this);
    }

    /**
     * Login state comes only from the cached token. With cached user info, the views are filled
     * from the cache, and the status request is made only when the cached status or refund type is
     * empty. Without cached info, a placeholder photo and the masked phone are shown while both
     * requests run.
     */
    private void showView() {
        if (checkLogin()) {
            mLayNickName.setVisibility(View.VISIBLE);
            mBtnLogin.setVisibility(View.GONE);
            String phone = mACache.getAsString("user_phone");
            userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
            if (userData != null) {
                String nickname = userData.getR1_User().getNickname();
                // An empty nickname falls back to the phone number as formatted by
                // StringUtils.getBarrierPhone.
                mTvNickName.setText(TextUtils.isEmpty(nickname)
                        ? StringUtils.getBarrierPhone(phone) : nickname);
                String url = userData.getR1_User().getImageUrl();
                if (!TextUtils.isEmpty(url)) {
                    // The regex matches a backslash followed by a slash and keeps only the slash,
                    // so "a\/b.png" becomes "a/b.png".
                    url = url.replaceAll("\\\\/", "/");
                    ImageLoaderManager.setLoadPhoto(url, mIvPhoto);
                }
                mTvRide.setText(String.valueOf(userData.getR5_Riding()));

                mTvSave.setText(String.valueOf(userData.getR3_Save()));

                // Key "0" is where getUserStatus stores the status.
                status = mACache.getAsString("0");
                refundType = mACache.getAsString("refund_type");
                // setStatusImg does nothing while either value is missing, so a missing value
                // triggers a fetch and the label is set when that response arrives.
                if (TextUtils.isEmpty(status) || TextUtils.isEmpty(refundType))
                    getUserStatus(mACache.getAsString("user_id"));
                else
                    setStatusImg(userData.getR4_Credit());
            } else {
                mIvPhoto.setImageResource(R.drawable.headphoto);
                mTvNickName.setText(StringUtils.getBarrierPhone(phone));
                loadUser(mACache.getAsString("user_id"));
                // logged in elsewhere (no login event here): the status is fetched as well
                getUserStatus(mACache.getAsString("user_id"));
            }
            if (skipToInstruction.getVisibility() == View.VISIBLE)
                skipToInstruction.setVisibility(View.GONE);
            if (layoutRidingInfo.getVisibility() != View.VISIBLE)
                layoutRidingInfo.setVisibility(View.VISIBLE);
        } else {
            mLayNickName.setVisibility(View.GONE);
            mBtnLogin.setVisibility(View.VISIBLE);
            mIvPhoto.setImageResource(R.drawable.headphoto);
            // A null status makes a photo tap open the login screen.
            status = null;
            if (skipToInstruction.getVisibility() != View.VISIBLE)
                skipToInstruction.setVisibility(View.VISIBLE);
            if (layoutRidingInfo.getVisibility() == View.VISIBLE)
                layoutRidingInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the authorized text when status is "3", or when status is "1" and refundType is "2" or
     * "3". Any other pair shows the unauthorized text. The credit number is then appended. For
     * example, status "1", refundType "1" and credit 80 give the unauthorized text followed by
     * "80". It returns without touching the label while either value is null.
     */
    private void setStatusImg(int r4_credit) {
        if (status == null || refundType == null) return;
        if (status.equals("3")) {
            mTvCredit.setText(getString(R.string.autherized));
        } else if (status.equals("1")) {
            if ("3".equals(refundType) || "2".equals(refundType)) {
                mTvCredit.setText(getString(R.string.autherized));
            } else {
                mTvCredit.setText(getString(R.string.un_autherized));
            }
        } else {
            mTvCredit.setText(getString(R.string.un_autherized));
        }
        // setText above resets the label first, so repeated calls do not pile numbers onto each
        // other.
        mTvCredit.append(String.valueOf(r4_credit));
    }

    /**
     * Delivered on the main thread whenever a LoginModel.Data is posted; both requests use the id
     * from the event rather than the cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserInfo(LoginModel.Data login) {
        loadUser(login.getR1_UserId());
        getUserStatus(login.getR1_UserId());
    }

    /**
     * Skips an empty id. On a response with code "10000", it fills the same header views as
     * showView and writes the result to "user_info", so the next showView reads from the cache
     * instead of fetching.
     */
    private void loadUser(final String userId) {
        if (!TextUtils.isEmpty(userId)) {
            apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null && data.code.equals("10000")) {
                        String phone = mACache.getAsString("user_phone");

                        UserInfoModel.Data userData = data.getData();
                        if (userData != null) {
                            String nickname = userData.getR1_User().getNickname();
                            mTvNickName.setText(TextUtils.isEmpty(nickname)
                                    ? StringUtils.getBarrierPhone(phone) : nickname);
                            String url = userData.getR1_User().getImageUrl();
                            if (!TextUtils.isEmpty(url)) {
                                url = url.replaceAll("\\\\/", "/");
                                ImageLoaderManager.setLoadPhoto(url, mIvPhoto);
                            }
                            mTvRide.setText(String.valueOf(userData.getR5_Riding()));

                            mTvSave.setText(String.valueOf(userData.getR3_Save()));

                            // Uses the current status fields; if the status response has not
                            // arrived yet, this returns and getUserStatus sets the label later.
                            setStatusImg(userData.getR4_Credit());
                        }
                        mACache.put("user_info", userData);
                    }
                }
            });
        }
    }

    /**
     * Skips an empty id. On code "10000", it stores status and refund type in the fields and the
     * cache. It then re-reads cached user info to get the credit number for the label.
     */
    private void getUserStatus(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            apiHelper.getUserStatus(userId, getHttpUIDelegate(), "", new ApiCallback<UserStatusModel>() {
                @Override
                public void onApiCallback(HttpResponse response, UserStatusModel data, boolean destroy) {
                    super.onApiCallback(response, data, destroy);
                    if (response.isSuccessful() && data != null && data.code.equals("10000")) {
                        status = data.getData().getR1_Status();
                        refundType = data.getData().getR2_RefundType();
                        mACache.put("refund_type", refundType);
                        mACache.put("0", status);
                        userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
                        // Credit falls back to 0 when no user info is cached, for example when
                        // this response arrives before loadUser's.
                        setStatusImg(userData == null ? 0 : userData.getR4_Credit());
                    }
                }
            });
        }
    }

    private String status;
    private String refundType;

    View.OnClickListener layoutLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_photo:
                    // A null status means logged out or status not yet fetched, so the login
                    // screen opens.
                    if (status == null)
                        startActivity(new Intent(MyCenterActivity.this, LoginActivity_.class));
                    else {
                        // Any status other than "1", "2" or "3" opens nothing. With status "1", a
                        // refundType outside "1".."3" opens nothing.
                        switch (status) {
                            case "1":
                                // refundType "2" or "3" leads to personal data and "1" to the
                                // deposit screen.
                                if ("2".equals(refundType) || "3".equals(refundType)) {
                                    startActivity(new Intent(MyCenterActivity.this,
                                            PersonalDataActivity_.class));
                                } else if ("1".equals(refundType)) {
                                    startActivity(new Intent(MyCenterActivity.this,
                                            DepositActivity_.class));
                                }
                                break;
                            case "2":
                                startActivity(new Intent(MyCenterActivity.this,
                                        IdentityVerifyActivity_.class));
                                break;
                            case "3":
                                startActivity(new Intent(MyCenterActivity.this,
                                        PersonalDataActivity_.class));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case R.id.btn_login:
                    startActivity(new Intent(MyCenterActivity.this, LoginActivity_.class));
                    break;
                case R.id.tv_status:
                    startActivity(new Intent(MyCenterActivity.this, CreditActivity_.class));
                    break;
                case R.id.layout_my_wallet:// 我的钱包
                    startActivity(new Intent(MyCenterActivity.this,
                            MyWalletActivity_.class));
                    break;
                case R.id.layout_my_route:// 我的路线
                    startActivity(new Intent(MyCenterActivity.this,
                            MyRouteActivity_.class));
                    break;
                case R.id.layout_my_msg:// 我的消息
                    startActivity(new Intent(MyCenterActivity.this,
                            MyMsgActivity_.class).putExtra(MyMsgActivity.keyMsg, msgData));
                    break;
                case R.id.layout_invitation:// 邀请好友
                    startActivity(new Intent(MyCenterActivity.this,
                            InviteFriendActivity_.class));
                    break;
                case R.id.layout_guide:// 使用指南
                    startActivity(new Intent(MyCenterActivity.this, UserServiceActivity_.class));
                    break;


            }
        }
    };

    /**
     * Handler bound by annotation; only the settings icon is handled.
     */
    @Click({R.id.iv_setting})
    void Click(View v) {

        switch (v.getId()) {

            case R.id.iv_setting:

                startActivity(new Intent(MyCenterActivity.this, SettingActiviy_.class));
                break;
        }
    }

    /**
     * Reads the cached values, not the fields. It returns false with a toast when status is "1"
     * and refund type is "1", "2" or "3", and true otherwise.
     */
    public boolean checkVerify() {
        boolean b = false;
        String status = mACache.getAsString("0");
        String refundtype = mACache.getAsString("refund_type");
        if (status.equals("1")) {

            if (refundtype.equals("1")) {
                toast("请完成押金认证");
                return b;
            } else if (refundtype.equals("2")) {
                toast("请缴纳押金");
                return b;
            } else if (refundtype.equals("3")) {
                toast("请缴纳押金");
                return b;
            }
        }
        b = true;
        return b;
    }

    /**
     * Logged in exactly when the cached access token is non-empty.
     */
    public boolean checkLogin() {
        boolean islogin = true;
        String token = mACache.getAsString("access_token");

        if (TextUtils.isEmpty(token)) {
            islogin = false;
        }
        return islogin;
    }

    TextView mTvRide, mTvSave;
    LinearLayout mLayNickName;
    Button mBtnLogin;
    CircleImageView mIvPhoto;
    private ACache mACache;
    TextView mTvNickName, mTvCredit;


    /**
     * 控制头部栏透明
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        // Fades the title bar with the vertical scroll t. h is the photo height minus the title
        // height; at t >= h the bar is opaque, below that alpha is t / h * 255. For example, photo
        // 300 and title 100 give h = 200, so t = 50 gives alpha 63. A negative t leaves alpha
        // unchanged. mutate keeps the alpha change off other users of the same drawable.
        if (mLayoutTitle.getHeight() > 0) {
            int lHeight = mLayoutTitle.getHeight();
            int photoHeight = mIvPhoto.getHeight();
            int h = photoHeight - lHeight;
            Log.i("Debug", "h " + h + "   y:" + t + "   oldy:" + oldt);
            if (t >= h) {
                mLayoutTitle.getBackground().mutate().setAlpha(255);

            } else if (t >= 0) {
                int progress = (int) ((new Float(t) / new Float(h)) * 255);
                mLayoutTitle.getBackground().mutate().setAlpha(progress);
            }
        }

    }

    View defaultView = null;
    View instructions = null;
    View msgDot;
    VerticalViewPager centerViewPager;
    View centerView;
    View skipToInstruction;
    View layoutRidingInfo;

    /**
     * Fixed two-page adapter. instantiateItem returns the prebuilt views without adding them to
     * the container, because initUI already added them; destroyItem removes them by position.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position == 0)
                container.removeView(defaultView);
            else if (position == 1)
                container.removeView(instructions);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page views themselves serve as the page keys, so a view matches only itself.
            return view.equals(object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions other than 0 and 1 give null; with a count of 2 the pager does not ask for
            // them.
            return position == 0 ? defaultView : position == 1
                    ? instructions : null;
        }
    }


    /**
     * 获取消息集合
     */
    MsgListModel.Data msgData = null;

    /**
     * Proceeds only while logged in and with the token and userId captured in initUI. On code
     * "10000", it keeps the data for the message screen and shows the dot when the list has at
     * least one entry.
     */
    private void getMsg() {
        if (!checkLogin() || TextUtils.isEmpty(token) ||
                TextUtils.isEmpty(userId)) return;
        apiHelper.getMsg(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MsgListModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, MsgListModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data == null) return;
                    if (data != null && data.code.equals("10000")) {
                        msgData = data.getData();
                        List<MsgListModel.Data.R1_MsgList> msgList = data.getData().getR1_MsgList();
                        // An empty list hides the dot; one or more entries show it.
                        if (msgList.size() < 1) {
                            hideMsgIndicate();
                        } else {
                            showMsgDot();
                        }
                    }
                }
            }
        });
    }


    /**
     * Visibility is checked first so the view is only changed when its state actually differs.
     */
    private void hideMsgIndicate() {
        if (msgDot.getVisibility() == View.VISIBLE) {
            msgDot.setVisibility(View.GONE);
        }
    }

    void showMsgDot() {
        if (msgDot.getVisibility() != View.VISIBLE) msgDot.setVisibility(View.VISIBLE);
    }


}
