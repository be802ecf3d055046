/*
 * Maps dish icon ids to drawable resource ids. mapIconResources walks the ids in order.
 * findIconResource looks for the DishIconEnum constant with that id, and getIconResource picks
 * that constant's drawable. An id with no matching constant, or a constant with no drawable,
 * yields -1 and is left out of the result.
 */
package com.sankuai.erp.dual.screen.ui.util;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dualscreen.entity.DishIconEnum;
import com.sankuai.erp.platform.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class DishIconMapper {
    private static int findIconResource(int id) {
        for (DishIconEnum icon : DishIconEnum.values()) {
            if (icon.getId() == id) {
                return getIconResource(icon);
            }
        }

        // Reached when no enum constant has this id. The -1 marks the id to be skipped.
        return -1;
    }

    /**
     * 将icon id转换为资源图片id
     */
    public static List<Integer> mapIconResources(List<Integer> iconIds) {
        if (CollectionUtils.isEmpty(iconIds)) {
            // Null or empty input returns null, not an empty list, so callers must check for null.
            return null;
        }

        List<Integer> resources = new ArrayList<>();
        for (Integer id : iconIds) {
            int icon = findIconResource(id);
            // Drops the -1 results, so the input [known, unknown, known] gives two entries in
            // their original order.
            if (icon >= 0) {
                resources.add(icon);
            }
        }
        return resources;
    }

    private static int getIconResource(DishIconEnum icon) {
        // Stays -1 for any enum constant that has no case below.
        int id = -1;
        switch (icon) {
            case CHARGE_BACK:
                id = R.drawable.dual_screen_order_item_charge_back;
                break;
            case PRESENT:
                id = R.drawable.dual_screen_order_item_present;
                break;
            case SIDE:
                id = R.drawable.dual_screen_order_item_side;
                break;
            case BENEFIT:
                id = R.drawable.dual_screen_order_item_benefit;
                break;
            case WAIT:
                id = R.drawable.dual_screen_order_item_wait;
                break;
            case DISCOUNT:
                id = R.drawable.dual_screen_order_item_discount;
                break;
        }

        return id;
    }
}
