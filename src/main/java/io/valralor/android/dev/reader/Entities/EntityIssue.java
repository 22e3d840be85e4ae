/*
 * Plain data holder for one issue: page count, reflow flag, screen size, a head string, articles
 * and pages.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssue {

    public int numberOfPages;
    public int isReflow;
    public String head;
    public int screenWidth;
    public int screenHeight;

    public ArrayList<EntityIssueArticle> articles;
    public ArrayList<EntityIssuePage> pages;
}
