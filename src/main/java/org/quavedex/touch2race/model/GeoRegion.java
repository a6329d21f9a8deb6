/*
 * Plain data holder for a named geographic region, filled either through the no-argument
 * constructor and setters or all at once through the five-argument constructor. toString returns
 * only the name, so wherever a region is shown as text it appears as its name, or as null when no
 * name was set.
 */
package org.quavedex.touch2race.model;

public class GeoRegion {

    private String geoId;
    private String geoCode;
    private String geoName;
    private String abbreviation;
    private GeoType geoType;

    public GeoRegion() {
    }


    public String getAbbreviation() {
        return abbreviation;
    }

    public String getGeoCode() {
        return geoCode;
    }

    public String getGeoId() {
        return geoId;
    }

    public String getGeoName() {
        return geoName;
    }

    public GeoType getGeoType() {
        return geoType;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setGeoCode(String geoCode) {
        this.geoCode = geoCode;
    }

    public void setGeoId(String geoId) {
        this.geoId = geoId;
    }

    public void setGeoName(String geoName) {
        this.geoName = geoName;
    }

    public void setGeoType(GeoType geoType) {
        this.geoType = geoType;
    }

    @Override
    public String toString() {
        return geoName;
    }


    public GeoRegion(String geoId, String geoCode, String geoName, String abbreviation, GeoType geoType) {
        this.geoId = geoId;
        this.geoCode = geoCode;
        this.geoName = geoName;
        this.abbreviation = abbreviation;
        this.geoType = geoType;
    }

    /**
     * Holds a single kind, so any region with a non-null type is a country.
     */
    public enum GeoType {

        COUNTRY
    }
}
