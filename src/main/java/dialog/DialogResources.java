package dialog;

import it.nordavan.galaxysensors.R;

/**
 * The rating dialog's texts, as string resources of the app.
 */
public class DialogResources {
    public static final int title = R.string.rate_title;
    public static final int message = R.string.rate_message;
    public static final int positiveButton = R.string.rate_now;
    public static final int negativeButton = R.string.rate_never;
    public static final int neutralButton = R.string.rate_later;
}
