/*
 * A screen that counts cattle or sheep in a video. It uploads a chosen video to the server, polls
 * the resulting task and shows the server's counts. The user picks a file through the system
 * document picker, and onActivityResult records its URI, name and size. startCount reads the bytes
 * and posts them with the chosen species and mode, then poll re-queries the returned task id on a
 * fixed delay. poll ends either in showResult or in fail. resultState selects which of four
 * contents renderResultState draws into resultArea, and the alive flag stops every late callback
 * from touching views after onDestroy.
 */
package com.tordadex.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountActivity extends Activity {

    /**
     * The 30 MB limit is 31,457,280 bytes. It is enforced three times: when the file is picked (if
     * a size is known), while streaming in readAll, and once more on the full byte array.
     */
    private static final long MAX_VIDEO_BYTES = 30L * 1024 * 1024;
    private static final int POLL_INTERVAL_MS = 1500;
    /**
     * 240 rounds at 1500 ms each wait at most 360,000 ms before poll gives up.
     */
    private static final int POLL_MAX_ROUNDS = 240; // ≈ 6min

    // 对应 POST /count/task 的 species 字段，以及前端「计数方式」的两个取值
    private static final String[] SPECIES_LABEL = {"羊", "牛", "牛 + 羊"};
    /**
     * These arrays are indexed by the spinner positions, so each value array must stay in the same
     * order as its label array. Position 1 of the species spinner, for example, sends "cattle".
     */
    private static final String[] SPECIES_VALUE = {"sheep", "cattle", "mixed"};
    private static final String[] MODE_LABEL = {"越线过门（推荐）", "单帧清点"};
    private static final String[] MODE_VALUE = {"cross", "frame"};

    /**
     * The request code ties the picker's reply back to this screen. onActivityResult ignores any
     * reply that carries another code.
     */
    private static final int REQ_VIDEO = 8301;

    private Spinner speciesSpinner;
    private Spinner modeSpinner;
    private TextView fileLine;       // 第 1 块：已选视频 文件名 · 大小（未选时为“尚未选择”）
    private TextView startBtn;       // 第 3 块的唯一开始按钮
    private TextView statusLine;     // 状态文字（读取中 / 处理中 0~100% / 失败原因）
    private LinearLayout resultArea; // 结果区：初始空态 / 加载中 / 成功 / 失败 四种内容

    // 结果区的 4 种确定状态（单一枚举，杜绝中间态）
    private static final int R_EMPTY = 0;
    private static final int R_LOADING = 1;
    private static final int R_ERROR = 2;
    private static final int R_SUCCESS = 3;

    /**
     * The value is only ever one of the R_ constants. Every change to it is followed by
     * renderResultState so the screen matches it.
     */
    private int resultState = R_EMPTY;
    private String resultError;
    private JSONObject lastResult; // 成功段：服务端返回的计数字段，逐字展示不做估算
    /**
     * This is captured at submission time rather than read from the spinner at display time. A
     * later spinner change therefore does not alter the unit shown with a finished result.
     */
    private String lastSpecies = "cattle";
    /**
     * This is non-null only while the loading card is on screen. setStatus mirrors text into it,
     * and renderResultState clears it on every redraw.
     */
    private TextView loadingText;

    // 已选视频
    private long videoBytes;
    private String videoName;
    private Uri videoUri;

    /**
     * This is cleared in onDestroy. Every asynchronous callback and delayed poll checks it first,
     * so no view is touched once the activity is gone.
     */
    private boolean alive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);

        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(0xFFFFFFFF);

        page.addView(UiV7.topBar(this, "数一数"));

        LinearLayout body = UiV7.page(this);

        body.addView(Ui.v6Note(this,
                "选一段视频，服务端自动数出经过的数量。镜头固定、能看到完整通道时用越线过门，最准。", 0),
                topLp(12));

        // ---------- 第 1 块：选择视频 ----------
        body.addView(Ui.v6SectionHead(this, "1. 选择视频", null, null));
        LinearLayout pickCard = Ui.v6Card(this);
        pickCard.addView(Ui.v6MenuRow(this, R.drawable.ic_gallery,
                "从相册选择视频", "mp4 / mov，≤30MB", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        pickVideo();
                    }
                }));
        pickCard.addView(Ui.v6Rule(this));
        fileLine = Ui.tx(this, "尚未选择视频", 11.5f, 0xFF5C6A61, 400);
        fileLine.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        pickCard.addView(fileLine);
        body.addView(pickCard, topLp(0));

        // ---------- 第 2 块：数什么 ----------
        body.addView(Ui.v6SectionHead(this, "2. 数什么", null, null));
        LinearLayout settingCard = Ui.v6CardPad(this, 20);
        settingCard.addView(fieldLabel("畜种"));
        speciesSpinner = Ui.v6Spinner(this, SPECIES_LABEL);
        settingCard.addView(speciesSpinner, topLp(8));
        settingCard.addView(fieldLabel("计数方式"), topLp(16));
        modeSpinner = Ui.v6Spinner(this, MODE_LABEL);
        settingCard.addView(modeSpinner, topLp(8));
        settingCard.addView(Ui.v6Note(this,
                "越线过门：动物穿过画面中间的横线才计一次，进/出分开统计，并可给出净通过量。"
                        + "单帧清点：取「画面里同时出现多少只」的稳健峰值，适合手持环拍与圈舍清点。", 0),
                topLp(16));
        body.addView(settingCard, topLp(12));

        // ---------- 第 3 块：开始按钮 + 状态 ----------
        body.addView(Ui.v6SectionHead(this, "3. 开始", null, null));
        LinearLayout startCard = Ui.v6CardPad(this, 20);
        startBtn = Ui.v6Primary(this, "开始计数", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startCount();
            }
        });
        startCard.addView(startBtn);
        statusLine = Ui.tx(this, "", 11.5f, 0xFF55655B, 400);
        statusLine.setPadding(0, Ui.dp(this, 8), 0, 0);
        startCard.addView(statusLine);
        body.addView(startCard, topLp(0));

        // ---------- 第 4 块：结果 ----------
        body.addView(Ui.v6SectionHead(this, "结果", null, null));
        resultArea = Ui.column(this);
        body.addView(resultArea);
        renderResultState();

        // ---------- 第 5 块：口径与限制 ----------
        body.addView(Ui.v6SectionHead(this, "口径与限制（如实说明）", null, null));
        LinearLayout limitCard = Ui.v6CardPad(this, 20);
        limitCard.addView(paragraph(
                "检测用的是 COCO 公开权重的牛/羊两类，未用牧场数据训练。近距离、牛只分散时准；"
                        + "远距离、密集畜群会漏检。羊比牛小且更密，密集羊群建议改用密度估计方案。"));
        limitCard.addView(paragraph(
                "计数按「轨迹穿过计数线」判定：同一只来回穿会分计进/出，这是真实行为，不是重复。"
                        + "服务端不返回虚构的置信度；可信与否用「可靠性」给出可核对的依据。"), topLp(8));
        body.addView(limitCard, topLp(12));

        // Height 0 with weight 1 lets the scroll area take all the vertical space left under the
        // top bar.
        page.addView(Ui.scroll(this, body), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(page);
    }

    @Override protected void onDestroy() { alive = false; super.onDestroy(); }

    // ================= 选择视频（SAF，不申请存储权限） =================

    private void pickVideo() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that can be opened as
        // a stream without a storage permission.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("video/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The picker can be missing on some devices. In that case the launch throws and the
            // user gets a toast instead of a crash.
            startActivityForResult(i, REQ_VIDEO);
        } catch (Exception e) {
            Ui.toast(this, "当前设备没有可用的视频选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a reply for another request or an empty intent leaves the previous
        // selection unchanged.
        if (requestCode != REQ_VIDEO || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        videoUri = uri;
        videoName = queryName(uri);
        // querySize returns -1 when the provider gives no size. That value takes the first branch
        // below, and the limit is then checked only by readAll during upload.
        videoBytes = querySize(uri);
        if (videoBytes <= 0) {
            fileLine.setText("已选：" + videoName + "（读不到大小，上传时再校验）");
        } else if (videoBytes > MAX_VIDEO_BYTES) {
            fileLine.setText("已选：" + videoName + " · " + mb(videoBytes) + "，超过 30MB 上限，请截短后再选");
            fileLine.setTextColor(0xFFB03B31);
            videoUri = null;
            return;
        } else {
            fileLine.setText("已选：" + videoName + " · " + mb(videoBytes));
        }
        // This resets the colour in case an earlier oversize pick left the line in the warning
        // colour.
        fileLine.setTextColor(0xFF55655B);
    }

    /** 读显示名；读不到时回退到 URI 末段，再不行用 "video.mp4"。 */
    private String queryName(Uri uri) {
        // The name comes from the provider's DISPLAY_NAME column if it is present and not blank.
        // Any query failure falls through to the fallbacks below instead of propagating.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String name = cursor.getString(idx);
                    if (name != null && !name.trim().isEmpty()) return name;
                }
            }
        } catch (Exception ignored) {
            // 查询失败时回退到 URI 末段
        } finally {
            if (cursor != null) cursor.close();
        }
        // The last path segment of a content URI may be an opaque id rather than a file name. It
        // is used only when the provider gives nothing better.
        String last = uri.getLastPathSegment();
        return last == null ? "video.mp4" : last;
    }

    /** 读 OpenableColumns.SIZE；未知返回 -1。 */
    private long querySize(Uri uri) {
        // A present but NULL SIZE column is treated the same as a missing one, and so is any
        // exception. All of these cases return -1.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && !cursor.isNull(idx)) return cursor.getLong(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on every device locale. For example, 15,728,640
     * bytes gives "15.0MB".
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1fMB", bytes / (1024.0 * 1024.0));
    }

    // ================= 上传 =================

    private void startCount() {
        if (!Session.isLoggedIn(this)) {
            Ui.toast(this, "请先登录再使用计数");
            return;
        }
        if (videoUri == null) {
            Ui.toast(this, "请先选择一个视频");
            return;
        }

        // These are final locals so the job below uses the values chosen at tap time, not later
        // spinner changes.
        final String species = SPECIES_VALUE[speciesSpinner.getSelectedItemPosition()];
        final String mode = MODE_VALUE[modeSpinner.getSelectedItemPosition()];
        lastSpecies = species;

        // The button stays disabled until showResult or fail re-enables it, which prevents two
        // uploads or two poll chains from running at once.
        startBtn.setEnabled(false);
        resultState = R_LOADING;
        resultError = null;
        renderResultState();

        setStatus("正在读取视频…", 0xFF55655B);

        // The job reads and uploads the video, and the success callback takes the task id from the
        // reply. Any exception thrown in the job, including the size and empty-file checks,
        // reaches the Fail callback as a message.
        Tasks.go(this, new Tasks.Job<Api.Reply>() {
            @Override public Api.Reply run() throws Exception {
                byte[] bytes = readAll(videoUri);
                // An empty stream would otherwise upload as a zero-byte file.
                if (bytes.length == 0) {
                    throw new IllegalStateException("视频读取失败（0 字节）");
                }
                if (bytes.length > MAX_VIDEO_BYTES) {
                    throw new IllegalStateException("视频超过 30MB，请截短后再试");
                }
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("species", species);
                fields.put("mode", mode);
                // The multipart part is named "video". The file name falls back to "video.mp4"
                // when none was resolved, and species and mode go as form fields in insertion
                // order.
                Api.Upload up = new Api.Upload("video", bytes,
                        videoName == null ? "video.mp4" : videoName, fields);
                return Api.upload(CountActivity.this, "/count/task", up);
            }
        }, new Tasks.Done<Api.Reply>() {
            @Override public void on(Api.Reply result) {
                // The activity may have been destroyed while the upload ran, and its views must
                // not be touched then.
                if (!alive) return;
                JSONObject d = result.object();
                if (d == null) {
                    fail("服务端没有返回任务信息");
                    return;
                }
                // A missing taskId defaults to 0, so a reply without an id fails here instead of
                // starting a poll for task 0.
                int taskId = d.optInt("taskId", 0);
                if (taskId <= 0) {
                    fail("服务端没有返回任务编号");
                    return;
                }
                setStatus("已提交，等待服务端处理…", 0xFF2C6285);
                // Polling starts at round 0, and the first GET is sent only after one
                // POLL_INTERVAL_MS delay.
                poll(taskId, 0);
            }
        }, new Tasks.Fail() {
            @Override public void on(Exception e) {
                if (!alive) return;
                fail(messageOf(e));
            }
        });
    }

    /** 轮询 GET /count/task/{taskId}：status 2 → 渲染结果；3 → errorMsg；其余 → 进度。 */
    private void poll(final int taskId, final int round) {
        // Each round checks alive before scheduling. Once the activity is destroyed, the chain of
        // delayed polls stops.
        if (!alive) return;
        // A round is spent on each reply that is still in progress or unparseable. The 241st call,
        // with round 240, ends the wait after about six minutes of polling.
        if (round >= POLL_MAX_ROUNDS) {
            fail("等待超时（超过 6 分钟），服务端可能仍在处理，可稍后在记录里查看");
            return;
        }
        // The delay is posted on a view so the next request runs after POLL_INTERVAL_MS without
        // blocking. The alive check inside covers a destroy that happens during the wait.
        statusLine.postDelayed(new Runnable() {
            @Override public void run() {
                if (!alive) return;
                Tasks.go(CountActivity.this, new Tasks.Job<Api.Reply>() {
                    @Override public Api.Reply run() throws Exception {
                        return Api.get(CountActivity.this, "/count/task/" + taskId, null);
                    }
                }, new Tasks.Done<Api.Reply>() {
                    @Override public void on(Api.Reply result) {
                        if (!alive) return;
                        JSONObject d = result.object();
                        // A reply with no object is not treated as a failure. It counts as one
                        // round and polling continues.
                        if (d == null) {
                            poll(taskId, round + 1);
                            return;
                        }
                        // A missing status defaults to 1 and falls to the progress branch. Only 2
                        // (done) and 3 (failed) end the chain.
                        int status = d.optInt("status", 1);
                        if (status == 2) {
                            showResult(d);
                        } else if (status == 3) {
                            String msg = Ui.optStr(d, "errorMsg");
                            fail(msg.isEmpty() ? "计数失败（服务端未给出原因）" : msg);
                        } else {
                            int progress = d.optInt("progress", 0);
                            setStatus("处理中… " + progress + "%", 0xFF2C6285);
                            poll(taskId, round + 1);
                        }
                    }
                }, new Tasks.Fail() {
                    @Override public void on(Exception e) {
                        if (!alive) return;
                        fail(messageOf(e));
                    }
                });
            }
        }, POLL_INTERVAL_MS);
    }

    // ================= 结果展示（成功段：逐字展示服务端字段，净通过 + 可靠性） =================

    private void showResult(JSONObject d) {
        // The result view is redrawn before the scroll is posted, so the success card exists when
        // the scroll position is measured.
        startBtn.setEnabled(true);
        setStatus("", 0xFF55655B);
        lastResult = d;
        resultState = R_SUCCESS;
        resultError = null;
        renderResultState();
        // The scroll is posted so it runs after layout, when resultArea.getTop() is valid. It
        // scrolls only if the grandparent is a ScrollView, with a 20 dp offset added to the card's
        // top.
        resultArea.post(new Runnable() {
            @Override public void run() {
                ViewParent parent = resultArea.getParent();
                ViewParent grand = parent == null ? null : parent.getParent();
                if (grand instanceof ScrollView) {
                    ((ScrollView) grand).smoothScrollTo(0, resultArea.getTop() + Ui.dp(CountActivity.this, 20));
                }
            }
        });
        Ui.toast(this, "计数完成");
    }

    /** 结果区的 4 种确定状态：初始空态 / 加载中 / 成功 / 失败（一屏恰一种，无中间态）。 */
    private void renderResultState() {
        // onCreate calls this before resultArea is created in some orders, so a null area simply
        // skips drawing.
        if (resultArea == null) return;
        resultArea.removeAllViews();
        // This is cleared on every redraw so setStatus never writes into a loading card that has
        // been removed. Only the R_LOADING branch sets it again.
        loadingText = null;
        switch (resultState) {
            case R_LOADING: {
                // 加载中：转圈 + 文字 loading
                LinearLayout card = Ui.v6CardPad(this, 20);
                ProgressBar pb = new ProgressBar(this);
                pb.setIndeterminate(true);
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                        Ui.dp(this, 32), Ui.dp(this, 32));
                card.addView(pb, pl);
                loadingText = Ui.tx(this, "正在读取视频…", 13, 0xFF1A211C, 500);
                loadingText.setPadding(0, Ui.dp(this, 12), 0, 0);
                card.addView(loadingText);
                resultArea.addView(card);
                break;
            }
            case R_ERROR: {
                LinearLayout card = Ui.v6CardPad(this, 20);
                String msg = resultError == null || resultError.trim().isEmpty() ? "计数失败" : resultError;
                card.addView(Ui.v6ErrorBanner(this, msg, null, null));
                resultArea.addView(card);
                break;
            }
            // The switch draws nothing for success. The card is appended after the switch, so the
            // success state shows no placeholder.
            case R_SUCCESS: {
                // 成功段在下方追加
                break;
            }
            case R_EMPTY:
            default: {
                LinearLayout card = Ui.v6Card(this);
                card.addView(Ui.v6Empty(this, R.drawable.ic_scale,
                        "还没有计数结果", "选择视频后点「开始计数」，服务端的净通过与明细会显示在这里。", null, null));
                resultArea.addView(card);
                break;
            }
        }
        if (resultState == R_SUCCESS) {
            resultArea.addView(successCard());
        }
    }

    /** 成功段：净通过 + 可靠性，逐字展示服务端字段（不估算、不置信度）。 */
    private LinearLayout successCard() {
        JSONObject d = lastResult;
        // Every missing field, or a null result, shows as 0 instead of failing. The net count is
        // the server's own countNet and is never recomputed from in and out.
        int countNet = d == null ? 0 : d.optInt("countNet", 0);
        int countIn = d == null ? 0 : d.optInt("countIn", 0);
        int countOut = d == null ? 0 : d.optInt("countOut", 0);
        int countTotal = d == null ? 0 : d.optInt("countTotal", 0);
        int uniqueIds = d == null ? 0 : d.optInt("uniqueIds", 0);
        int frameCount = d == null ? 0 : d.optInt("frameCount", 0);
        int elapsedMs = d == null ? 0 : d.optInt("elapsedMs", 0);

        LinearLayout card = Ui.v6Card(this);

        LinearLayout headPad = Ui.column(this);
        headPad.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 8));
        // The unit is empty for "mixed", since a combined cattle and sheep count has no single
        // unit word.
        String unit = "cattle".equals(lastSpecies) ? "头" : ("sheep".equals(lastSpecies) ? "只" : "");
        // With 12 in, 3 out and 15 crossings, the line reads "净通过 = 进 12 − 出 3（穿越总次数 15）". When
        // countTotal is 0 or missing, a note that no direction counts were returned is shown
        // instead.
        String meta = countTotal > 0
                ? "净通过 = 进 " + countIn + " − 出 " + countOut + "（穿越总次数 " + countTotal + "）"
                : "服务端未返回穿越方向统计。";
        headPad.addView(Ui.v6HonestBlock(this, "净通过", String.valueOf(countNet), unit,
                "视频计数", 3, meta, null));
        card.addView(headPad);
        card.addView(Ui.v6Rule(this));

        card.addView(Ui.v6Kv(this, "进入方向", String.valueOf(countIn), true));
        card.addView(Ui.v6Kv(this, "离开方向", String.valueOf(countOut), true));
        card.addView(Ui.v6Kv(this, "穿越总次数", String.valueOf(countTotal), true));
        card.addView(Ui.v6Kv(this, "不同轨迹数", String.valueOf(uniqueIds), true));
        card.addView(Ui.v6Kv(this, "处理帧数", String.valueOf(frameCount), true));
        // Server time is listed only when it is positive, so a missing value does not appear as "0
        // ms".
        if (elapsedMs > 0) {
            card.addView(Ui.v6Kv(this, "服务端耗时", elapsedMs + " ms", true));
        }

        // 可靠性：展示 level + reasons（上游有就展示，没有才写"服务端未提供可靠性评估"）
        JSONObject rel = d == null ? null : d.optJSONObject("reliability");
        if (rel != null) {
            JSONArray reasons = rel.optJSONArray("reasons");
            boolean hasReasons = reasons != null && reasons.length() > 0;
            String level = levelText(Ui.optStr(rel, "level"));
            card.addView(Ui.v6Kv(this, "可靠性", level, hasReasons));
            if (hasReasons) {
                for (int i = 0; i < reasons.length(); i++) {
                    Object r = reasons.opt(i);
                    // Null entries, JSON nulls, empty strings and the literal text "null" are
                    // skipped, so no blank or "null" bullet is printed.
                    if (r == null || r == JSONObject.NULL) continue;
                    String text = String.valueOf(r);
                    if (text.isEmpty() || "null".equals(text)) continue;
                    TextView li = Ui.tx(this, "· " + text, 11.5f, 0xFF55655B, 400);
                    li.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 8));
                    card.addView(li);
                }
            }
        } else {
            card.addView(Ui.v6Kv(this, "可靠性", "服务端未提供可靠性评估", false));
        }
        return card;
    }

    /** 可靠性 level → 中文说明。 */
    private static String levelText(String level) {
        // Any level other than these three, including an empty one, is shown as "未评估".
        if ("high".equals(level)) return "高（检出充分、轨迹稳定）";
        if ("medium".equals(level)) return "中（有可解释的偏差信号，见下）";
        if ("low".equals(level)) return "低（结果不宜直接采信）";
        return "未评估";
    }

    /** 失败段：服务端/网络原因逐字进状态与 Toast。 */
    private void fail(String message) {
        // Re-enabling the button lets the user retry after any failure, whether from the upload, a
        // poll error or a timeout.
        startBtn.setEnabled(true);
        resultState = R_ERROR;
        resultError = message;
        renderResultState();
        // The status is set after the redraw. By then loadingText is null, so the message goes to
        // the status line and the error banner only.
        setStatus(message, 0xFFB03B31);
        Ui.toast(this, message);
    }

    private void setStatus(String text, int color) {
        statusLine.setText(text);
        statusLine.setTextColor(color);
        // 加载态文字同步进中央 loading，保持文字 loading 口径一致
        if (loadingText != null) {
            loadingText.setText(text);
            loadingText.setTextColor(color);
        }
    }

    /**
     * The server's detail text wins for API errors, followed by the HTTP code. Any other exception
     * shows its message, or a generic network line if the message is blank.
     */
    private static String messageOf(Exception e) {
        if (e instanceof Api.ApiException) {
            Api.ApiException a = (Api.ApiException) e;
            if (a.detail != null && !a.detail.trim().isEmpty()) return a.detail;
            return "请求失败（" + a.code + "）";
        }
        String m = e.getMessage();
        return m == null || m.trim().isEmpty() ? "网络异常，请稍后重试" : m;
    }

    private byte[] readAll(Uri uri) throws Exception {
        // openInputStream can return null, which would otherwise surface as a NullPointerException
        // on the first read.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalStateException("打不开所选视频");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // The read stops as soon as the buffer passes the limit. Memory therefore stays
                // near 30 MB plus one 64 KB chunk even when the provider reported no size.
                if (out.size() > MAX_VIDEO_BYTES) {
                    throw new IllegalStateException("视频超过 30MB，请截短后再试");
                }
            }
            return out.toByteArray();
        } finally {
            // Failures on close are swallowed so they cannot replace the real result or exception
            // of the read.
            try { in.close(); } catch (Exception ignored) { }
        }
    }

    // ================= 小工具 =================

    private TextView fieldLabel(String text) {
        TextView t = Ui.tx(this, text, 11.5f, 0xFF5C6A61, 700);
        t.setLetterSpacing(0.03f);
        return t;
    }

    private TextView paragraph(String text) {
        TextView t = Ui.tx(this, text, 13f, 0xFF55655B, 400);
        // The 4 dp of extra spacing is added between lines, and the multiplier of 1 leaves the
        // normal line height unchanged.
        t.setLineSpacing(Ui.dp(this, 4), 1f);
        return t;
    }

    /**
     * The width is MATCH_PARENT and the height is WRAP_CONTENT. Only the top margin varies, and it
     * is converted from dp to pixels for the device density.
     */
    private LinearLayout.LayoutParams topLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }
}
