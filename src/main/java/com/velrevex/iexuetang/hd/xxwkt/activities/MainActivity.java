/*
 * Shows the home screen: a three-column grid of story-category icons built from a course-list
 * request, plus two buttons that lead to the user and VIP screens, going through login when no
 * user is signed in. onCreate wires the buttons and an empty adapter first, then starts the
 * InitData task, which builds the category items off the main thread and hands them to that
 * adapter in onPostExecute. A stored user ID of "0" is read as signed out throughout. The back key
 * is routed through a confirm screen, and the activity finishes only when that screen reports an
 * exit.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initCallback has to run before InitData starts, because onPostExecute takes the adapter
        // back out of the RecyclerView and casts it; without it that adapter would be null.
        initCallback();
        // Reports a signed-in profile to the analytics agent only for a real user ID, since "0"
        // means no user is signed in.
        if (!SPHelper.getInstance().getUserID().equals("0"))
            MobclickAgent.onProfileSignIn("AUTO_LOGIN", SPHelper.getInstance().getUserID());
        new InitData().execute();
        checkUpdate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumedEvent;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does not close the screen directly: it opens the confirm screen under
                // request code 114, which onActivityResult matches, and returning true stops the
                // default back handling from finishing the activity.
                startActivityForResult(new Intent(this, ExitConfirmActivity.class), 114);
                consumedEvent = true;
                break;
            default:
                // Every other key falls through to the base handling.
                consumedEvent = super.onKeyDown(keyCode, event);
                break;
        }
        return consumedEvent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CODE_EXIT from the confirm screen closes the app screen; any other result,
        // including a plain back out of the dialog, keeps it open.
        if (requestCode == 114 && resultCode == ExitConfirmActivity.RESULT_CODE_EXIT)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics agent sees each period this screen is in
        // front.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initCallback() {
        //点击事件
        findViewById(R.id.main_vip_center).setOnClickListener(onClassClickListener);
        findViewById(R.id.main_user_center).setOnClickListener(onClassClickListener);
        //初始数据
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        SimpleRecycleAdapter adapter = new SimpleRecycleAdapter();
        // Three columns, vertical scrolling, not reversed; with all eight categories the grid
        // shows two full rows and a third row with two icons.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        // The RecyclerView's own size does not depend on the adapter's content, so an update only
        // redraws the items.
        recyclerView.setHasFixedSize(true);
        // The adapter starts empty and is filled later by InitData.
        recyclerView.setAdapter(adapter);
    }

    private View.OnClickListener onClassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_user_center:
                    // Signed-out users go to login first, and the target screen is passed along
                    // with the request.
                    if (SPHelper.getInstance().getUserID().equals("0")) {
                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                        // The login screen gets the panel type under "EXTRA_PANEL_TYPE" and the class
                        // of the screen the user tapped under "EXTRA_AFTER_LOGIN".
                        loginIntent.putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.普通登录).putExtra("EXTRA_AFTER_LOGIN", UserCenterActivity.class);
                        startActivity(loginIntent);
                    } else
                        startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
                    break;
                case R.id.main_vip_center:
                    if (SPHelper.getInstance().getUserID().equals("0")) {
                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                        // The VIP path asks for a different login panel than the user-center path.
                        loginIntent.putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.短信便捷).putExtra("EXTRA_AFTER_LOGIN", VipActivity.class);
                        startActivity(loginIntent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, VipActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    private final class SimpleRecycleAdapter extends RecyclerView.Adapter {

        /**
         * Owned by the adapter; update replaces its contents rather than the reference, so the
         * ViewHolder click check always reads the current list.
         */
        private ArrayList<ClassDataItem> classDataItems = new ArrayList<>();

        /**
         * Copies the given items into this adapter's list, then redraws every row.
         */
        void update(ArrayList<ClassDataItem> classDataItems) {
            this.classDataItems.clear();
            this.classDataItems.addAll(classDataItems);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder casts the inflated root to ImageView, so the item_main_gs layout must
            // have an ImageView as its root.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_gs, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ClassDataItem classDataItem = classDataItems.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            // Only the icon is bound; the category name is stored in the item but not shown.
            viewHolder.imageView.setImageResource(classDataItem.getIconRes());
        }

        @Override
        public int getItemCount() {
            return classDataItems.size();
        }

        /**
         * Wraps the tapped item in a one-element ArrayList under
         * FixedClassActivity.EXTRA_DATA_LIST; the item is the same object that had its product_id
         * and course_id args set in doInBackground.
         */
        private void onClassItemClick(@NonNull ClassDataItem classDataItem) {
            Intent intent = new Intent(MainActivity.this, FixedClassActivity.class);
            ArrayList<ClassDataItem> data = new ArrayList<>();
            data.add(classDataItem);
            intent.putExtra(FixedClassActivity.EXTRA_DATA_LIST, data);
            startActivity(intent);
        }

        private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView;
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is
                // pending, and the range check drops such taps instead of indexing out of bounds.
                int pos = getAdapterPosition();
                if (pos >= 0 && pos < classDataItems.size()) {
                    onClassItemClick(classDataItems.get(pos));
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class InitData extends AsyncTask<Void, Integer, ArrayList<ClassDataItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the network request starts; onPostExecute dismisses it whatever the
            // outcome.
            showWaitingDialog("正在初始化数据", false, null);
        }

        @Override
        protected ArrayList<ClassDataItem> doInBackground(Void... r) {
            final ArrayList<ClassDataItem> classDataItems = new ArrayList<>();
            // Eight fixed categories; each appears in the result only if the server lists a course
            // whose name matches it.
            ClassDataItem
                    gs_1 = new ClassDataItem("童话故事", R.drawable.selector_main_gs_1),
                    gs_2 = new ClassDataItem("成语故事", R.drawable.selector_main_gs_2),
                    gs_3 = new ClassDataItem("人物故事", R.drawable.selector_main_gs_3),
                    gs_4 = new ClassDataItem("伊索寓言", R.drawable.selector_main_gs_4),
                    gs_5 = new ClassDataItem("笑话故事", R.drawable.selector_main_gs_5),
                    gs_6 = new ClassDataItem("一千零一夜", R.drawable.selector_main_gs_6),
                    gs_7 = new ClassDataItem("谚语故事", R.drawable.selector_main_gs_7),
                    gs_8 = new ClassDataItem("睡前故事", R.drawable.selector_main_gs_8);

            // Every item gets the same product ID before the request, so any item added later
            // already carries it.
            gs_1.putArg("product_id", getProductID());
            gs_2.putArg("product_id", getProductID());
            gs_3.putArg("product_id", getProductID());
            gs_4.putArg("product_id", getProductID());
            gs_5.putArg("product_id", getProductID());
            gs_6.putArg("product_id", getProductID());
            gs_7.putArg("product_id", getProductID());
            gs_8.putArg("product_id", getProductID());

            String sourceID = getString(R.string.sourceID);
            Map<String, String> args = new HashMap<>();
            // Asks for page 1 with a limit of 99999 courses, sorted by order_by 2; module_id comes
            // from the sourceID string resource.
            args.put("limits", "99999");
            args.put("module_id", sourceID);
            args.put("curr", "1");
            args.put("order_by", "2");
            JsonArray jsonArray;
            try {
                NetworkRequest networkRequest = new NetworkRequest(null);
                String response = networkRequest.newSyncRequest("http://www.course-api.example/api/resource.course/get_course_list", args);
                // Expects a response shaped as {"data":{"list":[...]}} and keeps only the list
                // array.
                jsonArray = new JsonParser().parse(response).getAsJsonObject().get("data").getAsJsonObject().get("list").getAsJsonArray();
            } catch (Exception e) {
                return null;
            }

            // Items are added in the order the server lists them, and a name must match exactly,
            // including the 故事屋： prefix. Example: a list whose names are 故事屋：成语故事, an unknown
            // name, then 故事屋：睡前故事 yields [gs_2, gs_8], and the unknown entry is skipped.
            for (final JsonElement jsonElement : jsonArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                final String id = jsonObject.get("id").getAsString();
                switch (jsonObject.get("name").getAsString()) {
                    case "故事屋：童话故事":
                        gs_1.putArg("course_id", id);
                        classDataItems.add(gs_1);
                        break;
                    case "故事屋：成语故事":
                        gs_2.putArg("course_id", id);
                        classDataItems.add(gs_2);
                        break;
                    case "故事屋：人物故事":
                        gs_3.putArg("course_id", id);
                        classDataItems.add(gs_3);
                        break;
                    case "故事屋：伊索寓言":
                        gs_4.putArg("course_id", id);
                        classDataItems.add(gs_4);
                        break;
                    case "故事屋：笑话故事":
                        gs_5.putArg("course_id", id);
                        classDataItems.add(gs_5);
                        break;
                    case "故事屋：一千零一夜":
                        gs_6.putArg("course_id", id);
                        classDataItems.add(gs_6);
                        break;
                    case "故事屋：谚语故事":
                        gs_7.putArg("course_id", id);
                        classDataItems.add(gs_7);
                        break;
                    case "故事屋：睡前故事":
                        gs_8.putArg("course_id", id);
                        classDataItems.add(gs_8);
                        break;
                }
            }
            // An empty list here means the request worked but no course name matched.
            return classDataItems;
        }


        @Override
        protected void onPostExecute(ArrayList<ClassDataItem> classDataItems) {
            super.onPostExecute(classDataItems);
            dismissWaitingDialog();
            // null and empty are told apart: null means the request or parse failed, while empty
            // means no matching course was found.
            if (classDataItems == null) {
                showToast("获取数据失败啦 , 请检查您的网络后重新进入 故事小屋");
            } else if (classDataItems.size() <= 0) {
                showToast("暂无可用的课程哦");
            } else {
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
                SimpleRecycleAdapter adapter = (SimpleRecycleAdapter) recyclerView.getAdapter();
                // The adapter set in initCallback copies this list and redraws the grid.
                adapter.update(classDataItems);
            }
        }
    }
}
