/*
 * Wraps a native geofence event held through a shared pointer and reads each property on demand
 * through a native getter, so nothing is cached in Java. The only constructor is private, so no
 * Java code outside the class can create an instance. equals and hashCode compare the fetched
 * values rather than pointers. Each comparison, hash or toString therefore costs several native
 * calls.
 */
package com.brabevel.core.geofence;

import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.JniAccess;

import java.io.Serializable;
import java.util.Objects;

@JniAccess
public class GeofenceEvent implements Serializable {

    static {
        // Must run before any native getter is bound; it happens once at class initialization.
        System.loadLibrary("multiplatform");
    }

    /**
     * Passed to every native getter; getGeofence wraps a second pointer derived from it.
     */
    private final CppSharedPtr nativeRef;

    private GeofenceEvent(CppSharedPtr nativeRef){
        this.nativeRef = nativeRef;
    }

    private native int getId0(CppSharedPtr geofenceSharedPtr);

    private native long getStartDateInMillis0(CppSharedPtr geofenceSharedPtr);

    private native long getEndDateInMillis0(CppSharedPtr geofenceSharedPtr);

    private native int getDwellTimeInSeconds0(CppSharedPtr geofenceSharedPtr);

    private native String getTitle0(CppSharedPtr geofenceSharedPtr);

    private native String getUrl0(CppSharedPtr geofenceSharedPtr);

    private native String getMessage0(CppSharedPtr geofenceSharedPtr);

    private native int getType0(CppSharedPtr geofenceSharedPtr);

    private native boolean isInternal0(CppSharedPtr geofenceSharedPtr);

    private native CppSharedPtr getGeofence0(CppSharedPtr geofenceSharedPtr);

    public long getId(){
        // The native id is an int, widened here to long.
        return getId0(nativeRef);
    }

    public long getStartDateInMillis(){
        return getStartDateInMillis0(nativeRef);
    }

    public long getEndDateInMillis(){
        return getEndDateInMillis0(nativeRef);
    }

    public int getDwellTimeInSeconds(){
        return getDwellTimeInSeconds0(nativeRef);
    }

    public String getTitle(){
        return getTitle0(nativeRef);
    }

    public String getUrl(){
        return getUrl0(nativeRef);
    }

    public String getMessage(){
        return getMessage0(nativeRef);
    }

    public int getType(){
        return getType0(nativeRef);
    }

    public boolean isInternal(){
        return isInternal0(nativeRef);
    }

    public Geofence getGeofence(){
        // Each call builds a new Geofence wrapper around a pointer returned by native code.
        return new Geofence(getGeofence0(nativeRef));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance is never equal to a GeofenceEvent.
        if (o == null || getClass() != o.getClass()) return false;
        GeofenceEvent that = (GeofenceEvent) o;
        // Compares all scalar and string properties, with Objects.equals allowing null strings;
        // the geofence is not compared.
        return getId() == that.getId() &&
                getStartDateInMillis() == that.getStartDateInMillis() &&
                getEndDateInMillis() == that.getEndDateInMillis() &&
                getDwellTimeInSeconds() == that.getDwellTimeInSeconds() &&
                getType() == that.getType() &&
                isInternal() == that.isInternal() &&
                Objects.equals(getTitle(), that.getTitle()) &&
                Objects.equals(getUrl(), that.getUrl()) &&
                Objects.equals(getMessage(), that.getMessage());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent; the geofence is
        // left out here too.
        return Objects.hash(getId(), getStartDateInMillis(), getEndDateInMillis(), getDwellTimeInSeconds(), getTitle(),
                getUrl(), getMessage(), getType(), isInternal());
    }

    @Override
    public String toString() {
        // Calls every getter, including getGeofence, so each call creates a new Geofence wrapper.
        return "GeofenceEvent{" +
                "geofence = "+getGeofence()+
                "id=" + getId() +
                ", startDateInMillis=" + getStartDateInMillis() +
                ", endDateInMillis=" + getEndDateInMillis() +
                ", dwellTimeInMillis=" + getDwellTimeInSeconds() +
                ", title='" + getTitle() + '\'' +
                ", url='" + getUrl() + '\'' +
                ", message='" + getMessage() + '\'' +
                ", type=" + getType() +
                ", isInternal=" + isInternal() +
                '}';
    }
}
