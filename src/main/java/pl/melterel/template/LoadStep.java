/*
 * Names of the load steps passed to ServerTaskListener.onLoadStepFinished.
 */
package pl.melterel.template;

public enum LoadStep {
    lsConnect, lsSendRegistration, lsHorBanner, lsVertBanner, lsRestorePurchases, lsIssueList, lsPrices,
    lsPreview, lsRefreshSubscriptions, lsSubscriptions
}
