/*
 * Turns one JSON job-count record into typed fields, choosing which keys to read by the count
 * type, and keeps the raw JSON text alongside. Both the constructor and readObject go through
 * decode, so serialization stores only the count type and the JSON string and rebuilds every other
 * field by parsing again. Fields that a count type does not read keep their defaults: -1 for
 * counts, 0 for paper dimensions, null for strings. A JSONException is logged and not rethrown, so
 * a bad record yields a partly filled object instead of a failure.
 */
package jp.co.velralio.isdk.sdkservice.auth.custom.tracking;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DetectionEvent implements Serializable {
	private static final long serialVersionUID = -2335740958781564318L;

	/**
	 * Raw JSON text as received; together with countType it is the only state written by
	 * writeObject.
	 */
	private String json = null;

	public static final int COUNT_TYPE_COPY = 0;
	public static final int COUNT_TYPE_SCAN = 1;
	public static final int COUNT_TYPE_PRINT = 2;
	public static final int COUNT_TYPE_FAX_SEND = 3;
	public static final int COUNT_TYPE_FAX_RECEIVE = 4;
	public static final int COUNT_TYPE_STAPLE = 5;
	
	/**
	 * -1 marks an event whose type or count was never decoded.
	 */
	private int countType = -1;
	private int count = -1;
	private String colorMode = null;
	private String duplexMode = null;
	private String paperSize = null;
	private String scanSize = null;
	private String paperKind = null;
	private String lineType = null;
	private int sendTime = -1;
	private int sendCount = -1;
	private String userId = null;
	
	/**
	 * Marked transient, but like the non-transient fields above they are restored on
	 * deserialization only by decode re-reading the JSON.
	 */
	private transient String billingCode = null;
	private transient String billingCodeLabel = null;
	private transient int paperWidth = 0;
	private transient int paperLength = 0;
	private transient String bothSides = null;
	private transient String jobHistoryId = null;
	private transient String productId = null;

    public DetectionEvent(int countType, JSONObject json) {

        // The object is turned into text first so the same string can be kept in json and later
        // written by writeObject.
        decode(countType, json.toString());
    }

    /**
     * json and countType are assigned before parsing, so they are kept and serialized even when
     * parsing throws.
     */
    private void decode(int countType, String json) {
		this.json = json;
		this.countType = countType;

		JSONObject obj;

		try {
			obj = new JSONObject(json);

			// Required keys use getString/getInt, which throw when a key is missing, so order
			// matters: a COPY record without "paperSize" still sets userId, count, colorMode and
			// duplexMode but leaves paperSize, paperKind and every optional field at their
			// defaults.
			if (countType == COUNT_TYPE_COPY) {
				this.userId =  obj.getString("userID");
				this.count = obj.getInt("count");
				this.colorMode = obj.getString("colorMode");
				this.duplexMode = obj.getString("duplexMode");
				this.paperSize = obj.getString("paperSize");
				
				this.paperKind = obj.getString("paperType");
				if(obj.has("billingCode")){
					this.billingCode = obj.getString("billingCode");
				}
				if(obj.has("billingCodeLabel")){
					this.billingCodeLabel = obj.getString("billingCodeLabel");
				}
				if(obj.has("paperWidth")){
					this.paperWidth = obj.getInt("paperWidth");
				}
				if(obj.has("paperLength")){
					this.paperLength = obj.getInt("paperLength");
				}
				if(obj.has("bothSides")){
					this.bothSides = obj.getString("bothSides");
				}					
				
				// An empty-string productId is skipped and leaves null, "0" becomes "", JSON null
				// becomes null, and any other value is read with getString.
				if(obj.has("productId") && !obj.get("productId").equals("")){
					if(obj.get("productId").equals("0")){
						this.productId = "";
					}else if(obj.get("productId") == JSONObject.NULL){
						this.productId = null;
					}else{
						this.productId = obj.getString("productId");
					}
				}
				
			} else if (countType == COUNT_TYPE_SCAN) {
				this.userId = obj.getString("userID");
				this.count = obj.getInt("count");
				this.colorMode = obj.getString("colorMode");

				this.scanSize = obj.getString("scanSize");
				
				if(obj.has("billingCode")){
					this.billingCode = obj.getString("billingCode");
				}
				if(obj.has("billingCodeLabel")){
					this.billingCodeLabel = obj.getString("billingCodeLabel");
				}
				
				
				if(obj.has("productId") && !obj.get("productId").equals("")){
					if(obj.get("productId").equals("0")){
						this.productId = "";
					}else if(obj.get("productId") == JSONObject.NULL){
						this.productId = null;
					}else{
						this.productId = obj.getString("productId");
					}
				}
				
			}
			else if (countType == COUNT_TYPE_PRINT) {
				this.userId = obj.getString("userID");
				this.count = obj.getInt("count");
				this.colorMode = obj.getString("colorMode");
				this.duplexMode = obj.getString("duplexMode");
				this.paperSize = obj.getString("paperSize");
				this.paperKind = obj.getString("paperType");
				if(obj.has("billingCode")){
					this.billingCode = obj.getString("billingCode");
				}
				if(obj.has("billingCodeLabel")){
					this.billingCodeLabel = obj.getString("billingCodeLabel");
				}
				if(obj.has("paperWidth")){
					this.paperWidth = obj.getInt("paperWidth");
				}
				if(obj.has("paperLength")){
					this.paperLength = obj.getInt("paperLength");
				}
				if(obj.has("bothSides")){
					this.bothSides = obj.getString("bothSides");
				}	
				// An empty jobHistoryId is treated like an absent one and leaves the field null.
				if(obj.has("jobHistoryId") && !obj.get("jobHistoryId").equals("")){
					this.jobHistoryId = obj.getString("jobHistoryId");
				}	
				
				
				if(obj.has("productId") && !obj.get("productId").equals("")){
					if(obj.get("productId").equals("0")){
						this.productId = "";
					}else if(obj.get("productId") == JSONObject.NULL){
						this.productId = null;
					}else{
						this.productId = obj.getString("productId");
					}
				}
				
				
			} else if (countType == COUNT_TYPE_FAX_SEND) {
				this.userId = obj.getString("userID");
				this.count = obj.getInt("count");
				// The fax-send keys txCount and txTime fill sendCount and sendTime; they stay -1
				// for every other type.
				this.sendCount = obj.getInt("txCount");
				this.sendTime = obj.getInt("txTime");
				this.lineType = obj.getString("lineType");
				if(obj.has("billingCode")){
					this.billingCode = obj.getString("billingCode");
				}
				if(obj.has("billingCodeLabel")){
					this.billingCodeLabel = obj.getString("billingCodeLabel");
				}
				
			} else if (countType == COUNT_TYPE_FAX_RECEIVE) {
				this.userId = obj.getString("userID");
				this.count = obj.getInt("count");
				this.colorMode = obj.getString("colorMode");
				this.duplexMode = obj.getString("duplexMode");
				this.paperSize = obj.getString("paperSize");
				this.paperKind = obj.getString("paperType");
				this.lineType = obj.getString("lineType");
				if(obj.has("billingCode")){
					this.billingCode = obj.getString("billingCode");
				}
				if(obj.has("billingCodeLabel")){
					this.billingCodeLabel = obj.getString("billingCodeLabel");
				}
				if(obj.has("paperWidth")){
					this.paperWidth = obj.getInt("paperWidth");
				}
				if(obj.has("paperLength")){
					this.paperLength = obj.getInt("paperLength");
				}
			}
			else if(countType == COUNT_TYPE_STAPLE){
				this.userId = obj.getString("userID");
				this.count = obj.getInt("count");
				
				
				if(obj.has("billingCode")){
					this.billingCode = obj.getString("billingCode");
				}
				if(obj.has("billingCodeLabel")){
					this.billingCodeLabel = obj.getString("billingCodeLabel");
				}
				
			}
			

			// Only the parsed copy is masked for the log line; this.json and userId keep the real
			// id. The log is reached only when every required key was read.
			if (obj.has("userID") && userId != null && userId.length() > 0) {
				// userID Anonymous
				obj.put("userID", "****");
			}
			Log.i("SdkServ", "TRK:DTC:json : " + obj.toString());
		} catch (JSONException e) {
			// After this warning the object keeps whatever fields were set before the failing key.
			Log.w("SdkServ", "TRK:DTC:" + e.toString());
		}
	}

    /**
     * Writes the type, then the JSON text; readObject must read them in this same order. writeUTF
     * accepts at most 65535 encoded bytes, so longer JSON makes serialization throw.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

		out.writeInt(countType);
		out.writeUTF(json);
	}

    /**
     * Re-running decode rebuilds all fields, including the transient ones, and logs the event
     * again.
     */
    private void readObject(ObjectInputStream in) throws IOException {

		decode(in.readInt(), in.readUTF());
	}

    public int getCountType() {

		return countType;
	}

    public int getCount() {

		return count;
	}

    public String getColorMode() {

		return colorMode;
	}

    public String getDuplexMode() {

		return duplexMode;
	}

    public String getPaperSize() {

		return paperSize;
	}
    
    public String getScanSize() {

		return scanSize;
	}

    public String getPaperKind() {

		return paperKind;
	}

    public String getLineType() {

		return lineType;
	}

    public int getSendTime() {

		return sendTime;
	}

    public int getSendCount() {

		return sendCount;
	}

    public String getUserId() {

		return userId;
	}

    public String getBillingCode() {
		return billingCode;
	}

    public String getBillingCodeLabel() {
		return billingCodeLabel;
	}
	
    /**
     * Returns 0, not -1, when the record had no paperWidth or the type does not read it.
     */
    public int getPaperWidth() {
		return paperWidth;
	}

    public int getPaperLength() {
		return paperLength;
	}

    public String getBothSides() {
		return bothSides;
	}

    public String getJobHistoryId() {
		return jobHistoryId;
	}

    public String getProductId() {
		return productId;
	}

}
