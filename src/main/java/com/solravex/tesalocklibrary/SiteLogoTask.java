/*
 * Fetches a site's logo with a GET to site/logo/ plus its remote id.
 */
package com.solravex.tesalocklibrary;

class SiteLogoTask extends WebServiceTask {
    SiteLogoTask(DatabaseSite site) {
        super("site/logo/" + site.getRemoteId(), HttpRequestTask.HttpMethod.GET);
    }
}
