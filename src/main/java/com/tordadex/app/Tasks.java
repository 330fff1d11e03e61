/*
 * Runs a Job on a shared pool and delivers its result or exception to the Activity's UI thread. On
 * success, Done receives the result if it was given. On failure, Fail receives the exception, or
 * else a toast shows the message unless the Activity is finishing.
 */
package com.tordadex.app;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台执行 + 主线程回调。把"开线程 -> post 回主线程 -> 处理异常 Toast"的
 * 样板统一起来。任务里只做网络/计算，绝不触碰 View。
 */
public final class Tasks {
    private Tasks() {
    }

    /**
     * Three threads are shared by every caller, so further jobs wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    public interface Job<T> {
        T run() throws Exception;
    }

    public interface Done<T> {
        void on(T result);
    }

    public interface Fail {
        void on(Exception e);
    }

    public static <T> void go(
            final Activity activity,
            final Job<T> job,
            final Done<T> done,
            final Fail fail) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = job.run();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the failure path, success does not check isFinishing, so done
                            // can run after the Activity starts finishing.
                            if (done != null) done.on(result);
                        }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fail != null) {
                                fail.on(e);
                            } else if (!activity.isFinishing()) {
                                // A null exception message falls back to a generic "请求失败".
                                Ui.toast(activity, e.getMessage() == null ? "请求失败" : e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }
}
