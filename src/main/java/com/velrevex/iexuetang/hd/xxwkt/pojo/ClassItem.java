/*
 * Holds the fields of one class row, with a mutable pay flag. It is passed through a Parcel in
 * fixed field order.
 */
package com.velrevex.iexuetang.hd.xxwkt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One class of a category's page.
 */
public class ClassItem implements Parcelable {

    private final String name, desc, teacherName, img, id;
    /**
     * The only mutable field, so a row can be marked paid without rebuilding it.
     */
    private boolean needPay;

    public ClassItem(String name, String desc, String teacherName, String img, String id, boolean needPay) {
        this.name = name;
        this.desc = desc;
        this.teacherName = teacherName;
        this.img = img;
        this.id = id;
        this.needPay = needPay;
    }

    private ClassItem(Parcel in) {
        // Reads the five strings and then the pay flag in writeToParcel's order; an int of 1 means
        // true and anything else false.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() == 1);
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public boolean isNeedPay() {
        return needPay;
    }

    public void setNeedPay(boolean needPay) {
        this.needPay = needPay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(teacherName);
        dest.writeString(img);
        dest.writeString(id);
        // Written as 1 or 0 because this Parcel code stores the flag as an int.
        dest.writeInt(needPay ? 1 : 0);
    }

    public static final Creator<ClassItem> CREATOR = new Creator<ClassItem>() {
        @Override
        public ClassItem createFromParcel(Parcel source) {
            return new ClassItem(source);
        }

        @Override
        public ClassItem[] newArray(int size) {
            return new ClassItem[size];
        }
    };
}
