/*
 * Base type for parameters that travel between Android components as Parcelables or through Java
 * serialization; subclasses share the single creator below, which hands parcel reading to
 * ControlVdBean's Parcel constructor.
 */
package com.lanravex.android.arc.core.global;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public abstract class AbstractVdParameter implements Parcelable, Serializable {

    // Every parcelled parameter is restored as a ControlVdBean.
    public static Parcelable.Creator<AbstractVdParameter> CREATOR = new Parcelable.Creator<AbstractVdParameter>() {
        @Override
        public AbstractVdParameter createFromParcel(Parcel source) {
            return new ControlVdBean(source);
        }

        @Override
        public AbstractVdParameter[] newArray(int size) {
            // The array's element type matches the objects createFromParcel builds.
            return new ControlVdBean[size];
        }
    };
}
