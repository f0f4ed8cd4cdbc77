/*
 * Serializable category record whose id starts at -1 until assigned.
 */
package com.norvivex.recipe.model;

import java.io.Serializable;

public class Category implements Serializable {
    public int id = -1;
    public String name;
}
