/*
 * Lists the user's places from the server and lets the user switch the default place, create a new
 * one, or open handover for places where the user is admin. HTTP requests are told apart by
 * request code: 1 fetches the list and 2 creates a place, and a successful create triggers a fresh
 * fetch. Fetched lists are stored in PlaceCache, and the adapter is filled only from that cache,
 * so onCreate shows cached places before any fetch returns. Selecting a different place updates
 * the cached default and notifies the MQTT service before the screen closes.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.center.command.ApiUrls;
import app.center.command.HttpRequest;
import app.center.command.PlaceCache;
import app.dialog.EditTextDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import com.blankj.utilcode.util.KeyboardUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 住宅管理：切换当前住宅、创建住宅、移交住宅
 */
public class PlaceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public Button addButton;

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.place_mgmt_title);
        // The add action is a text button in the title bar. onClick tells its clicks apart by the
        // id btn_title_bar_action.
        addButton = setTitleBarTextAction(R.string.add);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        addButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_mgmt);
        findTitleBarViews();
        setTitleBarClickListeners();
        // Shows whatever PlaceCache already holds; onStart then requests the live list.
        refreshPlaceList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 每次回到本页（如移交住宅之后）都重新读取住宅列表
        requestPlaces();
    }

    @Override
    public void onRefresh() {
        requestPlaces();
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_title_bar_action) {
            showAddDialog();
        }
    }

    public final void requestPlaces() {
        // The spinner is turned off in both the success and the failure handlers for code 1.
        swipeRefreshLayout.setRefreshing(true);
        new HttpRequest(this).get(ApiUrls.getPlaceUrl(), 1);
    }

    public final void requestAdd(String name) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("envName", name);
        // The server field for the new place's name is envName. Request code 2 routes the result
        // to the create branch.
        new HttpRequest(this).post(ApiUrls.getPlaceAddUrl(), params, 2);
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, Exception e) {
        if (!super.onHttpFailure(request, e)) {
            return false;
        }
        if (request.getRequestCode() == 1) {
            swipeRefreshLayout.setRefreshing(false);
            showLongToastRes(R.string.place_mgmt_get_fail);
        } else if (request.getRequestCode() == 2) {
            dismissLoadingDialog();
            showLongToastRes(R.string.place_mgmt_add_fail);
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object object) {
        if (!super.onHttpSuccess(request, object)) {
            return false;
        }
        // Every success response is first read as a BaseBean for its code and msg. For code 1, the
        // same object is also cast to JSONObject to extract its data array.
        BaseBean baseBean = new Gson().fromJson(object.toString(), BaseBean.class);
        if (request.getRequestCode() == 1) {
            swipeRefreshLayout.setRefreshing(false);
            List<PlaceInfoBean> placeList = null;
            // Only code 200 with a readable data array updates the cache. A missing or unreadable
            // array leaves placeList null.
            if (baseBean.code == 200) {
                JSONArray placeInfoArray = null;
                try {
                    placeInfoArray = ((JSONObject) object).getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (placeInfoArray != null) {
                    placeList = new Gson().fromJson(placeInfoArray.toString(), new TypeToken<List<PlaceInfoBean>>() {
                    }.getType());
                }
                if (placeList != null) {
                    PlaceCache.savePlaces(placeList);
                    refreshPlaceList();
                }
            }
            // Any failed fetch shows the server's msg. This includes a 200 response whose data
            // array could not be read.
            if (baseBean.code != 200 || placeList == null) {
                showLongToast(baseBean.msg);
            }
        } else if (request.getRequestCode() == 2) {
            dismissLoadingDialog();
            if (baseBean.code == 200) {
                showShortToastRes(R.string.place_mgmt_add_success);
                // After a create, the list is refetched rather than updated locally, so the cache
                // matches the server.
                requestPlaces();
            } else {
                showLongToast(baseBean.msg);
            }
        }
        return true;
    }

    public final void refreshPlaceList() {
        PlaceAdapter adapter = (PlaceAdapter) recyclerView.getAdapter();
        // The adapter and its listeners are built once, on the first call. Later calls only
        // replace its data from the cache.
        if (adapter == null) {
            adapter = new PlaceAdapter(R.layout.item_place_mgmt, new ArrayList<>());
            // Taps on tv_handover go to the child listener and open handover. Taps elsewhere on
            // the row go to the item listener and select the place.
            adapter.addChildClickViewIds(R.id.tv_handover);
            adapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> {
                openHandover((PlaceInfoBean) baseQuickAdapter.getItem(position));
            });
            adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
                selectPlace((PlaceInfoBean) baseQuickAdapter.getItem(position));
            });
            recyclerView.setAdapter(adapter);
        }
        adapter.setList(PlaceCache.getPlaces());
    }

    public final void selectPlace(PlaceInfoBean place) {
        PlaceInfoBean current = PlaceCache.getDefaultPlace();
        // Places are compared by envKey. Choosing the current place only closes the screen,
        // without touching the cache or MQTT.
        if (current == null || !current.getEnvKey().equals(place.getEnvKey())) {
            PlaceCache.setDefaultPlace(place.getEnvKey());
            // 默认住宅变了，MQTT 重新订阅并重新发现网关
            MyMqttService.onPlaceListChanged();
        }
        finish();
    }

    public final void openHandover(PlaceInfoBean place) {
        Intent intent = new Intent(this, PlaceHandoverActivity.class);
        // Handover receives the place key and name. When this screen comes back to the front,
        // onStart refetches the list.
        intent.putExtra("placeKey", place.getEnvKey());
        intent.putExtra("placeName", place.getEnvName());
        startActivity(intent);
    }

    public final void showAddDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.place_mgmt_name))
                .setHint(getString(R.string.place_mgmt_name_hint))
                .setFilterLimit(32)
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // A blank name is rejected with a toast and the dialog stays open.
                        // Otherwise the dialog closes before the request starts.
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.place_mgmt_name_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtils.hideSoftInput(PlaceMgmtActivity.this);
                            requestAdd(dialog.getInputText());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public class PlaceAdapter extends BaseQuickAdapter<PlaceInfoBean, BaseViewHolder> {
        public PlaceAdapter(int layoutResId, @Nullable List<PlaceInfoBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, PlaceInfoBean item) {
            PlaceInfoBean current = PlaceCache.getDefaultPlace();
            holder.setText(R.id.tv_name, item.getEnvName());
            holder.setGone(R.id.tv_current, current == null || !current.getEnvKey().equals(item.getEnvKey()));
            holder.setGone(R.id.tv_handover, !item.isAdmin);
        }
    }
}
