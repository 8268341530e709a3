// Stand-in for the device SDK's InvalidResponseException: the device answered a REST call with
// an error status (404 when the function does not exist).
package jp.co.velralio.ssdk.wrapper.common;

public class InvalidResponseException extends Exception {

    private final int statusCode;

    public InvalidResponseException(int statusCode, String message) {
        super(message + " (HTTP " + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
