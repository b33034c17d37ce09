/*
 * The two formats an issue can come in; each gets its own button row in the issue view.
 */
package pl.melterel.template;

public enum Format {
    fmtEPub, fmtPdf
}
