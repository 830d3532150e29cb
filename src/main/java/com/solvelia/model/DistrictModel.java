package com.solvelia.model;

/**
 * A district of a MunicipalityModel, read from data/municipalities.json.
 */
public class DistrictModel {
    private String id;
    private String libelle;

    public String getId() {
        return id;
    }

    public String getLibelle() {
        return libelle;
    }
}
