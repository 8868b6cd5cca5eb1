/*
 * Holds a shared constant, the comma that separates multiple values.
 */
package kd.bamp.bastax.common.constant;

/**
 * 公共常量。
 */
public final class CommonConstant {

    /**
     * 逗号，多值的分隔符
     */
    public static final char COMMA = ',';

    private CommonConstant() {
    }
}
