/*
 * Wraps one FAQ answer string and makes it Parcelable so it can travel in a Bundle or Intent; the
 * parcel holds only that string.
 */
package com.pridalio.storyrbt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class FaqAnswer implements Parcelable {

    String answer;

    /**
     * Required by the Parcelable contract. The parcel constructor reads the string back in the
     * order writeToParcel wrote it, so any added field needs matching changes in both.
     */
    public static final Parcelable.Creator<FaqAnswer> CREATOR
            = new Parcelable.Creator<FaqAnswer>() {
        public FaqAnswer createFromParcel(Parcel in) {
            return new FaqAnswer(in);
        }

        public FaqAnswer[] newArray(int size) {
            return new FaqAnswer[size];
        }
    };

    public FaqAnswer(Parcel in) {
        answer = in.readString();
    }

    public FaqAnswer(String answerString) {
        answer = answerString;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(answer);
    }


}
