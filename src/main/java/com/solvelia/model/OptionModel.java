/*
 * One selectable answer in a survey, identified by an integer id, with a title and an optional
 * image. Two comparators give either alphabetical or shuffled display order. The selection flag
 * lives only in memory because its getter is excluded from Firebase serialization.
 */
package com.solvelia.model;

import android.text.TextUtils;

import com.solvelia.helper.RandomGenerator;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.Comparator;

@IgnoreExtraProperties
public class OptionModel implements Serializable {
    private int id;
    private String image;
    private String title;
    private boolean isSelected = false;

    /**
     * Missing options and options with a null or empty title sort first and tie with each other.
     * Otherwise titles are compared ignoring case, so "apple" comes before "Banana".
     */
    public static class AlphabeticComparator implements Comparator<OptionModel> {
        @Override
        public int compare(OptionModel option1, OptionModel option2) {
            if (option1 == null && option2 == null) return 0;
            if ((option1 == null || TextUtils.isEmpty(option1.getTitle()))
                    && (option2 == null || TextUtils.isEmpty(option2.getTitle())))
                return 0;
            if (option1 == null || TextUtils.isEmpty(option1.getTitle())) return -1;
            if (option2 == null || TextUtils.isEmpty(option2.getTitle())) return 1;
            return option1.getTitle().compareToIgnoreCase(option2.getTitle());
        }
    }

    /**
     * Draws two floats from the shared RandomGenerator and returns 1 or -1 depending on which is
     * larger; the options themselves play no part. A null argument on either side gives 0.
     */
    public static class RandomComparator implements Comparator<OptionModel> {
        @Override
        public int compare(OptionModel p1, OptionModel p2) {
            if (p1 == null || p2 == null) return 0;
            return RandomGenerator.getInstance().getNextFloat() > RandomGenerator.getInstance().getNextFloat() ? 1 : -1;
        }
    }

    public OptionModel() {
    }

    public OptionModel(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Exclude
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Returns only the title, which may be null.
     */
    @Override
    public String toString() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
