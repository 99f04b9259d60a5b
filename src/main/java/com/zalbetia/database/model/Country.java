/*
 * Carries a country's code, name and dial code as a Parcelable whose three string fields are
 * written and read in the same order.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    private String code;
    private String name;    // tên quốc gia
    private String dialCode;

    public Country() {

    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }


    /**
     * Reads code, name and dialCode in the order writeToParcel wrote them. Any of the three can be
     * null if it was null when written.
     */
    public Country(Parcel in) {
        code = in.readString();
        name = in.readString();
        dialCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the constructor to match would put each value into
        // the wrong field when the object is read back.
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(dialCode);
    }

    /**
     * Both overrides delegate to readFrom and arrayOf, so every Country rebuilt from a parcel is
     * built by the Parcel constructor.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        public Country[] arrayOf(int size) {
            return new Country[size];
        }

        public Country readFrom(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country createFromParcel(Parcel source) {
            return readFrom(source);
        }

        @Override
        public Country[] newArray(int size) {
            return arrayOf(size);
        }

    };

}
