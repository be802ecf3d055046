/*
 * Describes a device's capabilities as nested beans. There is one entry each for a cash box, a USB
 * customer display, a card reader and a keyboard, plus lists of serial printers, serial customer
 * displays and serialWeight ports. Each capability has an int support field rather than a boolean.
 * USB entries add int PID and VID values, and serial entries add a port name and baud rate. Every
 * type carries Keep, so code shrinking leaves these members in place for reflection-based
 * population.
 */
package com.sankuai.erp.device.serial;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SaBaoDeviceConfigBean {

    /**
     * Each nested-object field stays null until its setter runs, so check for null before calling
     * getSupport on it.
     */
    private CashBoxBean cashBox;
    private UsbCustomerShowBean usbCustomerShow;
    private CardReaderBean cardReader;
    private KeyboardBean keyboard;
    /**
     * The three lists also stay null until set, and may be empty or hold several entries. The
     * getters return the stored list itself, so changing the returned list changes this bean.
     */
    private List<SerialPrinterBean> serialPrinter;
    /**
     * Customer-display and weight ports share SerialBean, which has none of the printer's crtscts
     * or cashBox fields.
     */
    private List<SerialBean> serialCustomerShow;
    private List<SerialBean> serialWeight;

    public CashBoxBean getCashBox() {
        return cashBox;
    }

    public void setCashBox(CashBoxBean cashBox) {
        this.cashBox = cashBox;
    }

    public UsbCustomerShowBean getUsbCustomerShow() {
        return usbCustomerShow;
    }

    public void setUsbCustomerShow(UsbCustomerShowBean usbCustomerShow) {
        this.usbCustomerShow = usbCustomerShow;
    }

    public CardReaderBean getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReaderBean cardReader) {
        this.cardReader = cardReader;
    }

    public KeyboardBean getKeyboard() {
        return keyboard;
    }

    public void setKeyboard(KeyboardBean keyboard) {
        this.keyboard = keyboard;
    }

    public List<SerialPrinterBean> getSerialPrinter() {
        return serialPrinter;
    }

    public void setSerialPrinter(List<SerialPrinterBean> serialPrinter) {
        this.serialPrinter = serialPrinter;
    }

    public List<SerialBean> getSerialCustomerShow() {
        return serialCustomerShow;
    }

    public void setSerialCustomerShow(List<SerialBean> serialCustomerShow) {
        this.serialCustomerShow = serialCustomerShow;
    }

    public List<SerialBean> getSerialWeight() {
        return serialWeight;
    }

    public void setSerialWeight(List<SerialBean> serialWeight) {
        this.serialWeight = serialWeight;
    }

    /**
     * Holds only a support value. Because it is an int, it reads 0 when never set, not null.
     */
    @Keep
    public static class CashBoxBean {

        private int support;

        public int getSupport() {
            return support;
        }

        public void setSupport(int support) {
            this.support = support;
        }
    }

    /**
     * A USB customer display identified by its int PID and VID. All three fields default to 0 when
     * never set.
     */
    @Keep
    public static class UsbCustomerShowBean {

        private int support;
        private int PID;
        private int VID;

        public int getSupport() {
            return support;
        }

        public void setSupport(int support) {
            this.support = support;
        }

        public int getPID() {
            return PID;
        }

        public void setPID(int PID) {
            this.PID = PID;
        }

        public int getVID() {
            return VID;
        }

        public void setVID(int VID) {
            this.VID = VID;
        }
    }

    /**
     * The same three int fields as UsbCustomerShowBean, kept as a separate type for the card
     * reader.
     */
    @Keep
    public static class CardReaderBean {

        private int support;
        private int PID;
        private int VID;

        public int getSupport() {
            return support;
        }

        public void setSupport(int support) {
            this.support = support;
        }

        public int getPID() {
            return PID;
        }

        public void setPID(int PID) {
            this.PID = PID;
        }

        public int getVID() {
            return VID;
        }

        public void setVID(int VID) {
            this.VID = VID;
        }
    }

    /**
     * The same support, PID and VID shape again, for the keyboard.
     */
    @Keep
    public static class KeyboardBean {

        private int support;
        private int PID;
        private int VID;

        public int getSupport() {
            return support;
        }

        public void setSupport(int support) {
            this.support = support;
        }

        public int getPID() {
            return PID;
        }

        public void setPID(int PID) {
            this.PID = PID;
        }

        public int getVID() {
            return VID;
        }

        public void setVID(int VID) {
            this.VID = VID;
        }
    }

    /**
     * One serial printer entry: a port name and baud rate, plus int crtscts and cashBox values
     * alongside support.
     */
    @Keep
    public static class SerialPrinterBean {

        private int support;
        private String serialPort;
        private int baudRate;
        private int crtscts;
        private int cashBox;

        public int getSupport() {
            return support;
        }

        public void setSupport(int support) {
            this.support = support;
        }

        public String getSerialPort() {
            return serialPort;
        }

        public void setSerialPort(String serialPort) {
            this.serialPort = serialPort;
        }

        /**
         * These accessors are spelled getbaudRate and setbaudRate with a lowercase b, unlike
         * SerialBean's getBaudRate. Code moving between the two types must use each spelling.
         */
        public int getbaudRate() {
            return baudRate;
        }

        public void setbaudRate(int baudRate) {
            this.baudRate = baudRate;
        }

        public int getCrtscts() {
            return crtscts;
        }

        public void setCrtscts(int crtscts) {
            this.crtscts = crtscts;
        }

        public int getCashBox() {
            return cashBox;
        }

        public void setCashBox(int cashBox) {
            this.cashBox = cashBox;
        }
    }

    /**
     * Port settings shared by the customer-display and weight lists: support, baud rate and port
     * name.
     */
    @Keep
    public static class SerialBean {

        private int support;
        private int baudRate;
        private String serialPort;

        public int getSupport() {
            return support;
        }

        public void setSupport(int support) {
            this.support = support;
        }

        public int getBaudRate() {
            return baudRate;
        }

        public void setBaudRate(int baudRate) {
            this.baudRate = baudRate;
        }

        public String getSerialPort() {
            return serialPort;
        }

        public void setSerialPort(String serialPort) {
            this.serialPort = serialPort;
        }
    }
}
