/*
 * Overall purchase and download states that an issue reports through getStatus.
 */
package pl.melterel.template;

public enum IssueStatus {
    stNotPurchased, stPurchased, stDowloaded, stDownloading, stPreparing, stMultiFormat
}
