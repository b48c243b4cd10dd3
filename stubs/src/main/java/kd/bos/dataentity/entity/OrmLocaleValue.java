// Stand-in for the host platform: a multi-language text, here holding one text for the current language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private String localeValue;

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
