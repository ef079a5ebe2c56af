/*
 * First step of creating or editing a scene: it collects a name and a room, then passes everything
 * on to SceneActivity. onCreate decodes the intent's JSON extras into fields and binds the views.
 * It then shows the current room. The room dialog writes the chosen room into the shared room
 * field. The next button checks the name and room, then serializes the data into the next intent.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.center.command.RoomLogger;

import app.dialog.RoomDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SceneAdd1Activity extends BaseActivity {
    private TextView roomView;
    private TextView iconView;
    private TextView templateView;
    private Button nextButton;
    private EditText nameEdit;

    private PlaceSettingsBean placeSettings;
    private SceneBean scene;
    private RoomBean room;
    /**
     * Sent to the next step as the icon extra; it starts at -1.
     */
    private int iconIndex = -1;
    private int editMode;
    private List<SceneBean> scenes;

    @Override
    public void initData() {
        super.initData();
        Gson jsonParser = new Gson();
        placeSettings = jsonParser.fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        // Defaults to 0 when the caller sends no editMode extra; the value is forwarded unchanged.
        editMode = getIntent().getIntExtra("editMode", 0);
        // With no scene extra Gson returns null, which goToNextStep treats as "no existing scene".
        scene = jsonParser.fromJson(getIntent().getStringExtra("scene"), SceneBean.class);
        scenes = jsonParser.fromJson(getIntent().getStringExtra("scenes"), new TypeToken<List<SceneBean>>() {}.getType());
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        roomView.setOnClickListener(this);
        iconView.setOnClickListener(this);
        templateView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle(R.string.scene_add1_title);

        nameEdit = findViewById(R.id.et_name);
        roomView = findViewById(R.id.tv_room);
        iconView = findViewById(R.id.tv_icon);
        templateView = findViewById(R.id.tv_template);
        nextButton = findViewById(R.id.btn_next);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.btn_next:
                goToNextStep();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add1);
        // Views must be found before listeners are attached and before updateRoomText writes to
        // roomView, so this order matters.
        initData();
        findTitleBarViews();
        setTitleBarClickListeners();
        updateRoomText();
    }

    private void showRoomPicker() {
        List<RoomBean> allRooms = placeSettings.getRoomsAll(true);
        RoomDialog roomDialog = new RoomDialog(this, allRooms);
        // Preselects whatever room was chosen earlier, which is null on first open.
        roomDialog.setSelectedRoom(room)
                .setSelectListener(room -> {
                    new StringBuilder().append("onPositive: room=").append(RoomLogger.describe(room));
                    roomDialog.dismiss();
                    // The lambda parameter shadows the field, so this.room is needed to store the
                    // choice.
                    this.room = room;
                    updateRoomText();
                }).show();
    }

    private void goToNextStep() {
        // The name is checked before the room, so with both missing only the name error shows. A
        // name of only spaces passes, because it is not trimmed.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showLongToastRes(R.string.scene_add1_err_name);
            return;
        }

        if (room == null) {
            showLongToastRes(R.string.scene_add1_err_room);
            return;
        }

        Intent intent = new Intent(this, SceneActivity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("scenes", new Gson().toJson(scenes));
        intent.putExtra("editMode", editMode);
        intent.putExtra("name", nameEdit.getText().toString());

        // The id and the full scene are added only when a scene was supplied, so the next screen
        // can tell an edit from a new scene.
        if (scene != null) {
            intent.putExtra("id", scene.getId());
            intent.putExtra("scene", new Gson().toJson(scene));
        }

        // The null check above guarantees room is set here.
        intent.putExtra("room", room.getId());
        intent.putExtra("roomName", room.getName());

        intent.putExtra("icon", iconIndex);

        startActivity(intent);
    }

    private void updateRoomText() {
        // Runs once at start, when room is still null, and again after each dialog selection.
        roomView.setText(RoomLogger.describe(room));
    }
}
