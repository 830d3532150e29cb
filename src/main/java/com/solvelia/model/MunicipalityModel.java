package com.solvelia.model;

import java.util.List;

/**
 * Read with Gson from the asset data/municipalities.json; the list order is the spinner order.
 */
public class MunicipalityModel {
    private String id;
    private String title;
    private List<DistrictModel> districts;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<DistrictModel> getDistricts() {
        return districts;
    }
}
