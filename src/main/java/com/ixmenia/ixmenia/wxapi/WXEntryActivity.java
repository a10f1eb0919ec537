package com.ixmenia.ixmenia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixmenia.ixmenia.MyApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Started by WeChat, never by the app, with the answer to a request the app sent (sign-in from
 * UserInfoBindItem, share from WeChatShare). It shows nothing of its own and finishes at once.
 * The sign-in answer is left in app.pendingExtras under this class name, where
 * UserInfoFragment.onResume picks it up.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app id must be the one the requests were sent with.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // An intent that is no WeChat answer is dropped and the screen closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not served.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // Only the answer to the bind request is passed on. A code of one character tells
            // UserInfoFragment that no code came back (refused or cancelled); it then only
            // dismisses its loading dialog.
            if ("wx_jb_login".equals(authResp.state)) {
                String code = "0";
                if (authResp.errCode == BaseResp.ErrCode.ERR_OK && authResp.code != null) {
                    code = authResp.code;
                }

                MyApplication app = (MyApplication) getApplicationContext();
                Bundle extras = app.pendingExtras.getBundle(WXEntryActivity.class.getName());
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putString("wx_auth_code", code);
                app.pendingExtras.putBundle(WXEntryActivity.class.getName(), extras);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "分享已取消", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        finish();
    }
}
