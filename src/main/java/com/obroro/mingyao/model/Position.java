package com.obroro.mingyao.model;

import com.orm.SugarRecord;

/**
 * Base of the saved places (Sugar ORM records); abstract, so Sugar makes no table for it.
 * Position.listAll(PositionItem.class) lists every saved PositionItem.
 */
public abstract class Position extends SugarRecord {
}
