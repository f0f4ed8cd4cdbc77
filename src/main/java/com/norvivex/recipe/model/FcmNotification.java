/*
 * Serializable push-notification payload carrying a title, text and an attached recipe.
 */
package com.norvivex.recipe.model;

import java.io.Serializable;

public class FcmNotification implements Serializable {
    public String content;
    public Recipe recipe;
    public String title;
}
