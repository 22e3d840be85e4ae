/*
 * Gson shape of the storefront answer: a header image with its link, a multiIssue flag held as an
 * int, and the list of issues.
 */
package io.valralor.android.dev.storefront.Entities;

import java.util.ArrayList;

public class EntityStorefront {
    public EntityStorefrontHeader storefrontHeader;
    public int multiIssue;
    public ArrayList<EntityStorefrontIssue> issues;

    public static class EntityStorefrontHeader {
        public String src;
        public String href;
    }
}
