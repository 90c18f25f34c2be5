/*
 * Holds one device's data as a plain mutable bean: identity, factory Wi-Fi credentials, display
 * name, a JSON array of metrics, firmware details, invoice and AMC fields, activation time, the
 * user's own Wi-Fi credentials, the last reported state with its timestamp, and a sync flag.
 * DeviceDao maps each field to a column of the devices table when writing and rebuilds the record
 * from a row when reading, so adding or renaming a field needs matching changes there and in the
 * schema created by StoreDbHelper. Setters store exactly what they receive and getters hand back
 * the same references, so changing a returned JSONArray or JSONObject changes the record itself.
 * It implements BaseColumns, which only contributes the _ID and _COUNT name constants; the devices
 * table identifies rows by udid instead.
 */
package co.galvoza.smartro.model;

import android.provider.BaseColumns;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRecord implements BaseColumns {

    /**
     * Stored in the udid column, which is UNIQUE; every DeviceDao lookup, update and delete finds
     * rows by this value.
     */
    private String deviceId;
    private String manufacturerId;
    private String ssid;
    private String password;
    private String name;
    /**
     * Must be non-null before DeviceDao.upsert or updateMetrics, which call toString() on it to
     * fill the NOT NULL metrics_string column; findByUdid parses that text back into a JSONArray.
     */
    private JSONArray metrics;

    private int firmwareVersion;
    private String firmwareStack;
    private String firmwareProto;

    private String invoiceUrl;
    private String amcStartDate;
    /**
     * A new record holds 0 here, and upsert always writes this value, so the column default of 365
     * is not applied to rows it inserts.
     */
    private int amcDays;

    private String activationTs;

    /**
     * When true, upsert also writes userSsid and userPassword; when false, those two columns are
     * left untouched on update and stay NULL on insert.
     */
    private boolean ownedByUser;
    private String userSsid;
    private String userPassword;

    /**
     * Null means no state is known; writers then skip the state columns, and findByUdid leaves
     * this null when the stored state is NULL or empty.
     */
    private JSONObject lastState;
    /**
     * Persisted as decimal text in state_ts_string and only written together with a non-null
     * lastState.
     */
    private long lastStateTs;

    /**
     * Stored as 1 or 0; DeviceDao.loadStates returns only rows where it is 1, and markUnsynced
     * sets it back to 0.
     */
    private boolean sync;

    public String getActivationTs() {
        return activationTs;
    }

    public void setAmcDays(int amcDays) {
        this.amcDays = amcDays;
    }

    public void setLastStateTs(long lastStateTs) {
        this.lastStateTs = lastStateTs;
    }

    public void setActivationTs(String activationTs) {
        this.activationTs = activationTs;
    }

    public void setMetrics(JSONArray metrics) {
        this.metrics = metrics;
    }

    public void setLastState(JSONObject lastState) {
        this.lastState = lastState;
    }

    public void setOwnedByUser(boolean ownedByUser) {
        this.ownedByUser = ownedByUser;
    }

    public int getAmcDays() {
        return amcDays;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setAmcStartDate(String amcStartDate) {
        this.amcStartDate = amcStartDate;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getAmcStartDate() {
        return amcStartDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setFirmwareProto(String firmwareProto) {
        this.firmwareProto = firmwareProto;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareStack(String firmwareStack) {
        this.firmwareStack = firmwareStack;
    }

    public String getFirmwareProto() {
        return firmwareProto;
    }

    public void setInvoiceUrl(String invoiceUrl) {
        this.invoiceUrl = invoiceUrl;
    }

    public String getFirmwareStack() {
        return firmwareStack;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getInvoiceUrl() {
        return invoiceUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getLastState() {
        return lastState;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getLastStateTs() {
        return lastStateTs;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public JSONArray getMetrics() {
        return metrics;
    }

    public void setUserSsid(String userSsid) {
        this.userSsid = userSsid;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserSsid() {
        return userSsid;
    }

    public boolean isOwnedByUser() {
        return ownedByUser;
    }

    public boolean isSync() {
        return sync;
    }

    /**
     * Prints every field; the JSON fields use their own toString output and unset object fields
     * print as null.
     */
    @Override
    public String toString() {
        return "DeviceRecord{" +
                "deviceId='" + deviceId + '\'' +
                ", manufacturerId='" + manufacturerId + '\'' +
                ", ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", name='" + name + '\'' +
                ", metrics=" + metrics +
                ", firmwareVersion=" + firmwareVersion +
                ", invoiceImgUrl='" + invoiceUrl + '\'' +
                ", amcStartDate='" + amcStartDate + '\'' +
                ", amcDays=" + amcDays +
                ", activationTs='" + activationTs + '\'' +
                ", ownedByUser=" + ownedByUser +
                ", userSsid='" + userSsid + '\'' +
                ", userPassword='" + userPassword + '\'' +
                ", lastState=" + lastState +
                ", lastStateTs=" + lastStateTs +
                ", sync=" + sync +
                '}';
    }
}
