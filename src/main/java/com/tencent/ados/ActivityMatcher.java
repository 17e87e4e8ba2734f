package com.tencent.ados;

import android.app.Activity;

/**
 * Decides whether an activity satisfies this rule.
 */
public interface ActivityMatcher {

    /**
     * 判定 activity 是否匹配当前规则
     *
     * @param activity 待判定 activity 实例
     * @return true 匹配成功，否则为失败
     */
    boolean matches(Activity activity);
}
