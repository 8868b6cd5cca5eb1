/*
 * Maps each address level key to the entity that holds its data; getEnumByKey finds the constant
 * whose key matches exactly.
 */
package kd.bamp.bastax.common.enums;

/**
 * 地址级次与其资料所在实体。
 */
public enum TaxRulesEnum {

    COUNTRY("country", "bd_country"),
    ADMINDIVISION("admindivision", "bd_admindivision"),
    TAXAREA("taxarea", "bastax_taxareagroup");

    private final String key;
    private final String relatedb;

    TaxRulesEnum(String key, String relatedb) {
        this.key = key;
        this.relatedb = relatedb;
    }

    /**
     * Returns null for an unknown or null key, so callers must check the result.
     */
    public static TaxRulesEnum getEnumByKey(String key) {
        for (TaxRulesEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }

    public String getRelatedb() {
        return relatedb;
    }
}
