/*
 * Receives WeChat SDK callbacks and reports payment results to the rest of the app. The shared
 * WxPayHelper.wx object is handed each incoming intent and calls back onReq or onResp on this
 * activity. Pay responses become a status code and message, posted as a PayResultEvent on the
 * default EventBus. The activity then finishes.
 */
package com.zalrito.joujou.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zalrito.joujou.models.event.PayResultEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WxPayAct extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * 微信支付成功
     */
    public static final int WX_PAY_SUCCESS = 0;

    /**
     * 未安装微信
     */
    public static final int WX_PAY_NOT_INSTALL = 1;
    /**
     * 微信版本不支持
     */
    public static final int WX_PAY_LOW_VERSION = 2;

    /**
     * 微信支付失败
     */
    public static final int WX_PAY_ERROR = 3;

    /**
     * 用户取消微信支付
     */
    public static final int WX_PAY_CANCEL = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent carries the SDK response, so it must be handed over here or no
        // result is ever posted.
        WxPayHelper.wx.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An already running instance gets later responses here rather than through onCreate.
        WxPayHelper.wx.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {}

    private void sendResult(int status, String response) {
        EventBus.getDefault().post(new PayResultEvent(status, response));
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("onResp", "onResp(resp: BaseResp) " + resp.getType());
        Log.d("onResp", "onResp(resp: BaseResp) " + resp.errCode);

        // Only pay-command responses post an event; other response types just close the activity.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        sendResult(WX_PAY_SUCCESS, "支付成功！");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        sendResult(WX_PAY_CANCEL, "已取消支付！");
                        break;
                    // ERR_COMM and every unlisted code both map to WX_PAY_ERROR and differ only in
                    // the message text.
                    case BaseResp.ErrCode.ERR_COMM:
                        sendResult(WX_PAY_ERROR, "支付请求失败！");
                        break;
                    default:
                        sendResult(WX_PAY_ERROR, "支付失败！");
                        break;
                }
                break;
            default:
                break;
        }
        // Runs for every response, so the activity closes whether or not an event was posted.
        finish();
    }
}
