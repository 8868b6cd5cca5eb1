/*
 * One row of the advanced condition as read from and written to JSON: the brackets, the field and
 * comparison each as id, display text and number, the values with their display text, the logic
 * joining it to the next row and the field's value type. FilterUtils builds the query from the
 * numbers, values and type, and toCnString builds the readable text from the display parts.
 */
package kd.bamp.bastax.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 高级条件的一行：括号、字段、比较方式、值与连接逻辑。
 */
public class BillTaxFilterVo {

    /**
     * 连接逻辑“或者”的值，其余值按“并且”连接
     */
    public static final String OR = "or";

    /**
     * Each '(' in this text opens one bracket level when the filter is built.
     */
    private String leftBracket;
    private Long field;
    private String fieldCn;
    private String fieldNumber;
    private Long conditon;
    private String conditonCn;
    private String conditonNumber;
    /**
     * Starts as an empty list, so a row whose JSON has no value key yields no values.
     */
    private List<String> value = new ArrayList<>();
    private String valueCn;
    private String rightBracket;
    /**
     * OR joins this row to the next by or; any other value, null included, joins by and.
     */
    private String logic;
    /**
     * Compared with type names such as Long, Integer, BigDecimal, Date or DynamicObject when
     * values are converted.
     */
    private String fieldType;

    /**
     * 本行条件的文字描述，以连接逻辑结尾，如“( 名称 等于 A ) 并且”
     */
    public String toCnString() {
        // Blank parts are skipped and the rest trimmed and spaced, so a row with field, comparison
        // and value text but no brackets gives those three, then the logic word.
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{leftBracket, fieldCn, conditonCn, valueCn, rightBracket}) {
            if (part != null && !part.trim().isEmpty()) {
                sb.append(part.trim()).append(' ');
            }
        }
        // The logic word is loaded in the current language, and the last row still ends with one.
        return sb.append(OR.equals(logic) ? ResManager.loadKDString("或者", "BillTaxFilterVo_0", "bamp-bastax-formplugin")
                : ResManager.loadKDString("并且", "BillTaxFilterVo_1", "bamp-bastax-formplugin")).toString();
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public Long getField() {
        return field;
    }

    public void setField(Long field) {
        this.field = field;
    }

    public String getFieldCn() {
        return fieldCn;
    }

    public void setFieldCn(String fieldCn) {
        this.fieldCn = fieldCn;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Long getConditon() {
        return conditon;
    }

    public void setConditon(Long conditon) {
        this.conditon = conditon;
    }

    public String getConditonCn() {
        return conditonCn;
    }

    public void setConditonCn(String conditonCn) {
        this.conditonCn = conditonCn;
    }

    public String getConditonNumber() {
        return conditonNumber;
    }

    public void setConditonNumber(String conditonNumber) {
        this.conditonNumber = conditonNumber;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getValueCn() {
        return valueCn;
    }

    public void setValueCn(String valueCn) {
        this.valueCn = valueCn;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
