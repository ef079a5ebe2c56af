/*
 * Shows the scene management web page for the default place in a WebView. On create it sets up the
 * title bar, loads the page and calls KeyboardUtils.fixAndroidBug5497 so the layout adjusts when
 * the soft keyboard opens.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.center.command.ApiUrls;
import app.center.command.LoginStore;
import app.center.command.PlaceCache;

import com.blankj.utilcode.util.KeyboardUtils;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

public class SceneMgmt2Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_v2);

        findTitleBarViews();
        setTitleBarClickListeners();

        setTitle(R.string.mgmt_scene_v2);
        loadWebPage();

        KeyboardUtils.fixAndroidBug5497(this);
    }

    public final void loadWebPage() {
        // The page URL is built from the default place's env key and the logged-in user's id,
        // session id and user key; a null place or session makes these calls throw.
        PlaceInfoBean defaultPlace = PlaceCache.getDefaultPlace();
        LoginSession session = LoginStore.getSession();

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(ApiUrls.sceneWebUrl(defaultPlace.getEnvKey(), session.getUserInfo().getId(), session.getSessionId(), session.getUserInfo().userKey));
        WebSettings webSettings = webView.getSettings();
        // JavaScript, database and DOM storage are enabled for the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
    }
}
