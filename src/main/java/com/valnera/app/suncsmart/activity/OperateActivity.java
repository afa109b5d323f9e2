/*
 * Shows a scrolling list of pictures, with a dark status bar and a back button that closes the
 * screen. onCreate seeds the adapter with one drawable and gives the list a load-more listener.
 * Each load-more call uses the counter mCurrent to choose the next drawable, appends it, tells the
 * list the load has finished and advances the counter. Once nine pictures have been added, further
 * calls add nothing.
 */
package com.valnera.app.suncsmart.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.adapter.OperateAdapter;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.ui.StatusBarUtil;
import com.valnera.widget.LoadMoreListView;

public class OperateActivity extends CrashBaseActivity {

    private ImageView iv_back;
    private LoadMoreListView lm_operate;
    private OperateAdapter mOperateAdapter;
    /**
     * Count of load-more calls already served. It runs from 0 to 9 and picks which drawable the
     * next call appends.
     */
    private int mCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate);

        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(45,45,45));

        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lm_operate = findViewById(R.id.lm_operate);
        mOperateAdapter = new OperateAdapter();
        // The list starts with one picture, so it has a row to show before any load-more request.
        Drawable drawable_1 = getResources().getDrawable(R.drawable.operate_1);
        mOperateAdapter.addItem(drawable_1);
        lm_operate.setAdapter(mOperateAdapter);
        lm_operate.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When mCurrent reaches 9 no more pictures are added, which leaves ten rows
                // counting the first one.
                if(mCurrent<9) {
                    Drawable drawable;
                    // Case n appends drawable operate_(n+3). For example, the first call (mCurrent
                    // 0) adds operate_3 and the ninth call (mCurrent 8) adds operate_11.
                    switch (mCurrent) {
                        case 0:
                            drawable = getResources().getDrawable(R.drawable.operate_3);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 1:
                            drawable = getResources().getDrawable(R.drawable.operate_4);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 2:
                            drawable = getResources().getDrawable(R.drawable.operate_5);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 3:
                            drawable = getResources().getDrawable(R.drawable.operate_6);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 4:
                            drawable = getResources().getDrawable(R.drawable.operate_7);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 5:
                            drawable = getResources().getDrawable(R.drawable.operate_8);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 6:
                            drawable = getResources().getDrawable(R.drawable.operate_9);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 7:
                            drawable = getResources().getDrawable(R.drawable.operate_10);
                            mOperateAdapter.addItem(drawable);
                            break;
                        case 8:
                            drawable = getResources().getDrawable(R.drawable.operate_11);
                            mOperateAdapter.addItem(drawable);
                            break;
                    }
                    // The list is told that this load has finished after each append, and then the
                    // counter moves to the next case.
                    lm_operate.setLoadCompleted();
                    mCurrent++;
                }
            }
        });
    }
}
