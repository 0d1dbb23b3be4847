/*
 * Lets the user pick a place within the city passed in the intent and returns it as the activity
 * result. It first lists the first page of stored history. Typing sends input-tip requests and the
 * search key sends a POI search; the first reply of either swaps the history adapter for a search
 * adapter, which later replies refill. Tapping any row, history or result, stores it in history
 * unless a record with the same name and address exists, then finishes with the chosen item under
 * the key "item".
 */
package com.obroro.mingyao.controller.address;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.model.Position;
import com.obroro.mingyao.model.PositionItem;
import com.obroro.mingyao.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 搜索界面
 */
@EActivity(R.layout.activity_search)
public class SearchAcivity extends BaseActivity implements TextWatcher, Inputtips.InputtipsListener,
        TextView.OnEditorActionListener, PoiSearch.OnPoiSearchListener {
    @ViewById(R.id.rv_search)
    RecyclerView mRvSearch;
    @ViewById(R.id.et_search)
    EditText mEtSearch;
    @ViewById(R.id.iv_clear)
    ImageView mIvClear;
    @ViewById(R.id.tv_my_address)
    TextView mTvAddress;

    private LinearLayoutManager mLayoutManager;
    private SearchAdapter mAdapter;
    private HistoryAdapter mHistoryAdapter;
    /**
     * City for tips and searches, set by getData from the intent extra and used with city limiting
     * so results stay inside it.
     */
    private String city = null;
    /**
     * Page index sent with each POI search; doSearchQuery resets it to 0.
     */
    private int currentPage;
    private PoiSearch.Query query;
    private PoiSearch poiSearch;

    /**
     * Runs once the views are bound. getData runs first so city is set before any query; if the
     * extra is absent it calls finish(), but the rest of this setup still runs.
     */
    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        getData();
        // Optional text for the my-address label; an empty or absent extra leaves the layout's
        // text in place.
        String mPos = getIntent().getStringExtra("mPos");
        if (!TextUtils.isEmpty(mPos)) {
            mTvAddress.setText(mPos);
        }
        mEtSearch.addTextChangedListener(this);
        mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEtSearch.setOnEditorActionListener(this);     //设置软键盘中“搜索”按钮的监听事件

        // The listener sits on the RecyclerView rather than an adapter, so it keeps working after
        // the history adapter is replaced by the search adapter; both adapters hold PositionItem
        // rows.
        mRvSearch.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                PositionItem entity = (PositionItem) adapter.getItem(position);
                // Saving before returning means the picked place appears in history the next time
                // this screen opens.
                saveDB(entity);
                Intent intent = new Intent();
                intent.putExtra("item", entity);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        initHistory();
    }

    private void initHistory() {
        Position.listAll(PositionItem.class);
        // Only the first ten records are shown, and this screen does not page further.
        List<PositionItem> positions = HistoryPositionUtil.getHistoryPosition(1);
        mRvSearch.setLayoutManager(new LinearLayoutManager(this));
        mHistoryAdapter = new HistoryAdapter(R.layout.hitsory_item, positions);
        // The clear-history footer is added only when there is something to clear.
        if (positions != null && positions.size() > 0) {
            mHistoryAdapter.addFooterView(getFooter());
        }
        mRvSearch.setAdapter(mHistoryAdapter);
    }

    private View getFooter() {
        View view = getLayoutInflater().inflate(R.layout.footer_view, null);
        TextView mTvClean = (TextView) view.findViewById(R.id.iv_clean_history);
        mTvClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored position, not just the visible page, so the reload below
                // finds none and the footer is then removed.
                PositionItem.deleteAll(PositionItem.class);
                List<PositionItem> positions = HistoryPositionUtil.getHistoryPosition(1);
                mHistoryAdapter.setNewData(positions);
                mHistoryAdapter.removeAllFooterView();
            }
        });
        return view;
    }

    @Click({R.id.iv_clear, R.id.tv_cancel})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            // Clearing the text also fires the TextWatcher; onTextChanged sends no request for
            // empty text, so the last tips stay listed.
            case R.id.iv_clear:
                mEtSearch.setText("");
                mIvClear.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each non-empty change sends its own asynchronous request, and whichever reply arrives
        // last replaces the list; input that is only whitespace sends nothing.
        String newText = s.toString().trim();
        if (!TextUtils.isEmpty(newText)) {
            InputtipsQuery inputquery = new InputtipsQuery(newText, city);
            inputquery.setCityLimit(true); //限制在当前城市
            Inputtips inputTips = new Inputtips(this, inputquery);
            inputTips.setInputtipsListener(this);
            inputTips.requestInputtipsAsyn();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only toggles the clear icon; querying happens in onTextChanged.
        String keyword = s.toString();
        if (TextUtils.isEmpty(keyword.toString())) {
            mIvClear.setVisibility(View.GONE);
        } else {
            mIvClear.setVisibility(View.VISIBLE);
        }
    }

    /*******************************
     * 输入提示回调结果
     *********************************/
    @Override
    public void onGetInputtips(List<Tip> list, int rCode) {
        // Failed or null replies are ignored and leave the current list unchanged, and the first
        // successful reply creates the search adapter in place of history.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (list != null) {
                ArrayList<PositionItem> mTiplist = getPositionByInput(list);
                if (mAdapter == null) {
                    mLayoutManager = new LinearLayoutManager(this);
                    mRvSearch.setLayoutManager(mLayoutManager);
                    mAdapter = new SearchAdapter(R.layout.search_item, mTiplist);
                    mRvSearch.setAdapter(mAdapter);
                } else {
                    mAdapter.setNewData(mTiplist);
                }
            }
        }
    }

    /**
     * 得到自己的数据实体
     */
    private ArrayList<PositionItem> getPositionByInput(List<Tip> list) {
        ArrayList<PositionItem> positions = new ArrayList<>();
        for (Tip tip : list) {
            // Tips without a coordinate are dropped, so the list can be shorter than the reply.
            if (tip.getPoint() != null) {
                PositionItem entity = new PositionItem(tip.getPoint().getLatitude(), tip.getPoint().getLongitude(),
                        tip.getName(), tip.getAddress(), tip.getAdcode());
                positions.add(entity);
            }
        }
        return positions;
    }

    /**
     * 存储到数据库
     */
    private void saveDB(PositionItem item) {
        // Duplicates are matched on name and address only, so the same place with differing
        // coordinates still counts as already saved.
        List<PositionItem> result = PositionItem.find(PositionItem.class, "name = ? and address = ?", item.name, item.address);
        boolean isExist = (result != null) & (result.size() > 0 ? true : false);
        if (!isExist) {
            item.save();
        }
    }

    /**
     * 软键盘上的搜索按钮回调
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Returning true for the search action consumes it; other actions return false and get
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ((InputMethodManager) mEtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
            // An empty keyword only shows a toast and sends no search.
            String keyWord = mEtSearch.getText().toString().trim();
            if (TextUtils.isEmpty(keyWord)) {
                toast("\u8bf7\u8f93\u5165\u5173\u952e\u5b57");
            } else {
                doSearchQuery(keyWord);
            }
            result = true;
        }
        return result;
    }

    /**
     * Each call builds a new query and PoiSearch, always for page 0 with 20 results, an empty type
     * and the city limit; the reply arrives in onPoiSearched.
     */
    protected void doSearchQuery(String keyWord) {
        currentPage = 0;
        query = new PoiSearch.Query(keyWord, "", city);
        query.setPageSize(20);
        query.setPageNum(currentPage);
        query.setCityLimit(true); //限制在当前城市

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Results go through the same adapter used for input tips, so a search reply replaces any
        // tips shown.
        if (rCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null) {
            ArrayList<PoiItem> pois = poiResult.getPois();
            ArrayList<PositionItem> mSearch = getPositionBySearch(pois);
            if (mAdapter == null) {
                mRvSearch.setLayoutManager(new LinearLayoutManager(this));
                mAdapter = new SearchAdapter(R.layout.search_item, mSearch);
                mRvSearch.setAdapter(mAdapter);
            }
            // An empty result keeps whatever list was already showing instead of clearing it.
            if (mSearch != null && mSearch.size() > 0) {
                mAdapter.setNewData(mSearch);
            }
        }
    }

    ArrayList<PositionItem> getRightData(ArrayList<PositionItem> list) {
        ArrayList<PositionItem> newList = null;
        if (list == null || list.size() <= 0) {
            return null;
        } else {
            for (PositionItem item : list) {
                if (!TextUtils.isEmpty(item.getAddress())) {
                    if (newList == null) {
                        newList = new ArrayList<>();
                    }
                    newList.add(item);
                }
            }
        }
        return newList;
    }

    private ArrayList<PositionItem> getPositionBySearch(ArrayList<PoiItem> pois) {
        ArrayList<PositionItem> entities = new ArrayList<>();
        // POIs with no area name are skipped. Unlike getPositionByInput, the area name fills the
        // address argument and the city name goes where a tip passes its adcode.
        for (PoiItem poiItem : pois) {
            if (!TextUtils.isEmpty(poiItem.getAdName())) {
                PositionItem entity = new PositionItem(poiItem.getLatLonPoint().getLatitude(),
                        poiItem.getLatLonPoint().getLongitude(),
                        poiItem.getTitle(), poiItem.getAdName(), poiItem.getCityName());
                entities.add(entity);
            }
        }
        return entities;
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }

    /**
     * Rows show name and address using the search_item layout, while history rows use
     * hitsory_item.
     */
    private class SearchAdapter extends BaseQuickAdapter<PositionItem, BaseViewHolder> {
        public SearchAdapter(int layoutResId, List<PositionItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, PositionItem positionItem) {
            baseViewHolder.setText(R.id.tv_name, positionItem.getName())
                    .setText(R.id.tv_address, positionItem.getAddress());
        }
    }

    private class HistoryAdapter extends BaseQuickAdapter<PositionItem, BaseViewHolder> {
        public HistoryAdapter(int layoutResId, List<PositionItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, PositionItem positionItem) {
            baseViewHolder.setText(R.id.tv_name, positionItem.getName())
                    .setText(R.id.tv_address, positionItem.getAddress());
        }
    }

    /**
     * Reads the required city extra; without it the activity finishes and city stays null.
     */
    public void getData() {
        if (getIntent().hasExtra("city")) {
            city = getIntent().getStringExtra("city");
        } else {
            finish();
        }
    }
}
