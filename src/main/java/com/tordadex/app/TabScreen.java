package com.tordadex.app;

import android.content.Intent;
import android.view.View;

/**
 * 底栏一个 tab 的契约：便于子页与主容器统一生命周期。
 */
public interface TabScreen {
    /** 返回要挂到内容区的根视图。 */
    View getView();

    /** tab 重新可见时调用。 */
    void onShow();

    /** 把子页面拉起的组件结果分发回去。 */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
