package com.sankuai.screen.channel;

/**
 * Stand-in for the POS link library (outside code): the one listener that receives the registered codes.
 */
public interface ActionListener {

    void doAction(int code, String datas);
}
