/*
 * Static helpers used by form and business code. One checks for emptiness across common container
 * types. Another decides whether a field change is a real change, comparing numbers by value and
 * records by primary key. The others compute a Base64 SHA-256 digest and split a list into
 * fixed-size batches. None of the helpers keep state between calls.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class CommonUtils {

    private static final Log log = LogFactory.getLog(CommonUtils.class);

    /**
     * @param o object
     * @Description 是否为空(空字符串、空集合)
     * @Return
     **/
    @SdkDeprecated
    @SuppressWarnings("unchecked")
    public static boolean isNull(final Object o) {
        if (o == null) {
            return true;
        }
        // Only zero length counts as empty; a string of spaces is not empty. Arrays of primitives
        // are not covered by the Object[] check.
        if (o instanceof String && ((String) o).length() == 0) {
            return true;
        }
        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }
        if (o instanceof List && ((List<Object>) o).isEmpty()) {
            return true;
        }
        if (o instanceof Collection && ((Collection<Object>) o).isEmpty()) {
            return true;
        }
        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        if (o instanceof Map && ((Map) o).size() == 0) {
            return true;
        }
        return false;
    }


    /**
     * @param changeSet
     * @Description 判断值是否变化
     * @Return boolean - true代表值有变化
     **/
    public static boolean isRealChanged(final ChangeData changeSet) {
        // A missing change set counts as no change.
        if (changeSet == null) {
            return false;
        }
        final Object oldObject = changeSet.getOldValue();
        final Object newObject = changeSet.getNewValue();
        return isRealChanged(oldObject, newObject);
    }

    /**
     * @param oldObject
     * @param newObject
     * @Description 判断两个值是否有变化
     * @Return boolean - true代表值有变化
     **/
    public static boolean isRealChanged(final Object oldObject, final Object newObject) {
        // null 判断
        if (oldObject == null && newObject == null) {
            return false;
        }
        if (oldObject == null) {
            return true;
        }
        if (newObject == null) {
            return true;
        }

        // compareTo ignores scale, so 1.0 and 1.00 are equal. A String new value is parsed, e.g.
        // old 5 and new "5.00" is no change. A non-numeric string makes the BigDecimal constructor
        // throw NumberFormatException. Any other new type, such as Integer, returns false.
        if (oldObject instanceof BigDecimal) {
            if (newObject instanceof BigDecimal
                    && ((BigDecimal) oldObject).compareTo((BigDecimal) newObject) != 0) {
                return true;
            } else if (newObject instanceof String
                    && ((BigDecimal) oldObject).compareTo(new BigDecimal(newObject.toString())) != 0) {
                return true;
            }
        } else if (oldObject.getClass().isAssignableFrom(newObject.getClass())) {
            if (newObject instanceof DynamicObject) {
                // Records are compared only by primary key, so the same record with edited fields
                // counts as unchanged.
                if (!((DynamicObject) newObject).getPkValue().equals(((DynamicObject) oldObject).getPkValue())) {
                    return true;
                }
            } else if (newObject instanceof OrmLocaleValue && oldObject instanceof OrmLocaleValue) {
                // A null locale value on either side counts as a change, even when both sides are
                // null.
                if (((OrmLocaleValue) newObject).getLocaleValue() == null) {
                    return true;
                }
                if (((OrmLocaleValue) oldObject).getLocaleValue() == null) {
                    return true;
                }
                if (!((OrmLocaleValue) oldObject).getLocaleValue().equals(
                        ((OrmLocaleValue) newObject).getLocaleValue())) {
                    return true;
                }
            } else {
                if (!oldObject.equals(newObject)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @description : 获取消息内容的SHA-256摘要值
     * @param : [message]
     */
    public static String getSHA256Base64Str(final String message) {
        // Input is encoded as UTF-8 first. The 32-byte digest becomes a 44-character Base64
        // string. A null message throws NullPointerException.
        try {
            // 获取MessageDigest实例，指定算法名称
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // 输入消息内容
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            final byte[] computation = digest.digest();
            // digest.digest()获取的是byte数组，使用base64输出
            return Base64.getEncoder().encodeToString(computation);
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
        }
    }

    /**
     * @description : 分组
     * @param : [originalList, batchSize]
     * @return : java.util.List<List < T>>
     */
    public static <T> List<List<T>> partition(final List<T> originalList, final int batchSize) {
        // A null list gives an empty result. A batchSize of zero throws ArithmeticException at the
        // modulo below.
        final List<List<T>> result = new ArrayList<>(16);
        if (originalList == null) {
            return result;
        }
        // For example, 7 items in batches of 3 give number 2 and remainder 1, so the batches are
        // [0,3), [3,6) and [6,7).
        final int remainder = originalList.size() % batchSize;
        final int number = originalList.size() / batchSize;
        for (int i = 0; i < number; i++) {
            // subList returns views backed by the original list, so structural changes to the
            // original afterwards invalidate the batches.
            final List<T> value = originalList.subList(i * batchSize, (i + 1) * batchSize);
            result.add(value);
        }
        if (remainder > 0) {
            result.add(originalList.subList(number * batchSize, originalList.size()));
        }
        return result;
    }

}
