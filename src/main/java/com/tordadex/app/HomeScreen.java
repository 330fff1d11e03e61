/*
 * Builds the home tab's fixed layout once: a hero, a capture card, four entry cells, a herd card
 * and a trace banner. Only the herd card (herdBox) is redrawn after that. onShow either resets
 * state for a guest or calls load. load fetches the first cattle page, groups it by breed, keeps
 * the largest groups, and stores the result in loading, error, total and groups. renderHerd
 * rebuilds herdBox purely from those four fields, so every state change must be followed by a
 * renderHerd call.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：品牌区、拍照估重、入口宫格、我的牛群与追溯横幅。
 */
public class HomeScreen implements TabScreen {
    /**
     * Tab indices handed to MainActivity.selectTab. The hero action goes to TAB_MESSAGE; the first
     * grid cell, the banner and every breed row go to TAB_CATTLE.
     */
    private static final int TAB_CATTLE = 1;
    private static final int TAB_MESSAGE = 2;
    /** /cattle/list 拉取上限；用于按品种分组。 */
    private static final int PAGE_SIZE = 100;
    /** 我的牛群展示的品种分组最大条数（按头数降序）。 */
    private static final int GROUP_MAX = 3;

    private final Activity activity;
    private LinearLayout page;
    // 我的牛群区块容器：动态刷新。
    private LinearLayout herdBox;
    /**
     * renderHerd checks loading before error, so while loading is true a stored error message is
     * not shown. error survives refreshes until a success or a guest reset clears it.
     */
    private boolean loading = false;
    private String error = null;
    // /cattle/list 返回的总头数；-1 表示尚未成功加载。
    private int total = -1;
    // 按品种分组（已排序、已截断）；null 表示尚未加载。
    private JSONArray groups = null;

    public HomeScreen(Activity activity) {
        this.activity = activity;
        build();
    }

    /**
     * Runs once from the constructor. herdBox must be assigned before the final renderHerd call,
     * or that call's null guard would skip drawing.
     */
    private void build() {
        page = UiV7.pageFlush(activity);
        // 顶栏 + 品牌区。
        page.addView(UiV7.homeHero(activity, R.drawable.home_hero,
            "牛斤斤", "让每一头牛都有迹可循",
            v -> selectTab(TAB_MESSAGE)));

        // 拍照估重卡片（上浮压在 brand 区下沿）。
        LinearLayout shootRow = UiV7.column(activity);
        shootRow.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
        LinearLayout.LayoutParams shootLp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        shootLp.topMargin = -Ui.dp(activity, 26);
        page.addView(shootRow, shootLp);
        shootRow.addView(UiV7.shootCard(activity, "拍照估重", "一拍知道牛多重",
            v -> startCapture()));

        // 四宫格入口。
        LinearLayout gridRow = UiV7.column(activity);
        gridRow.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
        LinearLayout.LayoutParams gridRowLp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gridRowLp.topMargin = Ui.dp(activity, 16);
        page.addView(gridRow, gridRowLp);
        // The four arrays are parallel, so index i of each forms one cell. Only the first cell
        // gets a nonzero color value; the other three pass 0.
        gridRow.addView(UiV7.entryGrid(activity,
            new int[]{R.drawable.ic_cow_tab, R.drawable.ic_shield_check, R.drawable.ic_circle_yuan,
                R.drawable.ic_grid},
            new int[]{0xFF16834A, 0, 0, 0},
            new String[]{"牛只管理", "保险服务", "金融服务", "更多服务"},
            new View.OnClickListener[]{
                v -> selectTab(TAB_CATTLE),
                v -> activity.startActivity(new Intent(activity, InsuranceActivity.class)),
                v -> activity.startActivity(new Intent(activity, FinanceActivity.class)),
                v -> activity.startActivity(new Intent(activity, MoreServicesActivity.class))
            }));

        // 我的牛群区块（本段动态刷新）。
        LinearLayout herdRow = UiV7.column(activity);
        herdRow.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
        LinearLayout.LayoutParams herdRowLp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        herdRowLp.topMargin = Ui.dp(activity, 16);
        page.addView(herdRow, herdRowLp);
        herdBox = UiV7.card(activity);
        herdRow.addView(herdBox);

        // 一牛一档 · 可追溯 横幅。
        LinearLayout banRow = UiV7.column(activity);
        banRow.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
        LinearLayout.LayoutParams banRowLp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        banRowLp.topMargin = Ui.dp(activity, 16);
        page.addView(banRow, banRowLp);
        banRow.addView(UiV7.traceBanner(activity, "一牛一档 · 全程可追溯",
            v -> selectTab(TAB_CATTLE)));

        // 已登录时先显示加载态；数据由 onShow 拉取。
        loading = Session.isLoggedIn(activity);
        renderHerd();
    }

    @Override
    public void onShow() {
        // The guest reset sets groups back to null, so the next logged-in load counts as a first
        // load and shows the skeleton rather than stale groups.
        if (!Session.isLoggedIn(activity)) {
            // 游客：显示登录提示态；绝不发起受保护请求。
            loading = false;
            error = null;
            total = -1;
            groups = null;
            renderHerd();
            return;
        }
        load();
    }

    @Override
    public View getView() {
        return Ui.scroll(activity, page);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // This screen consumes no activity results, so it always returns false.
        return false;
    }

    // 拉取 /cattle/list?page=1&pageSize=100 并按品种分组，每组记头数与首张图。
    private void load() {
        // The skeleton appears only when nothing is cached. On later refreshes the previous groups
        // stay on screen until the new data replaces them.
        boolean firstLoad = (groups == null);
        if (firstLoad) {
            loading = true;
            renderHerd();
        }
        // Tasks.go receives three lambdas: the first builds the result, the second consumes it and
        // the third takes a thrown exception. Only the last two change the screen state.
        Tasks.go(activity, () -> {
            HashMap<String, String> q = new HashMap<>();
            q.put("page", "1");
            q.put("pageSize", String.valueOf(PAGE_SIZE));
            JSONObject d = Api.get(activity, "/cattle/list", q).object();
            // A null response object still yields a result with total -1 and an empty groups
            // array. That draws the "no cattle" empty state, not the error banner.
            JSONArray list = d == null ? null : d.optJSONArray("list");
            int t = d == null ? -1 : d.optInt("total", -1);
            // 按品种计数 + 取首张图。
            LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject it = list.optJSONObject(i);
                    if (it == null) continue;
                    String breed = breedOf(it);
                    if (breed.isEmpty()) breed = "未填品种";
                    JSONObject g = map.get(breed);
                    if (g == null) {
                        g = new JSONObject();
                        g.put("breed", breed);
                        g.put("count", 0);
                        g.put("thumb", "");
                        map.put(breed, g);
                    }
                    // Each animal adds one to its breed's count. The thumb comes from the first
                    // animal in that group with a non-blank image. For example, A (西门塔尔, no image)
                    // then B (西门塔尔, imageUrl "x") gives count 2 and thumb "x".
                    g.put("count", g.optInt("count", 0) + 1);
                    if (Ui.optStr(g, "thumb").isEmpty()) {
                        String img = imageOf(it);
                        if (!img.isEmpty()) g.put("thumb", img);
                    }
                }
            }
            // 按头数降序、截取前 GROUP_MAX 组。
            List<JSONObject> sorted = new ArrayList<>(map.values());
            // b minus a sorts counts in descending order. For example, counts 安格斯 5, 西门塔尔 7, 未填品种
            // 5 and 黄牛 2 keep 西门塔尔, 安格斯 and 未填品种, and GROUP_MAX drops 黄牛.
            Collections.sort(sorted, (a, b) -> b.optInt("count", 0) - a.optInt("count", 0));
            JSONArray top = new JSONArray();
            for (int i = 0; i < sorted.size() && i < GROUP_MAX; i++) {
                top.put(sorted.get(i));
            }
            JSONObject out = new JSONObject();
            out.put("total", t);
            out.put("groups", top);
            return out;
        }, data -> {
            loading = false;
            error = null;
            // If data is null, total becomes -1 and groups becomes null. The header then shows "共
            // — 头" and the body shows the empty state.
            total = data == null ? -1 : data.optInt("total", -1);
            groups = data == null ? null : data.optJSONArray("groups");
            renderHerd();
        }, e -> {
            loading = false;
            // Failure leaves total and groups untouched, so renderHerd can show the error banner
            // above the last good groups.
            error = e.getMessage() == null ? "牛群加载失败" : e.getMessage();
            renderHerd();
        });
    }

    // 渲染"我的牛群"区块：标题 + 状态（加载中 / 错误 / 品种分组 / 登录态）。
    private void renderHerd() {
        if (herdBox == null) return;
        herdBox.removeAllViews();
        LinearLayout head = UiV7.row(activity);
        TextView h = UiV7.text(activity, "我的牛群", 17, 0xFF1A211C, 700);
        h.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(h);
        boolean logged = Session.isLoggedIn(activity);
        // The head count appears only for a logged-in user with a loaded total (0 or more).
        // Otherwise a dash stands in for the number.
        TextView sub = UiV7.text(activity,
            logged && total >= 0 ? "共 " + total + " 头" : "共 — 头",
            13, 0xFF55655B, 400);
        head.addView(sub);
        herdBox.addView(head);

        if (!Session.isLoggedIn(activity)) {
            // 游客：空状态提示登录（不发起 API）。
            herdBox.addView(UiV7.empty(activity, R.drawable.ic_cow_tab, true,
                "登录后查看牛群",
                "牛群按品种分组展示；游客不发起鉴权请求。",
                "去登录",
                v -> activity.startActivity(new Intent(activity, LoginActivity.class))));
            return;
        }

        // States are checked in a fixed order: guest, loading, error, no groups, then group rows.
        if (loading) {
            LinearLayout skeleton = UiV7.skeleton(activity, 3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(activity, 10);
            herdBox.addView(skeleton, lp);
            return;
        }

        if (error != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(activity, 12);
            herdBox.addView(UiV7.errorBanner(activity, "牛群加载失败：" + error, "重试",
                v -> load()), lp);
            // With an error and nothing cached, it returns after the banner so the empty-state
            // prompt is not stacked under it. Retry calls load, which shows the skeleton again
            // because groups is still null.
            if (groups == null || groups.length() == 0) return;
        }

        JSONArray arr = groups;
        if (arr == null || arr.length() == 0) {
            herdBox.addView(UiV7.empty(activity, R.drawable.ic_cow_tab, true,
                "还没有牛只档案",
                "拍一张牛脸即可自动建档；也可以在牛只页手动添加。",
                "去牛只管理",
                v -> selectTab(TAB_CATTLE)));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null) continue;
            // The divider is keyed on i > 0, so it goes between rows rather than above the first
            // one.
            if (i > 0) herdBox.addView(UiV7.divider(activity));
            // The stored thumb is passed through Ui.absUrl before it reaches the breed row.
            String thumb = Ui.absUrl(Ui.optStr(g, "thumb"));
            String breed = Ui.optStr(g, "breed");
            herdBox.addView(UiV7.breedRow(activity,
                thumb, breed.isEmpty() ? "未填品种" : breed,
                g.optInt("count", 0),
                v -> selectTab(TAB_CATTLE)));
        }
        // A total above PAGE_SIZE means only the first page was grouped. For example, total 250
        // adds the caption "按最近 100 头统计" under the rows.
        if (total > PAGE_SIZE) {
            TextView more = UiV7.caption(activity, "按最近 " + PAGE_SIZE + " 头统计");
            more.setPadding(0, Ui.dp(activity, 8), 0, 0);
            herdBox.addView(more);
        }
    }

    // 依次取 breed / breedName / cattleBreed 字段（去除首尾空白）。
    private static String breedOf(JSONObject it) {
        String b = Ui.optStr(it, "breed").trim();
        if (b.isEmpty()) b = Ui.optStr(it, "breedName").trim();
        return b.isEmpty() ? Ui.optStr(it, "cattleBreed").trim() : b;
    }

    // 优先取 imageUrl，其次 image（去除首尾空白）。
    private static String imageOf(JSONObject it) {
        String u = Ui.optStr(it, "imageUrl").trim();
        return u.isEmpty() ? Ui.optStr(it, "image").trim() : u;
    }

    /**
     * Does nothing when the host activity is not a MainActivity, so every tab link on this screen
     * becomes a no-op there.
     */
    private void selectTab(int idx) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).selectTab(idx);
        }
    }

    private void startCapture() {
        // Guests get a dialog instead of the camera. "去登录" opens LoginActivity, and "稍后" has no
        // listener, so it only dismisses the dialog.
        if (!Session.isLoggedIn(activity)) {
            new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("请先登录后使用拍照估重功能。")
                .setPositiveButton("去登录", (d, w) ->
                    activity.startActivity(new Intent(activity, LoginActivity.class)))
                .setNegativeButton("稍后", null)
                .show();
            return;
        }
        CameraActivity.open(activity);
    }
}
