/*
 * Holds one user's permission flags for copying and printing in black or full color at large or
 * small size, plus a scan setting that may be unspecified. Custom serialization packs the eight
 * booleans and the scan setting into one short bitmask followed by the user id, and readObject
 * unpacks them in the same order. Scan uses two bits, one saying it was specified and one for its
 * value, so an unspecified setting survives a round trip. getScan treats an unspecified scan as
 * allowed, while the package-private getScanExact exposes the null.
 */
package jp.co.velralio.isdk.sdkservice.auth.custom.tracking;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Subject implements Serializable {

	private static final long serialVersionUID = 2180738870490137701L;
	/**
	 * Each flag owns one distinct bit; the eight copy and print bits fill 0x01 through 0x80,
	 * leaving the high bits for scan.
	 */
	private final short COPY_BLACK_LARGE = 0x01;
	private final short COPY_BLACK_SMALL = 0x02;
	private final short COPY_FULLCOLOR_LARGE = 0x04;
	private final short COPY_FULLCOLOR_SMALL = 0x08;
	private final short PRINTER_BLACK_LARGE = 0x10;
	private final short PRINTER_BLACK_SMALL = 0x20;
	private final short PRINTER_FULLCOLOR_LARGE = 0x40;
	private final short PRINTER_FULLCOLOR_SMALL = 0x80;
	/**
	 * SCAN_ENABLED records that scan was specified and SCAN_PERMISSION holds its value; the value
	 * bit is ignored without the enabled bit.
	 */
	private static final short SCAN_PERMISSION = 0x100;
	private static final short SCAN_ENABLED = 0x200;

	private boolean copyBlackLarge = false;
	private boolean copyBlackSmall = false;
	private boolean copyFullColorLarge = false;
	private boolean copyFullColorSmall = false;
	private boolean prtBlackLarge = false;
	private boolean prtBlackSmall = false;
	private boolean prtFullColorLarge = false;
	private boolean prtFullColorSmall = false;

	private String userId = null;
	
	// null means the scan setting is not specified
	private transient Boolean scan = null;

	public boolean getCopyBlackLarge() {

		return copyBlackLarge;
	}

	public void setCopyBlackLarge(boolean copyBlackLarge) {

		this.copyBlackLarge = copyBlackLarge;
	}

	public boolean getCopyBlackSmall() {

		return copyBlackSmall;
	}

	public void setCopyBlackSmall(boolean copyBlackSmall) {

		this.copyBlackSmall = copyBlackSmall;
	}

	public boolean getCopyFullColorLarge() {

		return copyFullColorLarge;
	}

	public void setCopyFullColorLarge(boolean copyFullColorLarge) {

		this.copyFullColorLarge = copyFullColorLarge;
	}

	public boolean getCopyFullColorSmall() {

		return copyFullColorSmall;
	}

	public void setCopyFullColorSmall(boolean copyFullColorSmall) {

		this.copyFullColorSmall = copyFullColorSmall;
	}

	public boolean getPrtBlackLarge() {

		return prtBlackLarge;
	}

	public void setPrtBlackLarge(boolean prtBlackLarge) {

		this.prtBlackLarge = prtBlackLarge;
	}

	public boolean getPrtBlackSmall() {

		return prtBlackSmall;
	}

	public void setPrtBlackSmall(boolean prtBlackSmall) {

		this.prtBlackSmall = prtBlackSmall;
	}

	public boolean getPrtFullColorLarge() {

		return prtFullColorLarge;
	}

	public void setPrtFullColorLarge(boolean prtFullColorLarge) {

		this.prtFullColorLarge = prtFullColorLarge;
	}

	public boolean getPrtFullColorSmall() {

		return prtFullColorSmall;
	}

	public void setPrtFullColorSmall(boolean prtFullColorSmall) {

		this.prtFullColorSmall = prtFullColorSmall;
	}

	public String getUserId() {

		return userId;
	}

	public void setUserId(String userId) {

		this.userId = userId;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {

		// Example: copyBlackLarge and prtBlackSmall true, scan false gives 0x01 | 0x20 | 0x200 =
		// 0x221.
		short appInfo = 0x00;
		appInfo |= copyBlackLarge ? COPY_BLACK_LARGE : 0x00;
		appInfo |= copyBlackSmall ? COPY_BLACK_SMALL : 0x00;
		appInfo |= copyFullColorLarge ? COPY_FULLCOLOR_LARGE : 0x00;
		appInfo |= copyFullColorSmall ? COPY_FULLCOLOR_SMALL : 0x00;
		appInfo |= prtBlackLarge ? PRINTER_BLACK_LARGE : 0x00;
		appInfo |= prtBlackSmall ? PRINTER_BLACK_SMALL : 0x00;
		appInfo |= prtFullColorLarge ? PRINTER_FULLCOLOR_LARGE : 0x00;
		appInfo |= prtFullColorSmall ? PRINTER_FULLCOLOR_SMALL : 0x00;
		if (scan != null) {
			appInfo |= SCAN_ENABLED;
			if (scan == true)
				appInfo |= SCAN_PERMISSION;
		}

		out.writeShort(appInfo);
		// writeUTF cannot write a null userId; it throws NullPointerException.
		out.writeUTF(userId);
	}

	private void readObject(ObjectInputStream in) throws IOException {

		// All masks are positive, so a set bit makes the AND greater than zero; 0x221 restores
		// copyBlackLarge and prtBlackSmall as true and scan as false.
		short appInfo = in.readShort();
		copyBlackLarge = (appInfo & COPY_BLACK_LARGE) > 0 ? true : false;
		copyBlackSmall = (appInfo & COPY_BLACK_SMALL) > 0 ? true : false;
		copyFullColorLarge = (appInfo & COPY_FULLCOLOR_LARGE) > 0 ? true
				: false;
		copyFullColorSmall = (appInfo & COPY_FULLCOLOR_SMALL) > 0 ? true
				: false;
		prtBlackLarge = (appInfo & PRINTER_BLACK_LARGE) > 0 ? true : false;
		prtBlackSmall = (appInfo & PRINTER_BLACK_SMALL) > 0 ? true : false;
		prtFullColorLarge = (appInfo & PRINTER_FULLCOLOR_LARGE) > 0 ? true
				: false;
		prtFullColorSmall = (appInfo & PRINTER_FULLCOLOR_SMALL) > 0 ? true
				: false;
		// Without SCAN_ENABLED the scan setting comes back as null, matching an unset field before
		// writing.
		if ((appInfo & SCAN_ENABLED) > 0) {
			scan = (appInfo & SCAN_PERMISSION) > 0 ? true : false;
		} else
			scan = null;
		userId = in.readUTF();
	}

	
	/**
	 * Returns the raw tri-state value, so callers in this package can tell an unspecified scan
	 * from an explicit one.
	 */
	Boolean getScanExact() {

		return scan;
	}
	void setScanExact(Boolean scan) {

		this.scan = scan;
	}

    /**
     * An unspecified scan setting counts as permitted.
     */
    public boolean getScan() {

		return scan == null ? true : scan;
	}

    /**
     * Any call makes the scan setting specified; only setScanExact can reset it to null.
     */
    public void setScan(boolean scan) {

		this.scan = scan;
	}
}
