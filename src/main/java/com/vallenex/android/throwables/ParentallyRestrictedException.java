package com.vallenex.android.throwables;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Thrown when content can't be shown or played because parental control locks it.
 */
public class ParentallyRestrictedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization doesn't need CommonInfo to be Serializable. After
     * deserialization this field is null.
     */
    private final transient CommonInfo parental;

    public ParentallyRestrictedException(String message) {
        this(null, message);
    }

    public ParentallyRestrictedException(CommonInfo parental, String message) {
        super(message);
        this.parental = parental;
    }

    /**
     * @return the locked item, or null when not known
     */
    public CommonInfo getParental() {
        return parental;
    }
}
