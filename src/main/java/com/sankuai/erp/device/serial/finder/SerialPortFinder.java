/*
 * Reads the kernel's table of tty drivers and keeps the serial ones, optionally only those whose
 * device path ends with a filter. For each requested port number inside a driver's port range, it
 * builds a Device whose file is the driver's device path with the number appended. An error
 * reading the table is logged and gives an empty list.
 */
package com.sankuai.erp.device.serial.finder;

import com.sankuai.erp.device.log.Logger;
import com.sankuai.erp.device.serial.driver.Device;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Finds serial port devices from the drivers registered in /proc/tty/drivers.
 */
public class SerialPortFinder {

    private static final String TAG = "SerialPortFinder";

    /**
     * 设备驱动
     */
    public static class PortDriver {
        /**驱动名*/
        private String driverName;
        /**设备文件路径，后面直接添加端口号就是端口路径*/
        private String devicePath;
        /**该驱动支持的端口范围， 格式：A-B, 表示可支持序列A-B*/
        private String portRange;
        /**
         * 构造函数
         */
        public PortDriver(String driverName, String devicePath, String portRange) {
            this.driverName = driverName;
            this.devicePath = devicePath;
            this.portRange = portRange;
        }
    }

    /**
     * 获取已注册的串口驱动
     * @return 串口驱动列表
     * @throws IOException 读写文件出错的异常
     */
    private Vector<PortDriver> listDrivers(String... filterCond) throws IOException {
        // 已注册驱动列表
        Vector<PortDriver> result = new Vector<PortDriver>();
        // 读取已注册的驱动
        LineNumberReader r = new LineNumberReader(new FileReader("/proc/tty/drivers"));
        String l;
        // Each table line reads as driver name, device path, major number, minor range and type,
        // for example "serial /dev/ttyS 4 64-111 serial".
        while((l = r.readLine()) != null) {
            // 根据空格分割
            String[] fields = l.split(" +");
            if(fields.length != 5) continue;
            Logger.debug(TAG, "Found new driver: " + fields[1]);
            // 仅需要serial设备
            if(!fields[4].equals("serial")) continue;
            // 去除未知设备
            if (filterCond != null && filterCond.length > 0) {
                // With filters, the table's range is replaced by the fixed range "0-5" and the tty
                // check is skipped. A path that matches two filters is added twice.
                for (String filter : filterCond) {
                    if (filter != null && fields[1].endsWith(filter)) {
                        result.add(new PortDriver(fields[0], fields[1], "0-5"));
                    }
                }
                continue;
            } else if (!fields[1].contains("tty"))
                continue;
            result.add(new PortDriver(fields[0], fields[1], fields[3]));
        }
        // The reader is closed only when reading ends without an exception.
        r.close();
        return result;
    }

    /**
     * 判断当前驱动是否支持该端口
     * @param mPort 需要判断的端口
     * @return boolean值，表明是否支持
     */
    private boolean portSupports(String portRange, int mPort) {
        // 判断是否含 '-'
        if (portRange.contains("-")){ // 含'-'，分割根据参数计算处理
            String ports[] = portRange.split("-");
            // For "64-111", ports 64 to 111 inclusive are supported. A non-numeric part here is
            // not caught in this method.
            int s = Integer.parseInt(ports[0]), e = Integer.parseInt(ports[1]);
            return mPort >= s && mPort <= e;
        } else {// 不含 ‘-’ ,只判断相等性即可
            try {
                // A range without '-' is a single port number, and a non-numeric value counts as
                // unsupported.
                return Integer.parseInt(portRange) == mPort;
            } catch (NumberFormatException e) {
                Logger.error(TAG, "portSupport", e);
                return false;
            }
        }
    }

    /**
     * 根据端口号获取设备包装对象列表
     * @return 设备对象列表
     */
    public ArrayList<Device> findDevices(int[] ports, String filterCond) {
        ArrayList<Device> devices = new ArrayList<Device>();

        // Returns before reading the driver table.
        if(ports == null || (ports.length == 0)) {
            return devices;
        }

        try {
            // A null filter means no filtering: listDrivers gets no filters at all, not a
            // one-element array holding null.
            Vector<PortDriver> drivers = filterCond == null ? listDrivers() : listDrivers(filterCond);
            for(int i = 0, s = drivers.size(); i < s; ++i) {
                // 取出驱动
                PortDriver m = drivers.get(i);
                Logger.debug(TAG, "driver = null");
                // 判断驱动是否支持当前设备列表
                for(int id: ports) {
                    // Every supported pair of driver and port adds a Device, so one port can
                    // appear once for each matching driver.
                    if (portSupports(m.portRange, id)) {
                        // 设备文件
                        File file = new File(m.devicePath + id);
                        Device d = new Device();
                        d.name = file.getName();
                        d.deviceFile = file;
                        d.id = String.valueOf(id);
                        devices.add(d);
                    }
                }
            }

        } catch (IOException e) {
            Logger.error(TAG, "getDevicesByPort", e);
        }

        return devices;
    }
}
