/*
 * Lists monthly riding card offers in a RecyclerView. initUI attaches a linear layout manager and
 * an empty adapter, then showDisplayInfo builds four Data rows from two fixed arrays and hands
 * them to the adapter, which redraws. Each row gets a background chosen by its position and shows
 * its duration and price text.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_buy_card)
public class BuyCardActivity extends BaseBackActivity {

    RecyclerView rvCardInfo;
    MyAdapter adapter = null;

    @AfterViews
    void initUI() {
        rvCardInfo = (RecyclerView) findViewById(R.id.rv_buy_card);
        rvCardInfo.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(this);
        rvCardInfo.setAdapter(adapter);
        // Runs after the adapter is set, because showDisplayInfo calls adapter.setList and needs a
        // non-null adapter.
        requestDisplayInfo();
    }

    /**
     * Only forwards to showDisplayInfo. The rows come from local arrays and no request is made.
     */
    private void requestDisplayInfo() {
        showDisplayInfo();
    }

    /**
     * 此方法用于显示数据
     */
    void showDisplayInfo() {
        String[] time = {"免费骑行月卡（1个月）", "免费骑行月卡（3个月）", "免费骑行月卡（6个月）", "免费骑行月卡（12个月）"};
        String[] price = {"2元", "5元", "60元", "120元"};
        //集合用于添加到适配器的数据源
        ArrayList<Data> list = new ArrayList<>();
        // time and price are paired by index, so row 1 is the 3-month card at 5元. The loop length
        // follows the time array.
        for (int i = 0; i < time.length; i++) {
            Data data = new Data();
            data.setTime(time[i]);
            data.setPrice(price[i]);
            list.add(data);
        }
        //将数据源提交到适配器
        adapter.setList(list);
    }

    private class Data {
        String time;
        String price;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }

    /**
     * Keeps the list it is given. getItemCount returns 0 until setList has been called.
     */
    private class MyAdapter extends RecyclerView.Adapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<Data> list;

        public void setList(ArrayList<Data> list) {
            // notifyDataSetChanged makes the RecyclerView rebind every row from the new list.
            this.list = list;
            notifyDataSetChanged();
        }

        MyAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(inflater.inflate(R.layout.item_buy_card, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Data data = list.get(position);
            String time = data.getTime();
            String price = data.getPrice();
            // Positions 0 to 3 get the four card backgrounds in the same order as the arrays; any
            // further row falls back to card_view.
            if (position == 0) {
                holder.itemView.setBackgroundResource(R.drawable.m_1);
            } else if (position == 1) {
                holder.itemView.setBackgroundResource(R.drawable.m_3);
            } else if (position == 2) {
                holder.itemView.setBackgroundResource(R.drawable.m_6);
            } else if (position == 3) {
                holder.itemView.setBackgroundResource(R.drawable.m_12);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.card_view);
            }
            ((MyViewHolder) holder).setData(time, price);
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvPrice;
            TextView tvTime;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvPrice = (TextView) itemView.findViewById(R.id.tv_card_price);
                tvTime = (TextView) itemView.findViewById(R.id.tv_card_time);
            }

            void setData(String time, String price) {
                // When either value is null the texts are left alone, so a reused holder keeps
                // whatever it last showed.
                if (time != null && price != null) {
                    tvTime.setText(time);
                    tvPrice.setText(price);
                }
            }
        }

    }
}
