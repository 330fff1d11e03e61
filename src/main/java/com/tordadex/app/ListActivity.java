/*
 * Paged record list: GET path with the query through Api, rows unpacked with Render.array and
 * drawn with Render.listItem and the given column descriptors. Shows a loading, an empty and an
 * error state with retry; a tap opens DetailCard for the row, with CattleActions for a cattle row.
 * The list itself is a TabScreen, so MainActivity hosts the herd list as a tab.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** 通用分页列表页。 */
public class ListActivity extends Activity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_COLUMNS = "columns";

    private Page screen;

    /** 打开列表：query 形如 page=1&pageSize=20，可为空；columnsJson 为 [{key,label}]。 */
    public static void open(Activity from, String title, String path, String query, String columnsJson) {
        Intent i = new Intent(from, ListActivity.class);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_PATH, path);
        i.putExtra(EXTRA_QUERY, query);
        i.putExtra(EXTRA_COLUMNS, columnsJson);
        from.startActivity(i);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        Intent i = getIntent();
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(UiV7.topBar(this, i.getStringExtra(EXTRA_TITLE)));
        screen = new Page(this, i.getStringExtra(EXTRA_PATH), i.getStringExtra(EXTRA_QUERY),
                i.getStringExtra(EXTRA_COLUMNS), false);
        root.addView(screen.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); if (screen != null) screen.onShow(); }

    /** 列表本体；openDetailPage 为真时点行进入牛只档案页，否则弹出详情卡。 */
    static final class Page implements TabScreen {
        private final Activity a;
        private final String path;
        private final Map<String, String> query = new LinkedHashMap<>();
        private final JSONArray columns;
        private final boolean openDetailPage;
        private final LinearLayout list;
        private final View view;
        private int page = 1;

        Page(Activity a, String path, String query, String columnsJson, boolean openDetailPage) {
            this.a = a;
            this.path = path;
            this.openDetailPage = openDetailPage;
            if (query != null && !query.isEmpty()) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) this.query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            JSONArray cols = null;
            try {
                if (columnsJson != null) cols = new JSONArray(columnsJson);
            } catch (Exception ignored) {
                // 列描述不可解析时按记录自身字段展示。
            }
            columns = cols;
            list = UiV7.column(a);
            list.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 16));
            view = UiV7.scroll(a, list);
        }

        @Override public View getView() { return view; }

        @Override public void onShow() { load(1); }

        @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }

        private void load(final int p) {
            if (p == 1) {
                list.removeAllViews();
                list.addView(UiV7.skeleton(a, 4));
            }
            final Map<String, String> q = new LinkedHashMap<>(query);
            if (q.containsKey("page")) q.put("page", String.valueOf(p));
            Tasks.go(a, () -> Render.array(Api.get(a, path, q.isEmpty() ? null : q)), rows -> {
                page = p;
                if (p == 1) list.removeAllViews();
                else list.removeViewAt(list.getChildCount() - 1);
                int n = rows == null ? 0 : rows.length();
                if (p == 1 && n == 0) {
                    list.addView(UiV7.empty(a, R.drawable.ic_records, "暂无记录", "这里还没有数据", null, null));
                    return;
                }
                for (int i = 0; i < n; i++) {
                    final JSONObject row = rows.optJSONObject(i);
                    list.addView(Render.listItem(a, row, columns, v -> open(row)));
                }
                // 一页满时还有下一页。
                String size = query.get("pageSize");
                if (size != null && n >= Integer.parseInt(size)) {
                    list.addView(UiV7.link(a, "加载更多", v -> load(page + 1)));
                }
            }, e -> {
                if (p == 1) list.removeAllViews();
                if (e instanceof Api.ApiException && ((Api.ApiException) e).code == Api.CODE_UNAUTHORIZED) {
                    Ui.handleError(a, (Api.ApiException) e);
                }
                list.addView(UiV7.errorBanner(a, e.getMessage() == null ? "加载失败" : e.getMessage(),
                        "重试", v -> load(1)), 0);
            });
        }

        /** 牛只档案列表（含牛脸库）的行是牛只。 */
        private boolean isCattleList() {
            return path.startsWith("/cattle/") || path.startsWith("/face/cattle-");
        }

        private void open(final JSONObject row) {
            if (row == null) return;
            if (openDetailPage) {
                CattleDetailActivity.open(a, row.toString());
                return;
            }
            DetailCard.show(a, "详情", row, columns, null,
                    () -> new AlertDialog.Builder(a).setMessage(row.toString()).setPositiveButton("关闭", null).show(),
                    isCattleList() ? CattleActions.build(a, row, () -> load(1)) : null);
        }
    }
}
