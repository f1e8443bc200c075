/*
 * Shows the service state, the three counters from StatsStore and the number of loaded rules.
 */
package com.renronix.interstellar.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;
import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.HostManager;

/** 详情：拦截、放行、未匹配次数与已加载规则数 */
public class DetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        PageImages.apply(this, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume, so the numbers are current each time the screen returns; c[0], c[1]
        // and c[2] are shown as blocked, allowed and unmatched.
        int[] c = StatsStore.getCounts();
        ((TextView) findViewById(R.id.tv_detail)).setText("服务: "
                + (VhostsService.running ? "已开启" : "未开启")
                + "\n拦截: " + c[0] + "\n放行: " + c[1] + "\n未匹配: " + c[2]
                + "\n已加载规则: " + HostManager.getRuleCount());
    }
}
