/*
 * Turns the advanced condition rows, stored as a JSON list, into one QFilter. buildFilter keeps a
 * stack of bracket levels, toFilter makes each row's filter, and typed converts the row's text
 * values to the field's value type.
 */
package kd.bamp.bastax.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bamp.bastax.common.vo.BillTaxFilterVo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 将高级条件（BillTaxFilterVo 的 JSON 列表）转换为查询条件。
 */
public final class FilterUtils {

    private FilterUtils() {
    }

    /**
     * 按行从左到右连接各条件，括号内的条件作为一个整体
     *
     * @param conditionJson 高级条件 JSON
     * @param ignoreBracket 为 true 时不理会括号，各行依次连接
     * @return 查询条件，无条件时为 null
     */
    public static QFilter buildFilter(String conditionJson, boolean ignoreBracket) {
        // Each open bracket pushes the enclosing level and each close bracket pops it, joining the
        // finished inner filter into it with the logic pending there; e.g. rows "( A or", "B )
        // and", "C" give A or B inside, then that group and C.
        Deque<Object[]> stack = new ArrayDeque<>();
        // 当前层：已连接的条件、与下一条件的连接逻辑
        Object[] level = new Object[2];
        for (BillTaxFilterVo vo : JsonUtil.fromJsonList(conditionJson, BillTaxFilterVo.class)) {
            for (int i = 0; !ignoreBracket && i < count(vo.getLeftBracket(), '('); i++) {
                stack.push(level);
                level = new Object[2];
            }
            join(level, toFilter(vo));
            // A close bracket with nothing open is skipped.
            for (int i = 0; !ignoreBracket && i < count(vo.getRightBracket(), ')') && !stack.isEmpty(); i++) {
                QFilter inner = (QFilter) level[0];
                level = stack.pop();
                join(level, inner);
            }
            // The row's logic waits on the level until the next filter joins; the last row's logic
            // is never used.
            level[1] = vo.getLogic();
        }
        // Brackets still open after the last row are closed here in the same way.
        while (!stack.isEmpty()) {
            QFilter inner = (QFilter) level[0];
            level = stack.pop();
            join(level, inner);
        }
        // Null when the list has no rows.
        return (QFilter) level[0];
    }

    private static void join(Object[] level, QFilter filter) {
        if (level[0] == null) {
            level[0] = filter;
        } else if (BillTaxFilterVo.OR.equals(level[1])) {
            ((QFilter) level[0]).or(filter);
        } else {
            ((QFilter) level[0]).and(filter);
        }
    }

    private static int count(String text, char c) {
        // Counts every occurrence, so "((" opens two levels; null counts as zero.
        return text == null ? 0 : (int) text.chars().filter(ch -> ch == c).count();
    }

    private static QFilter toFilter(BillTaxFilterVo vo) {
        String cp = vo.getConditonNumber();
        List<Object> values = new ArrayList<>();
        for (String value : vo.getValue()) {
            values.add(typed(value, vo.getFieldType()));
        }
        // Null tests take no value, in and not in take the whole converted list, and other
        // operators take the first value, or null when there is none.
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            return new QFilter(vo.getFieldNumber(), cp, null);
        }
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            return new QFilter(vo.getFieldNumber(), cp, values);
        }
        Object value = values.isEmpty() ? null : values.get(0);
        // like matches anywhere: value abc becomes %abc%.
        return new QFilter(vo.getFieldNumber(), cp, QCP.like.equals(cp) ? "%" + value + "%" : value);
    }

    /**
     * 按字段值类型（属性值类的简单类名）转换条件值
     */
    private static Object typed(String value, String fieldType) {
        // Empty text or a missing type keeps the text unchanged.
        if (StringUtil.isEmpty(value) || fieldType == null) {
            return value;
        }
        switch (fieldType) {
            // Text of digits with an optional minus becomes a Long, e.g. "-12" gives -12; anything
            // else stays text.
            case "DynamicObject":
            case "Long":
                // 业务对象等基础资料的主键是文本
                return value.matches("-?\\d+") ? Long.valueOf(value) : value;
            // Integer and BigDecimal throw NumberFormatException on text that is not a number.
            case "Integer":
                return Integer.valueOf(value);
            case "BigDecimal":
                return new BigDecimal(value);
            case "Date":
                try {
                    // Dates must be yyyy-MM-dd; a failed parse becomes an IllegalArgumentException
                    // carrying the text.
                    return new SimpleDateFormat("yyyy-MM-dd").parse(value);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(value, e);
                }
            default:
                return value;
        }
    }
}
