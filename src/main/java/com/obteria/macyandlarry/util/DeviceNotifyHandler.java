/*
 * Receives callbacks from the teaching-helper library and turns each one into a PCEventEntity
 * posted on the default EventBus, tagging it with an integer code for the callback it came from.
 * The callbacks that carry JSON strings parse them with org.json, and a JSONException is printed
 * without posting anything. Found and deleted servers are also tracked in devicesList, matched by
 * uuid, so a delete event is only posted for a device that an earlier found callback added.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.entity.DeviceEntity;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.entity.PPTControlRet;
import com.vcom.teachHelper.HelperCallBackInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 设备回调处理
 */
public class DeviceNotifyHandler implements HelperCallBackInterface {

    /**
     * Holds the devices reported as found, with at most one entry per uuid; this list is not
     * synchronized.
     */
    public List<DeviceEntity> devicesList = new ArrayList<DeviceEntity>();

    /**
     * A device whose uuid is already present is ignored, so repeated found callbacks for one
     * server keep a single entry.
     */
    private void addDevice(DeviceEntity dev) {
        for (DeviceEntity d : devicesList) {
            if (dev.uuid.equals(d.uuid)) {
                logMessage("device is exist!");
                return;
            }
        }
        devicesList.add(dev);
    }

    private void logMessage(String msg) {
        System.out.println(msg);
    }

    /**
     * Stops after the first uuid match, so the list is not changed again after the remove while it
     * is being iterated.
     */
    private void removeDevice(DeviceEntity delDev) {
        for (DeviceEntity dev : devicesList) {
            if (delDev.uuid.equals(dev.uuid)) {
                devicesList.remove(dev);
                logMessage("device delete ok!");
                break;
            }
        }
    }

    @Override
    public void InvokeFailNotify() {
        logMessage("InvokeFailNotify callback...");
        // Posted with code 8 and an empty payload, because the callback carries no data.
        PCEventEntity eventEntity = new PCEventEntity(8, "");
        EventBus.getDefault().post(eventEntity);
    }

    @Override
    public void PPTIndexNotify(int index) {
        logMessage("PPTIndexNotify index=" + index);
        PCEventEntity eventEntity = new PCEventEntity(4, Integer.valueOf(index));
        EventBus.getDefault().post(eventEntity);
    }

    @Override
    public void loginStatusNotify(String loginStatus) {
        try {
            Logger.info("login: " + loginStatus);
            // Expects an object with an int "code" and a string "message"; if either is missing,
            // nothing is posted.
            JSONObject rootObj = new JSONObject(loginStatus);
            int code = rootObj.getInt("code");
            String message = rootObj.getString("message");

            PCEventEntity eventEntity = new PCEventEntity(5, code, message);
            EventBus.getDefault().post(eventEntity);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openPPTRetNotify(String openPPTRet) {
        logMessage("openPPTRetNotify: openPPTRet =" + openPPTRet);
        // A null or empty result is ignored without posting. Otherwise "code", "message", "count"
        // and the "content" array must all be present, or nothing is posted.
        if (openPPTRet != null && openPPTRet.length() != 0) {
            try {
                PPTControlRet pptRet = new PPTControlRet();
                JSONObject rootObj = new JSONObject(openPPTRet);
                pptRet.setCode(rootObj.getInt("code"));
                pptRet.setMessage(rootObj.getString("message"));
                pptRet.setCount(rootObj.getInt("count"));
                JSONArray content = rootObj.getJSONArray("content");
                List<String> data = new ArrayList<String>();
                for (int i = 0; i < content.length(); i++) {
                    // Each element of "content" becomes one string, in array order, for the
                    // PPTControlRet data list.
                    data.add(new String(content.getString(i)));
                }
                pptRet.setData(data);
                PCEventEntity eventEntity = new PCEventEntity(0, pptRet);
                EventBus.getDefault().post(eventEntity);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void serverDeleteNotify(String ret) {
        logMessage("serverDeleteNotify del server=" + ret);
        try {
            JSONObject rootObj = new JSONObject(ret);
            String uuid = rootObj.getString("uuid");
            logMessage(" server uuid = " + uuid);

            // 只有找到对应设备时才发送删除事件
            for (DeviceEntity dev : devicesList) {
                // Breaks right after removeDevice, so the loop does not keep iterating a list that
                // was just changed. An unknown uuid posts no code 3 event.
                if (dev.getUuid().equals(uuid)) {
                    removeDevice(dev);
                    logMessage("delete device succ");
                    PCEventEntity eventEntity = new PCEventEntity(3, uuid);
                    EventBus.getDefault().post(eventEntity);
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serverDisplayNotify(int x, int y) {
        logMessage("serverDisplayNotify display x=" + x + ", y=" + y);
        // The coordinates travel as one string, such as "1920:1080" for x=1920 and y=1080.
        PCEventEntity eventEntity = new PCEventEntity(1, x + ":" + y);
        EventBus.getDefault().post(eventEntity);
    }

    @Override
    public void serverFoundNotify(String ret) {
        logMessage("serverFoundNotify ret=" + ret);
        try {
            JSONObject rootObj = new JSONObject(ret);
            String uuid = rootObj.getString("uuid");
            String name = rootObj.getString("name");
            String ip = rootObj.getString("ip");
            logMessage(" server uuid = " + uuid);

            DeviceEntity device = new DeviceEntity();
            device.setName(name);
            device.setIp(ip);
            device.setUuid(uuid);
            // The found event is posted even when addDevice skipped a duplicate uuid, carrying the
            // newly built entity rather than the stored one.
            addDevice(device);

            PCEventEntity eventEntity = new PCEventEntity(2, device);
            EventBus.getDefault().post(eventEntity);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadFileNotify(int channel, int progress) {
        logMessage(" uploadFileNotify channel = " + channel + "| progress: " + (progress));
        // Channel and progress are joined as "channel:progress", such as "2:75".
        String sendInfo = channel + ":" + progress;
        PCEventEntity eventEntity = new PCEventEntity(6, sendInfo);
        EventBus.getDefault().post(eventEntity);
    }

}
