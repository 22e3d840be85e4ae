/*
 * One image URL of a gallery marker. It is Serializable so that a list of them fits in an intent
 * extra.
 */
package io.valralor.android.dev.reader.Entities;

import java.io.Serializable;

public class EntityIssuePageMarkersGalleryImage implements Serializable {
    public String imageUrl;
}
