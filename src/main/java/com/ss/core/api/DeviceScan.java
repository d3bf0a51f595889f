/*
 * Discovers devices by broadcasting a discovery frame a set number of times and collecting
 * self-report replies. Replies arrive as ReportSelf or ReportSelf2 messages through a listener
 * registered on the host server in the constructor. Each is parsed into a Device and deduplicated
 * by id. A reply whose id matches but whose type or servers differ replaces the old entry. A
 * callback hears each new or changed device and, once, the end of the scan. scan and stopScan
 * share scheduledFuture and scanCallBack with the timer thread and the message listener.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.bean.broadcast.DeviceBroadcast;
import com.ss.protocol.bean.message.ReportSelfMsg;
import com.ss.protocol.bean.message.ReportSelfMsg2;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceScan {
    public static final String TAG = "DeviceScan";
    public static final LoggerFactory.Logger logger = LoggerFactory.getLogger(TAG);
    private final HostServer<IOChannel> hostServer;
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Results of the current scan only; cleared each time scan starts.
     */
    final Set<Device> devices = new CopyOnWriteArraySet<>();

    public interface ScanCallBack {
        /**
         * 发现设备
         *
         * @param device 发现的设备
         */
        void onScanResult(Device device);

        /**
         * 批次发现设备
         *
         * @param devices 已经发现的设备列表
         */
        void onBatchScanResults(List<Device> devices);

        /**
         * 扫描失败
         */
        void onScanFailed();

        /**
         * 扫描完成
         */
        void onScanCompletion();
    }

    public DeviceScan(HostServer<IOChannel> hostServer) {
        this.hostServer = hostServer;
        this.hostServer.addListener(new ServerControl.Listener() {
            @Override
            public void stateChange(int stateFlags) {

            }

            @Override
            public void receiveBroadcast(Broadcast broadcast) {

            }

            @Override
            public void receiveMessage(Message message) {
                if (Arrays.equals(message.getCmd(), Message.Cmd.ReportSelf.getCmd())) {
                    try {
                        ReportSelfMsg reportSelfMsg = new ReportSelfMsg(message.getBytes());
                        boolean needAdd = true;
                        // The copy-on-write iterator is a snapshot, so removing inside the loop is
                        // allowed. Ids are unique in the set, so break stops at the single match.
                        for (Device device : devices) {
                            if (Arrays.equals(device.getDeviceId(), reportSelfMsg.getSrcDeviceId())) {
                                // Example: stored id X as HOST, then a report says X is MODULE.
                                // The old entry is removed, needAdd stays true, and a new MODULE
                                // device is added and reported.
                                if (device.getDeviceType() != reportSelfMsg.getDeviceType()) {
                                    //若地址相同、设备类型不相同，移除原来的设备
                                    devices.remove(device);
                                } else {
                                    needAdd = false;
                                }
                                break;
                            }
                        }

                        if (needAdd) {
                            Device device = new Device("", reportSelfMsg.getSrcDeviceId(), reportSelfMsg.getDeviceType());
                            devices.add(device);
                            // Reads the volatile field once, so a concurrent stopScan nulling it
                            // cannot cause a null call between check and use.
                            ScanCallBack callBack = scanCallBack;
                            if (callBack != null) {
                                callBack.onScanResult(device);
                            }
                            logger.debug(String.format("发现 %s", device));
                        }
                    } catch (ParseException e) {
                        logger.debug("", e);
                    }
                } else if (Arrays.equals(message.getCmd(), Message.Cmd.ReportSelf2.getCmd())) {
                    try {
                        ReportSelfMsg2 reportSelfMsg2 = new ReportSelfMsg2(message.getBytes());
                        boolean needAdd = true;
                        for (Device device : devices) {
                            if (Arrays.equals(device.getDeviceId(), reportSelfMsg2.getSrcDeviceId())) {
                                // Servers are compared via their Arrays.toString text, so this
                                // depends on each ExtServer's toString.
                                if (device.getDeviceType() != reportSelfMsg2.getDeviceType()
                                        || !Arrays.toString(device.getExtServers()).equals(Arrays.toString(reportSelfMsg2.getExtServers()))) {
                                    //若地址相同、设备类型不相同或扩展服务不同，移除原来的设备
                                    devices.remove(device);
                                } else {
                                    needAdd = false;
                                }
                                break;
                            }
                        }

                        if (needAdd) {
                            Device device = new Device("", reportSelfMsg2.getSrcDeviceId(), reportSelfMsg2.getDeviceType(), reportSelfMsg2.getExtServers());
                            devices.add(device);
                            ScanCallBack callBack = scanCallBack;
                            if (callBack != null) {
                                callBack.onScanResult(device);
                            }
                            logger.debug(String.format("发现 %s", device));
                        }
                    } catch (ParseException e) {
                        logger.debug("", e);
                    }
                }
            }

            @Override
            public Response receiveRequest(Request request) {
                return null;
            }
        });
    }

    /**
     * Written by scan/stopScan and read on the message-listener thread; while null, discoveries
     * are still stored but not reported.
     */
    volatile ScanCallBack scanCallBack = null;
    ScheduledFuture<?> scheduledFuture = null;

    /**
     * Ends any previous scan first, firing its onScanCompletion, then resets results. Example
     * delay 500, count 3: broadcasts at about 0, 500 and 1000 ms plus send time; the fourth run
     * calls stopScan. A delay of 0 or less makes scheduleWithFixedDelay throw
     * IllegalArgumentException.
     */
    public void scan(int delay, int count, ScanCallBack scanCallBack) {
        stopScan();
        devices.clear();
        DeviceScan.this.scanCallBack = scanCallBack;
        scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            int i = 0;

            @Override
            public void run() {
                try {
                    // With count 0 the first run stops the scan at once, without broadcasting.
                    if (i < count) {
                        ++i;
                        hostServer.send(new DeviceBroadcast(HostServer.deviceId, Device.HOST, Device.HOST));
                        logger.debug(String.format("广播第%d次", i));
                    } else {
                        stopScan();
                    }
                } catch (Exception e) {
                    logger.debug("", e);
                }
            }
        }, 0, delay, TimeUnit.MILLISECONDS);
        logger.debug("开始扫描");
    }

    /**
     * Clearing scanCallBack after notifying means onScanCompletion fires at most once per scan.
     * Repeated calls only cancel again.
     */
    public void stopScan() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (scanCallBack != null) {
            scanCallBack.onScanCompletion();
            scanCallBack = null;
            logger.debug("结束扫描");
        }
    }
}
