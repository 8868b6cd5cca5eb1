/*
 * Each constant bundles an entity field, an operation key, a source field, a condition field, its
 * JSON filter field and a prompt text. Callers find a constant by operation key ignoring case, or
 * get its prompt by entity with an exact match. The two BEFOREF7 constants reuse the party and
 * element entities with empty condition fields, which makes entity lookups reach the earlier PARTY
 * and ELEMENT constants instead. operateKeySet is one static set that getOperateKeylist refills
 * and returns on every call.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs.enums;

import java.util.HashSet;
import java.util.Set;

import kd.bamp.bastax.common.vo.MultiLangEnumBridge;

/**
 * @description:
 * 单据计税配置相关配置界面枚举
 */
public enum BillTaxConfigsSettingEnum {

    PRODUCT("product_entity","product_setting","productsource", "productcondition","productconditionjson",
                                                    new MultiLangEnumBridge("请选择业务要素来源。","BillTaxConfigsSettingEnum_0","bamp-bastax-formplugin")),
    PARTY("party_entity","party_setting", "partysource", "partycondition","partyconditionjson",
                                                    new MultiLangEnumBridge("请选择业务要素来源。","BillTaxConfigsSettingEnum_0", "bamp-bastax-formplugin")),
    ELEMENT("element_entity","element_setting", "elementsource", "elementcondition","elementconditionjson",
                                                    new MultiLangEnumBridge("请选择业务要素来源。", "BillTaxConfigsSettingEnum_0","bamp-bastax-formplugin")),
    SPECIFIC("specific_entity","specific_setting", "specificsource", "specificcondition","specificconditionjson",
                                                    new MultiLangEnumBridge("请选择业务要素来源。", "BillTaxConfigsSettingEnum_0","bamp-bastax-formplugin")),
    /**
     * Shares party_entity with PARTY but has its own operation key "party", so it is reachable by
     * operation key and not by entity.
     */
    BEFOREF7_PARTY("party_entity", "party","partytype", "", "",
                                                    new MultiLangEnumBridge("请选择交易方资质类型。","BillTaxConfigsSettingEnum_1", "bamp-bastax-formplugin")),
    BEFOREF7_ELEMENT("element_entity", "process","processtype", "", "",
                                                    new MultiLangEnumBridge("请选择自定义税要素类型。", "BillTaxConfigsSettingEnum_2","bamp-bastax-formplugin"));

    private final String entity;
    private final String operateKey;
    private final String source;
    /**
     * Empty for the two BEFOREF7 constants, which have no condition panel.
     */
    private final String condition;
    private final String conditionjson;
    /**
     * Static and shared by all callers of getOperateKeylist.
     */
    private static final Set<String> operateKeySet = new HashSet<>(8);


    private MultiLangEnumBridge bridge = null;

    /**
     * @param entity  实体字段
     * @param operateKey  操作按钮字段
     * @param source  业务要素来源字段
     * @param condition 业务要素来源 条件面板
     * @param conditionjson  条件面板过滤值
     * @param bridge  多语言
     */
    BillTaxConfigsSettingEnum(String entity, String operateKey, String source, String condition, String conditionjson, MultiLangEnumBridge bridge){
        this.entity = entity;
        this.operateKey = operateKey;
        this.source = source;
        this.condition = condition;
        this.conditionjson = conditionjson;
        this.bridge = bridge;
    }

    /**
     * 获取指定operateKey的枚举值（忽略大小写）
     */
    public static final BillTaxConfigsSettingEnum getEnumByOperateKey(String key){
        for (BillTaxConfigsSettingEnum termsEnum : values()) {
            // The six operation keys are distinct, so at most one constant matches; "PARTY" finds
            // BEFOREF7_PARTY, and a null key fails every comparison and yields null.
            if (termsEnum.getOperateKey().equalsIgnoreCase(key)) {
                return termsEnum;
            }
        }
        return null;
    }

    /**
     * 获取实体字段
     * @return entity
     */
    public  String getEntity(){
        return entity;
    }

    /**
     * 获取操作按钮的key
     * @return operateKey
     */
    public  String getOperateKey() {
        return operateKey;
    }

    /**
     * 获取变量项名，业务要素来源
     * @return source
     */
    public  String getSource() {
        return source;
    }

    /**
     * 获取变量项名，条件面板过滤值
     * @return conditionjson
     */
    public  String getConditionjson() {
        return conditionjson;
    }

    /**
     * 获取提示信息
     * @return 提示信息
     */
    public  String getShowConfirm() {
        // Delegates to the bridge on each call; both prompt lookups end here.
        return bridge.loadKDString();
    }

    /**
     * 根据code获取提示信息
     * @param code entity
     * @return 提示信息
     */
    public static String getShowConfirm(String code) {
        // Null is rejected first because code.equals would otherwise throw.
        if(code == null)
            return null;
        for (BillTaxConfigsSettingEnum se : BillTaxConfigsSettingEnum.values()) {
            // values() follows declaration order, so "element_entity" matches ELEMENT before
            // BEFOREF7_ELEMENT and returns ELEMENT's prompt; the BEFOREF7 prompts come only from
            // the constant itself.
            if (code.equals(se.getEntity())) {
                return se.getShowConfirm();
            }
        }
        return null;
    }

    /**
     * 业务要素来源条件面板字段
     * @return 条件面板字段
     */
    public  String getCondition() {
        return condition;
    }

    /**
     * 操作按钮key的集合
     */
    public static final Set<String> getOperateKeylist(){
        // Fills the shared set in place; duplicates are ignored, so it holds six keys after any
        // number of calls.
        for (BillTaxConfigsSettingEnum termsEnum : values()) {
            operateKeySet.add(termsEnum.getOperateKey());
        }
        return operateKeySet;
    }
}
