/*
 * Holds a snapshot of the device's identity and network details. setDeviceInfo fills it from two
 * device response bodies plus DeviceInfo's scanner and fax checks, and the getters read it back.
 * Before the first setDeviceInfo call the strings are null and the flags false.
 */
package com.brarorex.embedded.mf.ricoh.config;

import com.brarorex.embedded.mf.ricoh.device.DeviceInfo;

import jp.co.velralio.ssdk.wrapper.rws.property.GetDeviceInfoResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.property.GetNetworkResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfig {
    private static final Logger logger = LoggerFactory.getLogger(DeviceConfig.class);

    private String hostName;
    private String ipAddresses;
    private boolean isScannerAvailable;
    private boolean isFaxAvailable;
    private String macAddress;
    private String model;
    private String serialNumber;

    public void setDeviceInfo(GetDeviceInfoResponseBody.DeviceDescription devDescription,
            GetNetworkResponseBody networkResponse){
        // With no network response, host, IP and MAC keep whatever they held before, which is null
        // on the first call. devDescription is used below without a null check.
        if(networkResponse != null) {
            this.hostName = networkResponse.getHostName();
            // Only the IPv4 address is stored.
            this.ipAddresses = networkResponse.getIpv4().getAddress();
            this.macAddress = networkResponse.getMacAddress();
        }
        this.model = devDescription.getModelName();
        this.serialNumber = devDescription.getSerialNumber();
        // Scanner and fax availability are read once per setDeviceInfo call and are not refreshed
        // afterwards.
        this.isScannerAvailable = DeviceInfo.isScannerAvailable();
        this.isFaxAvailable = DeviceInfo.isFaxAvailable();

        logger.debug("Device Info set: model={}, serial={}, host={}, ip={}, mac={} scanner={} fax={}",
                this.model, this.serialNumber, this.hostName, this.ipAddresses, this.macAddress, this.isScannerAvailable, this.isFaxAvailable);
    }

    public String getHostName() { return hostName; }

    public String getIpAddresses() { return ipAddresses; }

    public boolean isScannerAvailable() {
        return isScannerAvailable;
    }

    public boolean isFaxAvailable() {
        return isFaxAvailable;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
