/*
 * Fixed table of which screen state follows each action. nextState looks up the current state's
 * row and keeps the current state when the action isn't listed. Passing null for both arguments
 * starts the machine in LOOP.
 */
package com.sankuai.erp.dual.screen.ui;

import java.util.HashMap;
import java.util.Map;

public class ScreenStateMachine {

    /**
     * The outer key is the current state and the inner key is the action; the map is filled once
     * in the static block and not changed after that.
     */
    private static final Map<ScreenState, Map<ScreenAction, ScreenState>> stateTransitions;

    static {
        stateTransitions = new HashMap<>();

        //轮播态
        Map<ScreenAction, ScreenState> loop_status_map = new HashMap<>();
        loop_status_map.put(ScreenAction.SHOW_QR, ScreenState.ORDER_QR);
        loop_status_map.put(ScreenAction.SHOW_ORDER, ScreenState.ORDER_LOOP);
        loop_status_map.put(ScreenAction.SHOW_VIP, ScreenState.ORDER_VIP);
        stateTransitions.put(ScreenState.LOOP, loop_status_map);

        //订单页面
        Map<ScreenAction, ScreenState> screen_status_map = new HashMap<>();
        screen_status_map.put(ScreenAction.SHOW_LOOP, ScreenState.LOOP);
        screen_status_map.put(ScreenAction.SHOW_QR, ScreenState.ORDER_QR);
        screen_status_map.put(ScreenAction.SHOW_VIP, ScreenState.ORDER_VIP);
        stateTransitions.put(ScreenState.ORDER_LOOP, screen_status_map);

        //会员页面
        Map<ScreenAction, ScreenState> vip_screen_status_map = new HashMap<>();
        vip_screen_status_map.put(ScreenAction.SHOW_LOOP, ScreenState.LOOP);
        // From ORDER_VIP, SHOW_QR leads to ORDER_QR_VIP rather than ORDER_QR, so a later HIDE_QR
        // returns to ORDER_VIP.
        vip_screen_status_map.put(ScreenAction.SHOW_QR, ScreenState.ORDER_QR_VIP);
        vip_screen_status_map.put(ScreenAction.SHOW_ORDER, ScreenState.ORDER_LOOP);
        stateTransitions.put(ScreenState.ORDER_VIP, vip_screen_status_map);


        Map<ScreenAction, ScreenState> order_status_map = new HashMap<>();
        order_status_map.put(ScreenAction.SHOW_LOOP, ScreenState.LOOP);
        order_status_map.put(ScreenAction.SHOW_VIP, ScreenState.ORDER_QR_VIP);
        // HIDE_QR appears only in the two QR rows: ORDER_QR goes back to ORDER_LOOP, and
        // ORDER_QR_VIP goes back to ORDER_VIP.
        order_status_map.put(ScreenAction.HIDE_QR, ScreenState.ORDER_LOOP);
        stateTransitions.put(ScreenState.ORDER_QR, order_status_map);


        Map<ScreenAction, ScreenState> order_vip_status_map = new HashMap<>();
        order_vip_status_map.put(ScreenAction.SHOW_LOOP, ScreenState.LOOP);
        order_vip_status_map.put(ScreenAction.SHOW_ORDER, ScreenState.ORDER_LOOP);
        order_vip_status_map.put(ScreenAction.HIDE_QR, ScreenState.ORDER_VIP);
        stateTransitions.put(ScreenState.ORDER_QR_VIP, order_vip_status_map);

    }



    public static ScreenState nextState(ScreenState current, ScreenAction action) {
        ScreenState next;
        // Both arguments null is the starting case and yields LOOP.
        if ( current == null && action == null) {
            next = ScreenState.LOOP;
        } else {
            Map<ScreenAction, ScreenState> target = stateTransitions.get(current);
            if (target.containsKey(action)) {
                next = target.get(action);
            } else {
                // An unlisted action keeps the state; for example, LOOP with HIDE_QR stays LOOP,
                // and ORDER_LOOP with SHOW_ORDER stays ORDER_LOOP.
                next = current;
            }
        }

        return next;
    }
}
