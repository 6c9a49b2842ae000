/*
 * Holds a category's display name, icon resource and the extra arguments for its class list
 * request. It travels between screens as a Parcelable and stores the arguments as a serialized
 * HashMap. Callers add arguments with putArg and get a copy from getIds.
 */
package com.velrevex.iexuetang.hd.xxwkt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A story category: its label, its home tile and the arguments that its class list is asked for
 * with.
 */
public class ClassDataItem implements Parcelable, Serializable {

    private final String name;
    private final int iconRes;
    /**
     * Kept as a HashMap rather than a Map so it can be written and read with writeSerializable and
     * readSerializable.
     */
    private final HashMap<String, String> args;

    public ClassDataItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
        this.args = new HashMap<>();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing either order breaks
     * the other.
     */
    @SuppressWarnings("unchecked")
    private ClassDataItem(Parcel in) {
        name = in.readString();
        iconRes = in.readInt();
        args = (HashMap<String, String>) in.readSerializable();
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void putArg(String key, String value) {
        args.put(key, value);
    }

    /**
     * A copy of the arguments, so a caller may add its own.
     */
    public Map<String, String> getIds() {
        // The copy lets callers add paging arguments without changing the stored set.
        return new HashMap<>(args);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(iconRes);
        // Must stay third, matching the read order in the Parcel constructor.
        dest.writeSerializable(args);
    }

    public static final Creator<ClassDataItem> CREATOR = new Creator<ClassDataItem>() {
        @Override
        public ClassDataItem createFromParcel(Parcel source) {
            return new ClassDataItem(source);
        }

        @Override
        public ClassDataItem[] newArray(int size) {
            return new ClassDataItem[size];
        }
    };
}
