package com.brarilor.mobile.splitcheck.dao;

/** An OCR language: Tesseract code, English name and native name. */
public class Language {
    private final String code;
    private final String name;
    private final String nameNative;
    /**
     * The three-argument constructor sets this to false.
     */
    private final boolean buildIn;
    /**
     * Starts false. This is the only mutable field.
     */
    private boolean checked;

    public Language(String code, String name, String nameNative) {
        this(code, name, nameNative, false);
    }

    public Language(String code, String name, String nameNative, boolean buildIn) {
        this.code = code;
        this.name = name;
        this.nameNative = nameNative;
        this.buildIn = buildIn;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNameNative() {
        return nameNative;
    }

    /** "Name (Native)", or just the name when the native name is missing or the same. */
    public String getFullLanguageName() {
        // "German" with "Deutsch" gives "German (Deutsch)". "English" with "English" gives
        // "English".
        if (nameNative == null || nameNative.isEmpty() || nameNative.equals(name)) {
            return name;
        }
        return name + " (" + nameNative + ")";
    }

    public boolean isBuildIn() {
        return buildIn;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
