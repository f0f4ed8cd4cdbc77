/*
 * Serializable comment record whose body text sits in a nested wrapper.
 */
package com.norvivex.recipe.model;

import java.io.Serializable;

public class Comment implements Serializable {
    public int id = -1;
    public String author_name;
    public String status;
    public String date_gmt;
    private ContentWrapper content;

    /**
     * Unwraps the body text, giving null when no wrapper is present.
     */
    public String getComment() {
        return content != null ? content.rendered : null;
    }

    static class ContentWrapper implements Serializable {
        String rendered;
    }
}
