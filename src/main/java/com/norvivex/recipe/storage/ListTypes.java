/*
 * Names the kinds of recipe list; FAVORITES is the only kind defined.
 */
package com.norvivex.recipe.storage;

public class ListTypes {

    public enum Type{FAVORITES}
}
