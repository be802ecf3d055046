package com.sankuai.screen.action;

/**
 * Stand-in for the POS link library (outside code): a handler of one coded message from the POS.
 */
public interface ActionHandler {

    void doAction(int codes, String datas);
}
