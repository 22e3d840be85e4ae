/*
 * Gson shape of one issue in the storefront list. Dates and price are kept as the strings
 * received, and Gson fills each field by its exact JSON name.
 */
package io.valralor.android.dev.storefront.Entities;

public class EntityStorefrontIssue {
    public long magazineIssueUDID;
    public String magazineTitle;
    public String magazineIssueNumber;
    public String retailer;
    public String releaseDate;
    public String expireDate;
    public String frontPageURL;
    public String icon;
    public String price;
    public String currency;
    public boolean hasTeaser;
    public boolean canDownload;
    public int appVersion;
}
