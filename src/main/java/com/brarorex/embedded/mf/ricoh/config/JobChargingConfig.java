/*
 * Plain data holder for per-job pricing: copy prices per paper size, separate scan and fax
 * per-page models, and a reference paper size and duplex flag. ServerConfigInterface fills it with
 * Gson from JSON whose keys match the field names, and JobChargingManager keeps the current
 * instance. There is no validation. Numbers the JSON omits stay zero, and omitted objects, lists
 * and strings stay null.
 */
package com.brarorex.embedded.mf.ricoh.config;

import java.util.List;

public class JobChargingConfig {

    /**
     * Null when the JSON omits it.
     */
    private List<JobChargingConfig.CopyPriceLine> copyPriceLines;
    private ScanModel scanModel;
    private FaxModel faxModel;
    /**
     * Kept as text; nothing here checks it against the paper size names in copyPriceLines.
     */
    private String referenceSize;
    private boolean referenceDuplex;
    /**
     * Has no setter, so only reflective filling such as Gson sets it. It defaults to 0 and is left
     * out of toString.
     */
    private int copyStopPageOffset;

    public String getReferenceSize() {
        return referenceSize;
    }

    public void setReferenceSize(String referenceSize) {
        this.referenceSize = referenceSize;
    }

    public int getCopyStopPageOffset() {
        return copyStopPageOffset;
    }

    public boolean isReferenceDuplex() {
        return referenceDuplex;
    }

    public void setReferenceDuplex(boolean referenceDuplex) {
        this.referenceDuplex = referenceDuplex;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this configuration.
     */
    public List<CopyPriceLine> getCopyPriceLines() {
        return this.copyPriceLines;
    }

    public void setCopyPriceLines(List<CopyPriceLine> copyPriceLines) {
        this.copyPriceLines = copyPriceLines;
    }

    public ScanModel getScanModel() {
        return scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    public FaxModel getFaxModel() {
        return faxModel;
    }

    public void setFaxModel(FaxModel faxModel) {
        this.faxModel = faxModel;
    }

    /**
     * Per-page fax pricing with a second rate tied to a page limit; this class holds the numbers
     * but does not combine them.
     */
    public static class FaxModel {
        private double costPerPage;
        private double volumeCostPerPage;
        /**
         * A page count that stays 0 when the JSON omits it.
         */
        private int volumePageLimit;

        public double getCostPerPage() {
            return costPerPage;
        }

        public void setCostPerPage(double costPerPage) {
            this.costPerPage = costPerPage;
        }

        public double getVolumeCostPerPage() {
            return volumeCostPerPage;
        }

        public void setVolumeCostPerPage(double volumeCostPerPage) {
            this.volumeCostPerPage = volumeCostPerPage;
        }

        public int getVolumePageLimit() {
            return volumePageLimit;
        }

        public void setVolumePageLimit(int volumePageLimit) {
            this.volumePageLimit = volumePageLimit;
        }

        @Override
        public String toString() {
            return "FaxModel{" +
                    "costPerPage=" + costPerPage +
                    ", volumeCostPerPage=" + volumeCostPerPage +
                    ", volumePageLimit=" + volumePageLimit +
                    '}';
        }
    }

    /**
     * Same three fields as FaxModel, but a separate type, so scan and fax pricing come from
     * separate JSON objects.
     */
    public static class ScanModel {
        private double costPerPage;
        private double volumeCostPerPage;
        private int volumePageLimit;

        public double getCostPerPage() {
            return costPerPage;
        }

        public void setCostPerPage(double costPerPage) {
            this.costPerPage = costPerPage;
        }

        public double getVolumeCostPerPage() {
            return volumeCostPerPage;
        }

        public void setVolumeCostPerPage(double volumeCostPerPage) {
            this.volumeCostPerPage = volumeCostPerPage;
        }

        public int getVolumePageLimit() {
            return volumePageLimit;
        }

        public void setVolumePageLimit(int volumePageLimit) {
            this.volumePageLimit = volumePageLimit;
        }

        @Override
        public String toString() {
            return "ScanModel{" +
                    "costPerPage=" + costPerPage +
                    ", volumeCostPerPage=" + volumeCostPerPage +
                    ", volumePageLimit=" + volumePageLimit +
                    '}';
        }
    }

    /**
     * One price row per paper size, with a rate for each pairing of colour or grayscale with
     * simplex or duplex.
     */
    public static class CopyPriceLine {
        /**
         * Nothing here keeps names unique across rows.
         */
        private String paperSizeName;
        private double colorSimplex;
        private double grayscaleSimplex;
        private double colorDuplex;
        private double grayscaleDuplex;

        public String getPaperSizeName() {
            return this.paperSizeName;
        }

        public void setPaperSizeName(String paperSizeName) {
            this.paperSizeName = paperSizeName;
        }

        public double getColorSimplex() {
            return colorSimplex;
        }

        public void setColorSimplex(double colorSimplex) {
            this.colorSimplex = colorSimplex;
        }

        public double getGrayscaleSimplex() {
            return grayscaleSimplex;
        }

        public void setGrayscaleSimplex(double grayscaleSimplex) {
            this.grayscaleSimplex = grayscaleSimplex;
        }

        public double getColorDuplex() {
            return colorDuplex;
        }

        public void setColorDuplex(double colorDuplex) {
            this.colorDuplex = colorDuplex;
        }

        public double getGrayscaleDuplex() {
            return grayscaleDuplex;
        }

        public void setGrayscaleDuplex(double grayscaleDuplex) {
            this.grayscaleDuplex = grayscaleDuplex;
        }

        @Override
        public String toString() {
            return "CopyPriceLine{" +
                    "paperSizeName=" + paperSizeName +
                    ", colorSimplex=" + colorSimplex +
                    ", grayscaleSimplex=" + grayscaleSimplex +
                    ", colorDuplex=" + colorDuplex +
                    ", grayscaleDuplex=" + grayscaleDuplex +
                    '}';
        }
    }

    /**
     * Nested models and price lines print through their own toString, and null members print as
     * "null".
     */
    @Override
    public String toString() {
        return "JobChargingConfig{" +
                "copyPriceLines=" + copyPriceLines +
                ", scanModel=" + scanModel +
                ", faxModel=" + faxModel +
                ", referenceSize='" + referenceSize + "'" +
                ", referenceDuplex=" + referenceDuplex +
                '}';
    }
}
