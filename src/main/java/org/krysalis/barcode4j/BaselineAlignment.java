package org.krysalis.barcode4j;

/**
 * Named baseline alignment values.
 */
public class BaselineAlignment {

    /** Alignment to the top. */
    public static final BaselineAlignment ALIGN_TOP = new BaselineAlignment("top");

    /** Alignment to the bottom. */
    public static final BaselineAlignment ALIGN_BOTTOM = new BaselineAlignment("bottom");

    private String name;

    /**
     * Main constructor.
     * @param name name of the alignment
     */
    protected BaselineAlignment(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the alignment.
     * @return the name of the alignment
     */
    public String getName() {
        return this.name;
    }

    /**
     * Finds a BaselineAlignment instance by its name, ignoring case.
     * @param name the name ("top" or "bottom")
     * @return the requested BaselineAlignment instance
     * @throws IllegalArgumentException if the name is not known
     */
    public static BaselineAlignment byName(String name) {
        if (name.equalsIgnoreCase(ALIGN_TOP.getName())) {
            return ALIGN_TOP;
        } else if (name.equalsIgnoreCase(ALIGN_BOTTOM.getName())) {
            return ALIGN_BOTTOM;
        } else {
            throw new IllegalArgumentException("Invalid BaselineAlignment: " + name);
        }
    }
}
