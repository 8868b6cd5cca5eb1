package kd.bamp.bastax.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * @description 判空工具类: null, an empty string, collection, map or array is empty.
 */
public final class EmptyCheckUtils {

    private EmptyCheckUtils() {
    }

    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
