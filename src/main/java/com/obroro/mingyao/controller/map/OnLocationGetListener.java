package com.obroro.mingyao.controller.map;

import com.obroro.mingyao.model.PositionEntity;

/**
 * Receives the user's location (LocationTask) and the address of a point (RegeocodeTask).
 */
public interface OnLocationGetListener {
    void onLocationGet(PositionEntity entity);

    void onRegecodeGet(PositionEntity entity);
}
