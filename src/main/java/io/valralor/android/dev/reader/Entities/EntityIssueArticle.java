/*
 * Plain data holder for one article's id, name, description and image string.
 */
package io.valralor.android.dev.reader.Entities;

public class EntityIssueArticle {
    public int articleID;
    public String articleName;
    public String articleDescription;
    public String articleImage;
}
