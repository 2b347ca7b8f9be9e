/*
 * Value type for a place: name, latitude, longitude and time-zone id, passed between components as
 * a Parcelable. writeToParcel emits name, latitude, longitude and time zone in that order, and the
 * Parcel constructor reads them back in the same order. hasCoordinates tells whether both
 * coordinates are real numbers. equals and hashCode look only at name and coordinates, leaving out
 * the time zone and the selection flag.
 */
package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved place. Location 0 (the device's own position) has NaN coordinates until the first fix.
 * The selected flag is only for the edit list and is neither parcelled nor stored.
 */
public class ItemWeatherLocation implements Parcelable {
    private String name;
    private double latitude;
    private double longitude;
    private String timeZone;
    private boolean selected;

    public ItemWeatherLocation(String name, double latitude, double longitude, String timeZone) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other would shift every later value into the wrong field.
     */
    protected ItemWeatherLocation(Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        timeZone = in.readString();
    }

    public static final Creator<ItemWeatherLocation> CREATOR = new Creator<ItemWeatherLocation>() {
        @Override
        public ItemWeatherLocation createFromParcel(Parcel in) {
            return new ItemWeatherLocation(in);
        }

        @Override
        public ItemWeatherLocation[] newArray(int size) {
            return new ItemWeatherLocation[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * False when either coordinate is NaN, as for location 0 before its first fix.
     */
    public boolean hasCoordinates() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemWeatherLocation)) {
            return false;
        }
        ItemWeatherLocation other = (ItemWeatherLocation) o;
        // Double.compare is used rather than ==, so two NaN coordinates compare equal: an
        // unlocated place equals another unlocated place with the same name. The time zone plays
        // no part.
        return (name == null ? other.name == null : name.equals(other.name))
                && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Folds each double's bits the way Double.hashCode does, which keeps the hash consistent
        // with equals: NaN hashes alike, and 0.0 and -0.0 differ in both.
        long bits = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(timeZone);
    }
}
