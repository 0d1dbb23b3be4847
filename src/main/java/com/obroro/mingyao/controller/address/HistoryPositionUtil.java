/*
 * Splits the stored history positions into pages of ten numbered from 1, and both address screens
 * call it to fill and extend their lists.
 */
package com.obroro.mingyao.controller.address;

import com.obroro.mingyao.model.Position;
import com.obroro.mingyao.model.PositionItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryPositionUtil {
    public static final int pageSize = 10;

    /**
     * @param pageCount 当前页数，当第一页时，为1
     */
    public static List<PositionItem> getHistoryPosition(int pageCount) {
        List<PositionItem> list = new ArrayList<>();
        List<PositionItem> positions = Position.listAll(PositionItem.class);
        if (positions != null && positions.size() > 0) {
            int totalCount = positions.size();
            // With 23 records, page 3 takes indices 20 to 22, while page 4 starts at 30, so the
            // loop never runs and an empty list is returned.
            if (totalCount < pageSize * pageCount) {
                for (int i = (pageCount - 1) * pageSize; i < totalCount; i++) {
                    list.add(positions.get(i));
                }
            } else if (totalCount - pageCount * pageSize >= 0) {
                for (int i = (pageCount - 1) * pageSize; i < pageCount * pageSize; i++) {
                    list.add(positions.get(i));
                }
            } else {
                for (int i = (pageCount - 1) * pageSize; i < totalCount; i++) {
                    list.add(positions.get(i));
                }
            }
        } else {
            // Null, not an empty list, means no history is stored at all.
            list = null;
        }
        return list;
    }
}
