/*
 * Plain data holder for one page: its ids, head and body strings, ad flag and link, thumbnail and
 * file URLs, article placement and markers.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssuePage {
    public int pageID;
    public int pageNumber;
    public int articleID;
    public String head;
    public String body;
    public int isAd;
    public String adLink;
    public String thumbUrl;
    public String fileUrl;
    public int articlePosition;
    public int articlePage;

    public ArrayList<EntityIssuePageMarker> markers;
}
