/*
 * Mutable holder for scan results: getResults returns null until setResults runs, and then returns
 * the very list it was handed.
 */
package co.galvoza.smartro.scan;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Holds the results of one Wi-Fi scan.
 */
public class ScanResultList {

    private List<ScanResult> results;

    public void setResults(List<ScanResult> results) {
        this.results = results;
    }

    public List<ScanResult> getResults() {
        return results;
    }
}
