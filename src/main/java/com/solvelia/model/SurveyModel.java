/*
 * Survey record that adds an option list to the shared base fields. Its string form embeds the
 * base class's field listing.
 */
package com.solvelia.model;

import java.util.List;

public class SurveyModel extends BaseSurveyModel {

    private List<OptionModel> options;

    /**
     * Presets STANDARD so getType has a value even when the deserialized data holds no type.
     */
    public SurveyModel() {
        this.type = SurveyType.STANDARD;
    }

    public SurveyModel(UserModel owner,
                       String title,
                       String image,
                       List<OptionModel> options,
                       SurveyType type,
                       SurveyCategory category,
                       SurveyState state,
                       long timeStamp) {
        super(owner, title, image, type, category, state, timeStamp);
        this.options = options;
    }

    public List<OptionModel> getOptions() {
        return options;
    }

    public void setOptions(List<OptionModel> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "SurveyModel{" +
                super.toString() +
                ", options=" + options +
                '}';
    }
}
