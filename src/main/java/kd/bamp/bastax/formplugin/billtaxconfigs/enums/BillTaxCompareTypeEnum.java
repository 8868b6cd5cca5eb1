/*
 * Maps each comparison type to a fixed string id. getIds fills one static set from every constant
 * on each call and returns that same set instance.
 */
package kd.bamp.bastax.formplugin.billtaxconfigs.enums;

import java.util.HashSet;
import java.util.Set;

/**
 * 比较方式枚举
 */
public enum BillTaxCompareTypeEnum {

    EQUAL("67"),
    NOTEQUAL("83"),
    GREATER("21"),//大于
    LESS("36"), //小于
    GREATEROREQUAL("65"), //大于等于
    LESSOREQUAL("19"), //小于等于 
    ORGEQUAL("110"), // 法人内部判断id相同
    ORGNOTEQUAL("114"), //法人内部判断id不相同
	ITEMCLASSEQUALS("800"), //物料分类等于
	ITEMCLASSNOTEQUALS("801"),	//物料分类不等于
	CHECKBOXEQUAL("105"), //复选框[是]
	CHECKBOXNOTEQUAL("106"), //复选框[否]
	ITEMCLASSGREATEROREQUAL("812"), //物料属性：数值型，最大值大于或等于
	ITEMCLASSLESSOREQUAL("813"); //物料属性：数值型，最小值小于或等于


    private String id;
    
    /**
     * 缓存集合
     */
  	private static final Set<String> list = new HashSet<String>(10);
      
  	/** 获取所有ID数据集合 **/
  	public static Set<String> getIds() {
  		// HashSet ignores ids already present, so repeated calls keep one entry per distinct id,
  		// fourteen here.
  		for (BillTaxCompareTypeEnum termsEnum : values()) {
  			list.add(termsEnum.getId());
  		}
  		return list;
  	}

    public String getId() {
        return id;
    }

    private BillTaxCompareTypeEnum(String id) {
        this.id = id;
    }

}
