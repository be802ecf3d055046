/*
 * Dish marker kinds, each with a fixed numeric id from 1 to 6 returned by getId.
 */
package com.sankuai.erp.dualscreen.entity;

/**
 * 菜品标识
 */
public enum DishIconEnum {
    CHARGE_BACK(1),
    PRESENT(2),
    SIDE(3),
    BENEFIT(4),
    WAIT(5),
    DISCOUNT(6);

    private final int id;

    DishIconEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
