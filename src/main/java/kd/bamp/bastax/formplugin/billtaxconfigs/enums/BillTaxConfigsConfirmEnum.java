/*
 * Pairs each field key with a change marker and a prompt text held in a bridge. Lookups scan
 * values() by key: getEnumByKey ignores case, getShowConfirm(String) matches exactly, and both
 * return null when nothing matches.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs.enums;

import java.util.HashSet;
import java.util.Set;

import kd.bamp.bastax.common.vo.MultiLangEnumBridge;

/**
 * @description:
 * 单据计税配置相关确认提示信息枚举
 */
public enum BillTaxConfigsConfirmEnum {

    COUNTRY("country","country_change", new MultiLangEnumBridge("修改国家或地区，计税配置的内容将被清空，确定要修改吗?",
                                                                "BillTaxConfigsConfirmEnum_0","bamp-bastax-formplugin")),
    CALLBILL("callbill","callbill_change", new MultiLangEnumBridge("修改调用单据，调用条件内容将被清空，确定要修改吗?",
                                                                "BillTaxConfigsConfirmEnum_1", "bamp-bastax-formplugin"));

    private final String key;
    private final String change;
    private static final Set<String> set = new HashSet<>(2);
    private MultiLangEnumBridge bridge = null;

    /**
     *
     * @param key  字段
     * @param change  字段变更标识
     * @param bridge  多语言
     */
    BillTaxConfigsConfirmEnum(String key, String change, MultiLangEnumBridge bridge){
        this.key = key;
        this.change = change;
        this.bridge =  bridge;
    }

    /**
     * 获取指定key的枚举值（忽略大小写）
     */
    public static final BillTaxConfigsConfirmEnum getEnumByKey(String key){
        for (BillTaxConfigsConfirmEnum termsEnum : values()) {
            // equalsIgnoreCase is called on the constant's key, so a null argument fails every
            // comparison and yields null, while "COUNTRY" finds COUNTRY.
            if (termsEnum.getKey().equalsIgnoreCase(key)) {
                return termsEnum;
            }
        }
        return null;
    }


    /**
     * 获取所有key
     */
    public static final Set<String> getKeys(){
        // Adds into the one static set and returns it, so every call hands back the same set
        // holding the two keys.
        for (BillTaxConfigsConfirmEnum termsEnum : values()) {
            set.add(termsEnum.getKey());
        }
        return set;
    }

    /**
     * 获取字段的key
     * @return key
     */
    public  String getKey(){
        return key;
    }
    /**
     * 获取字段的change值
     * @return change
     */
    public  String getChange() {
        return change;
    }

    /**
     * 获取弹出提示
     * @return 提示信息
     */
    public  String getShowConfirm() {
        // The text is read from the bridge on each call; the enum keeps no copy.
        return bridge.loadKDString();
    }

    /**
     * 根据code获取弹出提示
     * @param code key
     * @return 提示信息
     */
    public static String getShowConfirm(String code) {
        // Null is rejected first because code.equals would otherwise throw; matching is
        // case-sensitive, unlike getEnumByKey, so "Country" returns null.
        if(code == null)
            return null;
        for (BillTaxConfigsConfirmEnum se : BillTaxConfigsConfirmEnum.values()) {
            if (code.equals(se.getKey())) {
                return se.getShowConfirm();
            }
        }
        return null;
    }

}
