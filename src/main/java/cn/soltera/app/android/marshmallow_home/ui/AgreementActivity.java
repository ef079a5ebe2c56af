/*
 * Shows the privacy policy or the user agreement in a WebView, chosen by the "target" intent
 * extra. onCreate sets the layout, tints the status bar to the title bar's colour, wires the back
 * button and loads the page. A press on the back button closes the screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.myzm.marshmallow_home.R;

import app.center.command.ApiUrls;
import com.blankj.utilcode.util.BarUtils;

public class AgreementActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView backButton;
    public String targetPage;

    /**
     * 绑定返回按钮
     */
    public void bindBackButton() {
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
    }

    /**
     * 初始化导航栏
     */
    public void initTitleBar() {
        backButton = (TextView) findViewById(R.id.tv_title_bar_back);
        View titleBar = findViewById(R.id.rl_title_bar);
        if (titleBar != null) {
            // The cast needs the title bar background to be a plain colour drawable, or it throws
            // ClassCastException; that colour becomes the status bar colour.
            final int color = ((ColorDrawable) titleBar.getBackground()).getColor();
            BarUtils.setStatusBarColor(this, color);
        }
    }

    public final void loadPage() {
        /*获取目标页面*/
        targetPage = getIntent().getStringExtra("target");
        WebView webView = findViewById(R.id.webView);
        if (targetPage.equals("privacy")) {
            webView.loadUrl(ApiUrls.getPrivacyUrl());
        } else if (targetPage.equals("agreement")) {
            webView.loadUrl(ApiUrls.getAgreementUrl());
        }
        /*设置websetting*/
        final WebSettings settings = webView.getSettings();
        // JavaScript, database and DOM storage are enabled so the loaded pages can use script and
        // web storage.
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();//证书校验失败时取消加载
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view wired to this listener, so any click closes the screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        initTitleBar();
        bindBackButton();
        loadPage();
    }
}
