/*
 * Lists the stored history positions ten at a time, appends the next page when the list asks for
 * more, and shows an empty message when none exist. mCurrentPage counts the pages loaded and ties
 * paging to deletion: tapping a row's delete icon removes it from the list and the database, then
 * refills the gap from the loaded pages. Tapping a row only shows its coordinates and address, and
 * the home and company labels only show a toast.
 */
package com.obroro.mingyao.controller.address;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.model.Position;
import com.obroro.mingyao.model.PositionItem;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_usedaddress)
public class UsedAddressActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {
    @ViewById(R.id.rv_address)
    RecyclerView mRvAddress;
    @ViewById(R.id.tv_address)
    TextView mTvAddress;       //家
    @ViewById(R.id.tv_compay)
    TextView mTvCompany;       //公司
    UsedAddressAdapter mAdapter;
    /**
     * Pages currently in the adapter. It starts at 1 because initUI loads page 1, and grows only
     * when a later page is appended.
     */
    private int mCurrentPage = 1;

    @AfterViews
    void initUI() {
        // The full list is read only to count the records for enabling load-more.
        List<PositionItem> all = Position.listAll(PositionItem.class);
        List<PositionItem> positions = HistoryPositionUtil.getHistoryPosition(1);
        mRvAddress.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UsedAddressAdapter(R.layout.usedaddress_item, positions);
        mAdapter.setOnLoadMoreListener(this);
        // Load-more is enabled only when a second page exists.
        mAdapter.setEnableLoadMore(all.size() > HistoryPositionUtil.pageSize ? true : false);
        // Shown when page 1 is null or empty, that is, when no history is stored.
        mAdapter.setEmptyView(getEmptyView(mRvAddress, "\u6682\u65e0\u5386\u53f2\u8bb0\u5f55"));
        mRvAddress.setAdapter(mAdapter);
        mRvAddress.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                PositionItem item = (PositionItem) adapter.getItem(position);
                toast("latitue:" + item.latitue + "longitude:" + item.longitude + "address:" + item.address);
            }

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Deletion removes the row from the adapter first, then the record from the
                // database. The record that then moves up into the loaded pages (the last of page
                // mCurrentPage, if that page is full) is added, so the next page starts where the
                // visible list ends.
                super.onItemChildClick(adapter, view, position);
                switch (view.getId()) {
                    case R.id.iv_delete:
                        PositionItem item = (PositionItem) adapter.getItem(position);
                        adapter.remove(position);
                        item.delete();
                        List<PositionItem> page = HistoryPositionUtil.getHistoryPosition(mCurrentPage);
                        // With 25 records and two pages loaded, deleting one leaves 24; page 2 is
                        // then indices 10 to 19, and index 19, formerly the first record of page
                        // 3, is appended.
                        if (page != null && page.size() == HistoryPositionUtil.pageSize)
                            mAdapter.addData(page.subList(page.size() - 1, page.size()));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private View getEmptyView(RecyclerView mRecyclerView, String msg) {
        // Inflating against the parent without attaching gives the empty view layout params from
        // the RecyclerView's parent.
        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) mRecyclerView.getParent(), false);
        TextView mTvMsg = (TextView) emptyView.findViewById(R.id.tv_msg);
        if (!TextUtils.isEmpty(msg)) {
            mTvMsg.setText(msg);
        }
        return emptyView;
    }

    @Click(R.id.tv_address)
    void chooseHome() {
        toast("\u5bb6");
    }

    @Click(R.id.tv_compay)
    void chooseCompany() {
        toast("\u516c\u53f8");
    }

    @Override
    public void onLoadMoreRequested() {
        // With 23 records and one page shown, this fetches page 2 (10 items), then page 3 (3
        // items); the next call gets an empty page and ends load-more.
        final List<PositionItem> mList = HistoryPositionUtil.getHistoryPosition(mCurrentPage + 1);
        if (mList != null && mList.size() > 0) {
            // The page counter advances inside the delayed task, so it moves only when the data is
            // actually appended.
            mRvAddress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCurrentPage++;
                    mAdapter.addData(mList);
                    mAdapter.loadMoreComplete();
                }
            }, 1500);
        } else {
            mRvAddress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1500);
        }
    }

    public class UsedAddressAdapter extends BaseQuickAdapter<PositionItem, BaseViewHolder> {

        public UsedAddressAdapter(int layoutResId, List<PositionItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, PositionItem positionItem) {
            // Registering iv_delete as a child click routes taps on it to onItemChildClick instead
            // of the row click.
            baseViewHolder.setText(R.id.tv_name, positionItem.getName())
                    .addOnClickListener(R.id.iv_delete)
                    .setText(R.id.tv_address, positionItem.getAddress());
        }
    }
}
