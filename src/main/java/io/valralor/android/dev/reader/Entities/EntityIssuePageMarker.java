/*
 * One interactive area on an issue page, read from JSON by Gson. Which fields carry data depends
 * on type. The tests give visible as 0 or 1, and the hidden icon in page coordinates, like left
 * and top.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssuePageMarker {
    public String type;
    public int visible;
    public int left;
    public int top;
    public int width;
    public int height;
    public int hiddenIconLeft;
    public int hiddenIconTop;
    public int hiddenIconWidth;
    public int hiddenIconHeight;

    public String link;
    public String imageUrl;
    public String service;
    public String embed;
    public String thumbnail;
    public String fileUrl;
    public String href;
    public String thumbUrl;
    public String emailAddress;
    public int pageNumber;
    public String html;

    public ArrayList<EntityIssuePageMarkersGalleryImage> images;
}
