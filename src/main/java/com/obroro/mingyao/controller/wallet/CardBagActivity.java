/*
 * Shows the card bag screen: a list of riding card explanations from a string array resource, and
 * a text button whose view tag selects its action. The tag starts as the buy value, so a click
 * opens BuyCardActivity_ for a result; the renew value would call renew instead. A result with
 * RESULT_OK for either request code goes to initCardSituation(Intent), which looks for the card
 * situation extra.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 卡包首页
 */

@EActivity(R.layout.activity_card_bag)
public class CardBagActivity extends BaseBackActivity{

    TextView tvCardSituation;
    /**
     * Tag values stored on tvCardSituation. The click handler compares them with equals, so any
     * other tag makes a click do nothing.
     */
    String tagBuy = "0";
    String tagRenew = "1";
    /**
     * Extra key that initCardSituation(Intent) looks for in the data returned to onActivityResult.
     */
    String keyCardSituation = "3";
    String TAG = " CardBagActivity ";
    /**
     * Declared final so they can serve as case labels in onActivityResult. buyCard starts the
     * purchase screen with requestBuy.
     */
    final int requestBuy = 0;
    final int requestRenew = 1;
    @AfterViews
    void initUi() {
        tvCardSituation = (TextView) findViewById(R.id.card_situation);
        // Set before the listener is attached, so the very first click already finds the buy tag
        // and calls buyCard.
        tvCardSituation.setTag(tagBuy);
        tvCardSituation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tagRenew.equals(v.getTag())) {
                    renew();
                } else if(tagBuy.equals(v.getTag())){
                    buyCard();
                }
            }
        });
        showCardExplain();
        initCardSituation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled alike: only RESULT_OK passes the data on, and a cancelled
        // return changes nothing.
        switch (requestCode) {
            case requestBuy:
                if(resultCode == RESULT_OK) {
                    initCardSituation(data);
                }
                break;
            case requestRenew:
                if(resultCode == RESULT_OK) {
                    initCardSituation(data);
                }
                break;
        }
    }

    private void buyCard() {
            Log.i(TAG, "buyCard: ");
            startActivityForResult(new Intent(this, BuyCardActivity_.class),requestBuy);
    }

    private void renew() {
            Log.i(TAG, "renew: ");
    }

    /**
     * 根据标记显示购卡或续费的文字
     * @param tag 卡的现状标记
     */
    void showCardSituation(String tag) {
        // Compares against the view's current tag, so asking for the tag already set leaves the
        // text alone. The tag itself is not changed here, so the click action stays the same.
        if(tag != null && !tag.equals(tvCardSituation.getTag())) {
            if(tagRenew.equals(tag)) {
                tvCardSituation.setText(getString(R.string.renew));
            } else if(tagBuy.equals(tag)) {
                tvCardSituation.setText(getString(R.string.buy_card));
            }
        }
    }

    /**
     * 此方法用于显示卡的现状
     */
    void initCardSituation() {

    }

    /**
     * 此方法用处理回来的数据更新界面
     * @param data 返回的数据
     */
    void initCardSituation(Intent data) {
        // data can be null when a result carries no intent, and this check covers that case.
        if(data != null && data.hasExtra(keyCardSituation)) {
            Log.i(TAG, "initCardSituation: show card situation ");
        }
    }

    /**
     * 此方法用于显示骑行月卡介绍
     */
    void showCardExplain(){
        //显示数据
        final String[] explains = getResources().getStringArray(R.array.card_explain);
        //实例化RecyclerView
        RecyclerView cardRecyclerView = (RecyclerView) findViewById(R.id.rv_card_explain);
        //设置解说的item的分隔线的宽度
        cardRecyclerView.addItemDecoration(new MyDecoration(getResources().getDimensionPixelSize(R.dimen.card_item_space)));
        //线性管理器
        cardRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        //布局填充器
        final LayoutInflater inflater = getLayoutInflater();
        //设置适配器
        cardRecyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(inflater.inflate(R.layout.card_item,null));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((MyViewHolder)holder).textView.setText(explains[position]);
            }

            @Override
            public int getItemCount() {
                // One row for each string in the card_explain array.
                return explains.length;
            }

            class MyViewHolder extends RecyclerView.ViewHolder {
                TextView textView;
                MyViewHolder(View itemView) {
                    super(itemView);
                    textView = (TextView) itemView.findViewById(R.id.card_explain);
                }
            }
        });
    }

    /**
     * 解说的item的分隔线
     */
    private class MyDecoration extends RecyclerView.ItemDecoration {
        /**
         * Pixel size read from the card_item_space dimension and added below every item, the last
         * one included.
         */
        int space;
        MyDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // super clears outRect first; then only the bottom edge gets the space.
            outRect.bottom = space;
        }
    }
}
