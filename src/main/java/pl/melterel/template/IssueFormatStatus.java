/*
 * States of one format of an issue. IssueListBaseItem treats fstDownloaded and fstReady as
 * readable and every other state as downloadable.
 */
package pl.melterel.template;

public enum IssueFormatStatus {
    fstNoData, fstDefault, fstDownloading, fstDownloaded, fstPreparing, fstReady
}
