/*
 * Callbacks that deliver positions as PositionEntity; LocationTask calls onLocationGet on each
 * successful fix.
 */
package com.obroro.baolun.controller.map;

import com.obroro.baolun.model.PositionEntity;

/**
 * Description 获取到的定位信息
 */
public interface OnLocationGetListener {
    void onLocationGet(PositionEntity location);
    void onRegecodeGet(PositionEntity aMapLocation);
}
