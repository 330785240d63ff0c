/*
 * Enum of quiz categories, each bundling a numeric id, a display name, and Android drawable and
 * colour resource ids, with getCategory mapping an id back to its constant.
 */
package com.telmevan.telmevan.model;

import com.telmevan.telmevan.R;

public enum Category {
    /**
     * ALL uses id -1, outside the 1 to 4 range the other constants use.
     */
    ALL(-1, "All", R.drawable.outline_search_black_24, R.color.default_text),
    QUESTIONS(1, "Questions", R.drawable.outline_help_outline_black_24, R.color.primary),
    CULTURE(2, "Culture", R.drawable.outline_public_black_24, R.color.primary_green),
    NAMES(3, "Names", R.drawable.outline_perm_identity_black_24, R.color.primary_yellow),
    STATEMENTS(4, "Statements", R.drawable.outline_campaign_black_24, R.color.primary_red);

    private final int id;
    private final String name;
    private final int image;
    private final int backgroundColor;

    Category(int id, String name, int image, int backgroundColor) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.backgroundColor = backgroundColor;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public int getBackgroundColor() { return backgroundColor; }

    /**
     * Scans values() in declaration order and returns the first id match; an unknown id such as 0
     * or 5 yields null, so callers must check the result.
     */
    public static Category getCategory(int id)  {
        for (Category category : Category.values()) {
            if (category.getId() == id)
                return category;
        }

        return null;
    }
}
