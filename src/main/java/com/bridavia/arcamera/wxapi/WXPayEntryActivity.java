/*
 * The activity WeChat opens to answer a pay request. Like WXEntryActivity it hands the intent to
 * the shared IWXAPI; it sends the answer as the local "WXPay" broadcast (int errCode, 0 when paid)
 * that the subscription screens wait for, and closes.
 */
package com.bridavia.arcamera.wxapi;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("WXPay");
            intent.putExtra("errCode", resp.errCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();
    }
}
