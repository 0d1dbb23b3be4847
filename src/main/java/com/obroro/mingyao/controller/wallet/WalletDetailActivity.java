/*
 * Switches between two WalletDetailFragment lists, expense and pay, with a radio group, and keeps
 * both fragments in memory. Each fragment is created on its first selection and added to its own
 * container, with the pay one set to type 1. After that, switching only hides one and shows the
 * other. Alongside the fragments, the first two children of layout_manage are hidden and shown in
 * step with them. The status bar is styled on start, and the back icon finishes the activity.
 */
package com.obroro.mingyao.controller.wallet;

import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseFragmentActivity;
import com.obroro.mingyao.controller.Fragment.WalletDetailFragment;
import com.obroro.mingyao.model.WalletDetailModel;
import com.obroro.mingyao.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_wallet_detail)
public class WalletDetailActivity extends BaseFragmentActivity {

    private LinearLayout layoutFragment = null;

    /**
     * Fetched lazily by whichever show method runs first.
     */
    private FragmentManager manager ;
    /**
     * Both stay null until their tab is first selected, and the show methods test them to choose
     * between add and show.
     */
    private WalletDetailFragment expenseFragment = null;
    private WalletDetailFragment payFragment = null;

    @AfterViews
    void initUI(){

        // StatusUtil is given white and the flag true; this runs before the tabs are wired up.
        StatusUtil.setStatus(this, "#FFFFFF", true);
        layoutFragment = (LinearLayout) findViewById(R.id.layout_manage);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rb);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The first button shows the expense list, any other the pay list.
                if (group.getChildAt(0).getId() != checkedId){
                    showPayFragment ();
                } else {
                    showExpenseFragment();
                }
            }
        });
        // Checking the first button at start fires the listener, which adds the expense list.
        int checkId = radioGroup.getChildAt(0).getId();
        radioGroup.check(checkId);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    void showExpenseFragment(){
        if (manager == null){
            manager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (payFragment != null){
            // Child 1 of layout_manage is hidden together with the pay fragment, and shown again
            // only in showPayFragment.
            layoutFragment.getChildAt(1).setVisibility(View.GONE);
            transaction.hide(payFragment);
        }

        if (expenseFragment == null) {
            expenseFragment = new WalletDetailFragment();
            // The expense fragment goes into real_content with tag "0". On this first add, child 0
            // is not made visible here; that only happens when an existing fragment is shown
            // again.
            transaction.add(R.id.real_content, expenseFragment, "0");
        }else {
            layoutFragment.getChildAt(0).setVisibility(View.VISIBLE);
            transaction.show(expenseFragment);
        }
        // commitAllowingStateLoss also commits after the state is saved, at the cost of the change
        // possibly being lost if the activity is restored.
        transaction.commitAllowingStateLoss();

    }

    void showPayFragment (){
        if (manager == null){
            manager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (expenseFragment != null){
            layoutFragment.getChildAt(0).setVisibility(View.GONE);
            transaction.hide(expenseFragment);
        }
        if (payFragment == null){
            payFragment = new WalletDetailFragment();
            // Type 1 is set before the add, so the fragment has it when it starts.
            payFragment.setType(1);
            // The pay fragment uses its own container pay_layout and tag "1", separate from the
            // expense fragment's.
            transaction.add(R.id.pay_layout, payFragment, "1");
        }else {
            layoutFragment.getChildAt(1).setVisibility(View.VISIBLE);
            transaction.show(payFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    private List<WalletDetailModel.Data.R1_DetailList> setNewData(List<WalletDetailModel.Data.R1_DetailList> r1DetailList){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");

        for (WalletDetailModel.Data.R1_DetailList detail : r1DetailList){
            String payTime = formatter.format(new Date(Long.valueOf(detail.getPayTime()) * 1000L));
            detail.setPayTime(payTime);
        }

        return r1DetailList;
    }

}
