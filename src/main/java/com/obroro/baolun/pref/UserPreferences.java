package com.obroro.baolun.pref;

import org.androidannotations.annotations.EBean;

/**
 * 用户偏好。登录信息等放在ACache里，这里没有要保存的项。
 */
@EBean
public class UserPreferences {
}
