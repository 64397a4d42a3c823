/*
 * Maps each constant to the standard charset name string that getValue returns.
 */
package app.net;

/**
 * 텍스트 Charset
 * */
public enum CharsetName {
    UTF8("UTF-8"),
    UTF16("UTF-16"),
    EUCKR("EUC-KR");

    String value;

    CharsetName(String t) {
        this.value = t;
    }

    public String getValue() {
        return this.value;
    }

}
