/*
 * Serializable recipe record whose title and body sit in nested wrappers, reached through getters
 * and setters that unwrap them.
 */
package com.norvivex.recipe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Recipe implements Serializable {

    public int id;
    public TitleWrapper title;
    public long last_update;
    public int fav;
    public String image;
    public ContentWrapper content;
    public List<Integer> categories = new ArrayList<>();
    public List<String> images = new ArrayList<>();
    public ArrayList<Comment> comments = new ArrayList<>();

    /**
     * A recipe counts as a draft exactly when it has no description, including when the content
     * wrapper is missing.
     */
    public boolean isDraft() {
        return getDescription() == null;
    }

    public String getName() {
        // Unlike getDescription, this does not guard against a missing title wrapper.
        return title.rendered;
    }

    /**
     * Each setter builds a fresh wrapper, so any previously shared wrapper object is left
     * unchanged.
     */
    public void setName(String name) {
        title = new TitleWrapper();
        this.title.rendered = name;
    }

    public String getDescription() {
        return content != null ? content.rendered : null;
    }

    public void setDescription(String description) {
        content = new ContentWrapper();
        this.content.rendered = description;
    }

    static class ContentWrapper implements Serializable {
        String rendered;

    }

    static class TitleWrapper implements Serializable {
        String rendered;
    }
}
