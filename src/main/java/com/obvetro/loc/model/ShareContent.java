/*
 * ShareContent is a serializable bundle of the title, texts, links, image references and comment
 * for one share, and toString gives a one-line summary of it.
 */
package com.obvetro.loc.model;

import java.io.Serializable;

public final class ShareContent implements Serializable {
    public String title;
    public String titleUrl;
    public String originTitleUrl;
    public String text;
    private String site;
    public String siteUrl;
    public String imagePath;
    public String imageUrl;
    public String comment;

    @Override
    public final String toString() {
        // The summary covers title, both title URLs, text, site, siteUrl and imagePath; imageUrl
        // and comment are not included.
        final StringBuilder sb = new StringBuilder("ShareContent [");
        sb.append("title=").append(title);
        sb.append(", ").append("titleUrl=").append(titleUrl);
        sb.append(", ").append("originTitleUrl=").append(originTitleUrl);
        sb.append(", ").append("text=").append(text);
        sb.append(", ").append("site=").append(site);
        sb.append(", ").append("siteUrl=").append(siteUrl);
        sb.append(", ").append("imagePath=").append(imagePath);
        sb.append("]");
        return sb.toString();
    }

}
