/*
 * Wraps one Baidu LocationClient per instance. The constructor applies the cached default option,
 * listeners are registered with registerListener, and start and stop toggle periodic location
 * requests. Construction, start and stop lock on an object owned by each instance, so they
 * serialize calls only within a single instance.
 */
package com.meltera.idp4.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationService {
    //定位依赖客户端
    private LocationClient locationClient = null;
    private LocationClientOption option, defaultOption;//定位参数设置

    private Object lock = new Object();

    public LocationService(Context context) {
        synchronized (lock) {
            if (locationClient == null) {
                locationClient = new LocationClient(context);
                locationClient.setLocOption(getDefaultOption());
            }
        }
    }
    /***
     * 注册定位结果响应监听接口
     */
    public boolean registerListener(BDAbstractLocationListener mListener) {
        // A null listener is rejected with false; otherwise the listener is passed to the client
        // and true is returned.
        boolean isSuccess = false;
        if (mListener != null) {
            locationClient.registerLocationListener(mListener);
            isSuccess = true;
        }
        return isSuccess;
    }



    /**
     * 设置定位参数，定位中时先停止定位
     */
    public boolean setOption(LocationClientOption option) {
        boolean isSuccess = false;
        if (option != null) {
            // A running client is stopped before the new option is applied but is not restarted,
            // so callers must call start again. A null option returns false and changes nothing.
            if (locationClient.isStarted())
                locationClient.stop();
            this.option = option;
            locationClient.setLocOption(option);
            isSuccess = true;
        }
        return isSuccess;
    }

    /***
     * 获取默认定位参数
     */
    public LocationClientOption getDefaultOption() {
        // Built once and cached, so every later call returns the same object, and changes made to
        // it persist.
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
            //设置定位模式为高精度
            defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            //返回的定位结果坐标系
            defaultOption.setCoorType("bd09ll");
            //设置发起定位请求的间隔，int类型，单位ms
            defaultOption.setScanSpan(60 * 1000);
            //定位结果中包含地址信息
            defaultOption.setIsNeedAddress(true);
            //设置返回位置语义化结果
            defaultOption.setIsNeedLocationDescribe(true);
            //不使用方向传感器
            defaultOption.setNeedDeviceDirect(false);
            //关闭定位通知
            defaultOption.setLocationNotify(false);
            //停止定位时不杀死定位进程
            defaultOption.setIgnoreKillProcess(true);
            //设置返回位置语义化结果
            defaultOption.setIsNeedLocationDescribe(true);
            //设置返回地点周边POI信息
            defaultOption.setIsNeedLocationPoiList(true);
            //不忽略缓存异常
            defaultOption.SetIgnoreCacheException(false);
            //不需要返回海拔高度信息
            defaultOption.setIsNeedAltitude(false);
        }

        return defaultOption;
    }
    /***
     * 开启定位
     */
    public void start() {
        synchronized (lock) {
            // The isStarted check makes repeated start calls no-ops; stop mirrors this check.
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }
    /***
     * 停止定位
     */
    public void stop() {
        synchronized (lock) {
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }
        }
    }

}
