/*
 * Obtains the Smart SDK version string from the device properties through WebApi.callWebApi and
 * caches it in a static field. It answers whether that version meets a required major.minor.
 */
package com.brarorex.embedded.mf.ricoh.common;

import com.brarorex.embedded.mf.ricoh.http.WebApi;

import java.util.concurrent.Callable;

import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.property.DeviceProperty;
import jp.co.velralio.ssdk.wrapper.rws.property.GetSmartSdkInfoResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKVersion {

    private static final Logger logger = LoggerFactory.getLogger(SDKVersion.class);

    /**
     * Reads the SDK info response body and returns its version string. This is the task handed to
     * WebApi.callWebApi.
     */
    public static final Callable<String> retrieveSdk = () -> {

        DeviceProperty deviceProperty = new DeviceProperty();
        Request getSmartSdkInfoRequest = new Request();
        GetSmartSdkInfoResponseBody response = (GetSmartSdkInfoResponseBody) deviceProperty.getSmartSdkInfo(getSmartSdkInfoRequest).getBody();
        String sdkVersion = response.getVersion();
        logger.debug("Retrieved sdKVersion: {}", sdkVersion);
        return sdkVersion;
    };

    /**
     * An empty string means not yet fetched. If retrieval yields an empty string, the next
     * getSdkVersion call fetches again.
     */
    private static String smartSdkVersion = "";

    private SDKVersion() {}

    private static String retrieveSdkVersionFromWebApi(){

        return WebApi.callWebApi(retrieveSdk,"SmartSDK");

    }

    public static String getSdkVersion(){
        if(smartSdkVersion.isEmpty()) {
            smartSdkVersion = retrieveSdkVersionFromWebApi();
        }
        return smartSdkVersion;
    }

    /**
     * Compares only the first two dot-separated parts. With "3.1.2" and required 3.0, major 3
     * equals 3 and minor 1 >= 0, so it returns true. With "2.9" and required 3.0 it returns false.
     */
    public static boolean satisfiesSmartSdkVersion(int requiredMajorVersion, int requiredMinorVersion){

        String sdkVersion = getSdkVersion();

        try {
            final String[] sdkWords = sdkVersion.split("\\.");
            logger.debug("Checking if SmartSDK version {} satisfies {}.{}", sdkVersion, requiredMajorVersion, requiredMinorVersion);

            // A version with no dot, such as "3", cannot be checked and counts as unsatisfied.
            if (sdkWords.length < 2) return false;
            int major = Integer.parseInt(sdkWords[0]);
            int minor = Integer.parseInt(sdkWords[1]);
            return major > requiredMajorVersion || (major == requiredMajorVersion && minor >= requiredMinorVersion);

        } catch (NumberFormatException e) {
            logger.error("Unable to parse SmartSDK version number: ", e);
            return false;
        }
    }

}
