package com.solvelia.model;

/**
 * Read with Gson from the asset data/jobs.json. UserModel stores the title, not title_ar.
 */
public class JobModel {
    private String title;
    private String title_ar;
    private transient boolean isSelected = false;

    public String getTitle() {
        return title;
    }

    public String getTitle_ar() {
        return title_ar;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
