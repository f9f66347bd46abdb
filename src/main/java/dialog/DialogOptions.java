/*
 * Holds dialog settings and is passed as a Parcelable, but only mode goes through the parcel. The
 * no-argument constructor sets retries 7, delay 10 and OR, and leaves mode at 0. A copy rebuilt
 * from a parcel gets mode back, while retries and delay read 0 and combiner is null.
 */
package dialog;

import android.os.Parcel;
import android.os.Parcelable;

public class DialogOptions implements Parcelable
{
    public enum Combiner { AND, OR }

    private int retries;
    private int delay;
    private Combiner combiner;
    private String label = null;
    /**
     * No setter exists here, so outside a parcel mode stays 0; OptionsDialogFragment reads it to
     * choose cancel behaviour 0, 1 or 2.
     */
    private int mode = 0;

    public DialogOptions()
    {
        this(7, 10, Combiner.OR);
    }

    public int getMode()      { return mode;    }
    public int getRetries()   { return retries; }
    public int getDelay()     { return delay;   }
    public Combiner getCombiner()  { return combiner; }
    public String getLabel()  { return label;   }

    public DialogOptions(int retries, int delay, Combiner combiner) {
        this.retries = retries;
        this.delay = delay;
        this.combiner = combiner;
    }


    // Only the mode is written to and read from the parcel
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DialogOptions> CREATOR = new Creator<DialogOptions>()
    {
        @Override
        public DialogOptions createFromParcel(Parcel in) {
            return new DialogOptions(in);
        }

        @Override
        public DialogOptions[] newArray(int size) {
            return new DialogOptions[size];
        }
    };

    /**
     * Reads back only the int that writeToParcel wrote; the other fields keep their Java defaults.
     */
    protected DialogOptions(Parcel in) {
        this.mode = in.readInt();
    }

}
