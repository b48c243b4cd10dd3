/*
 * Reads field values from a bill data package, either from its header or from the rows of an entry
 * or sub-entry, and can turn them into display text. A field key may be a dotted path such as
 * "customer.name": each segment is looked up on the current object and, while the value is itself
 * a DynamicObject, the walk continues into it until the last segment. The public methods check
 * arguments and split the path, and the private recursive readers do the walk. Formatting picks a
 * rule by property type through valueFmt, which hands decimal fields to the precision and currency
 * logic. Formatting reads the current user's date and currency preferences on every call.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.format.DateFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 对象帮助类
 */
public class DynamicObjectHelper {

    /**
     * 根据字段key从head取值,不格式化
     * @param bill 单据数据包
     * @param field 字段
     * @return Object
     * @see #getValue4Head(DynamicObject, String, Boolean)
     */
    @SdkDeprecated
    public static Object getValue4Head(final DynamicObject bill, final String field) {
        // Formatting is off, so the raw stored value, or null, comes back.
        return getValue4Head(bill, field, Boolean.FALSE);
    }
    /**
     * 根据字段key从分录取值,不格式化
     * 
     * @param bill 单据数据包
     * @param entryKey 分录key,不能是分录字段key
     * @param entryFields 分录字段集合
     * @return List<Object[]>
     * @see #getValue4Entry(DynamicObject, String, List, Boolean)
     */
    public static List<Object[]> getValue4Entry(final DynamicObject bill, final String entryKey,
        final List<String> entryFields) {
        // Formatting is off, so each cell holds the raw property value.
        return getValue4Entry(bill, entryKey, entryFields, Boolean.FALSE);
    }

    /**
     * 根据字段key从单据头取值,可选择是否格式化
     * @param bill 单据数据包
     * @param field 字段||对象标识.字段
     * @param isFormat 是否格式化值（例如:精度、操作员数字格式、时间格式等）
     * @return Object
     */
    public static Object getValue4Head(final DynamicObject bill, final String field, final Boolean isFormat) {
        // Null or empty inputs give null instead of throwing.
        if (StringUtils.isEmpty(field) || null == bill || null == isFormat) {
            return null;
        }
        // A key without a dot becomes a one-segment path, and "a.b" becomes ["a","b"]; the walk
        // starts at index 0.
        return getValue4Head(bill, field.contains(".") ? field.split("\\.") : new String[] {field}, 0,
            isFormat);
    }

    /**
     * 根据字段key从分录取值,可选择是否格式化
     * 
     * @param bill 单据数据包
     * @param entryKey 分录key,不能是分录字段key
     * @param entryFields 分录字段集合
     * @param isFormat 是否格式化值（例如:精度、操作员数字格式、时间格式等）
     * @return List<Object[]>
     */
    public static List<Object[]> getValue4Entry(final DynamicObject bill, final String entryKey,
        final List<String> entryFields, final Boolean isFormat) {
        // Null means invalid arguments, while a valid call whose entry key matches no property
        // returns the empty list below.
        if (null == entryFields || 0 == entryFields.size() || null == bill || null == isFormat) {
            return null;
        }
        final List<Object[]> tableData = new ArrayList<>(16);
        // The cast expects the bill's type to be a bill entity type; findProperty searches the
        // bill's whole metadata, including properties that sit under entries.
        final BillEntityType entityType = (BillEntityType)bill.getDataEntityType();
        final IDataEntityProperty entityTypeProperty = entityType.findProperty(entryKey);
        if (entityTypeProperty != null) {
            /** 判断子分录 */
            if (entityTypeProperty instanceof SubEntryProp) {
                final DynamicObjectCollection entryRowList =
                    bill.getDynamicObjectCollection(entityTypeProperty.getParent().getName());
                for (final DynamicObject entryRow : entryRowList) {
                    final DynamicObjectCollection subEntryRowList = entryRow.getDynamicObjectCollection(entryKey);
                    // Empty collections are skipped and add no rows.
                    if (subEntryRowList.size() > 0) {
                        Object[][] value4Entry = getValue4Entry(bill, subEntryRowList, entryFields, isFormat);
                        if (value4Entry != null) {
                            for (int i = 0; i < value4Entry.length; i++) {
                                tableData.add(value4Entry[i]);
                            }
                        }
                    }
                }
            } else {
                final DynamicObjectCollection entryRowList = bill.getDynamicObjectCollection(entryKey);
                if (entryRowList.size() > 0) {
                    Object[][] value4Entry = getValue4Entry(bill, entryRowList, entryFields, isFormat);
                    if (value4Entry != null) {
                        for (int i = 0; i < value4Entry.length; i++) {
                            tableData.add(value4Entry[i]);
                        }
                    }
                }
            }
        }
        return tableData;
    }

    private static Object[][] getValue4Entry(final DynamicObject bill, final DynamicObjectCollection rows,
        final List<String> entryFields, final Boolean isFormat) {
        // There is one array per row and one cell per requested field, in the order of
        // entryFields.
        Object[][] data = new Object[rows.size()][entryFields.size()];
        // With formatting on the array is a String[][], so callers can cast the cells to String.
        if (isFormat) {
            data = new String[rows.size()][entryFields.size()];
        }
        for (int i = 0; i < rows.size(); i++) {
            final DynamicObject row = rows.get(i);
            for (int j = 0; j < entryFields.size(); j++) {
                final String field = entryFields.get(j);
                data[i][j] = getValue4EntryRow(bill, row,
                    field.contains(".") ? field.split("\\.") : new String[] {field}, 0,
                    isFormat);
            }
        }
        return data;
    }

    private static Object getValue4EntryRow(final DynamicObject entity, final DynamicObject curEntryRow,
        final String[] field, final int index, final Boolean isFormat) {
        Object value = null;
        // Only the current segment is looked up, on this row's own type; an unknown segment leaves
        // the value null.
        final IDataEntityProperty property = curEntryRow.getDynamicObjectType().getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(curEntryRow);
            if (value != null) {
                // Flex fields are formatted even when formatting is off, and any further path
                // segments are ignored for them.
                if (property instanceof FlexProp) {
                    value = valueFmt(entity, curEntryRow, property, value);
                } else if (field.length == index + 1) {
                    if (isFormat) {
                        value = valueFmt(entity, curEntryRow, property, value);
                    }
                } else if (value instanceof DynamicObject) {
                    // The remaining segments are read from the referenced object through the
                    // header reader, so from here on formatting treats that object as the entity.
                    value = getValue4Head((DynamicObject)value, field, index + 1, isFormat);
                }
            }
        }
        // With formatting on, a value becomes its text and a missing value "", so formatted cells
        // are never null and always fit the String array.
        return isFormat ? (value != null ? value.toString() : "") : value;
    }

    /**
     * Works like getValue4EntryRow but has no flex special case, and the object being walked
     * serves as both entity and parent during formatting.
     */
    private static Object getValue4Head(final DynamicObject entity, final String[] field, final int index,
        final Boolean isFormat) {
        Object value = null;
        final IDataEntityProperty property = entity.getDynamicObjectType().getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(entity);
            if (value != null) {
                if (field.length == index + 1) {
                    if (isFormat) {
                        value = valueFmt(entity, property, value);
                    }
                } else if (value instanceof DynamicObject) {
                    // When a middle segment's value is not a DynamicObject, the walk stops and
                    // that value is returned unchanged.
                    value = getValue4Head((DynamicObject)value, field, index + 1, isFormat);
                }
            }
        }
        // Formatted results are already text from valueFmt, and a missing value becomes "".
        return isFormat ? (value != null ? value : "") : value;
    }

    /**
     * 
     * @param curEntityValue 需要进行格式化的实体
     * @param curProp 该实体的属性
     * @param curPropValue 该实体属性对应的值
     * @return
     */
    private static String valueFmt(final DynamicObject curEntityValue, final IDataEntityProperty curProp,
        final Object curPropValue) {
        // On the header path the object that owns the property is also the parent used for tag and
        // flex lookups.
        final Object valueFmt = valueFmt(curEntityValue, curEntityValue, curProp, curPropValue);
        return valueFmt != null ? valueFmt.toString() : "";
    }

    /**
     * @param curEntityValue 需要进行格式化的实体(参数决定)
     * @param parentPropValue 当前属性的上一级对象
     * @param curProp 该实体的属性
     * @param curValue 该实体属性对应的值
     * @return
     */
    private static Object valueFmt(final DynamicObject curEntityValue, final DynamicObject parentPropValue,
        final IDataEntityProperty curProp, final Object curValue) {
        // A null value or property gives the empty string.
        if (curValue == null || curProp == null) {
            return StringUtils.getEmpty();
        }
        /** 超长整数 */
        else if (curProp instanceof BigIntProp) {
            return curValue.toString();
        }
        /** 整数  */
        else if (curProp instanceof IntegerProp) {
            return curValue.toString();
        }
        /** 多行文本  */
        else if (curProp instanceof LargeTextProp) {
            // The large text is followed by a line break and the companion "<name>_tag" field,
            // which is read from the parent object.
            return curValue + "\r\n" + parentPropValue.getString(curProp.getName() + "_tag");
        }
        /** 多语言文本 */
        else if (curProp instanceof MuliLangTextProp) {
            // Multi-language text gives the value for the current locale.
            return ((OrmLocaleValue)curValue).getLocaleValue();
        }
        /** 数量 + 单价 + 金额 */
        else if (curProp instanceof DecimalProp) {
            /** 对“数量 + 单价 + 金额”进行格式化(要区分其中的BigDecimal,不是那三个类型需要原值返回)*/
            return decimalFmt(curEntityValue, parentPropValue, (DecimalProp)curProp, curValue);
        }
        /** 日期 */
        else if (curProp instanceof DateProp) {
            // The current user's configured date pattern takes priority, and an empty pattern
            // falls back to the field's own date format.
            final String fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
            if (StringUtils.isEmpty(fmt)) {
                return ((DateProp)curProp).getDateFormat().format(curValue);
            } else {
                final DateFormat df = new DateFormat();
                return df.getDateTimeFormat(fmt).format(curValue);
            }
        }
        /** 日期+时间 */
        else if (curProp instanceof DateTimeProp) {
            final String fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
            if (StringUtils.isEmpty(fmt)) {
                return ((DateTimeProp)curProp).getDateFormat().format(curValue);
            } else {
                final DateFormat df = new DateFormat();
                // The user's format gives the date part; the time keeps the field's own pattern.
                return df.getDateTimeFormat(fmt + " HH:mm:ss").format(curValue);
            }
        }
        /** 核算维度 */
        else if (curProp instanceof FlexProp) {
            // Flex values are rendered from the parent object that holds the flex field, not from
            // the value itself.
            return FlexValueFormatUtils.getReportDisplayValue(parentPropValue, (FlexProp)curProp);
        }
        /** 基础资料 */
        else if (curProp instanceof BasedataProp) {
            // The basedata property's display field is used, or "name" when none is set.
            final String displayProp = ((BasedataProp)curProp).getDispProp().getName();
            return StringUtils.isEmpty(displayProp) ? ((DynamicObject)curValue).getString("name")
                : ((DynamicObject)curValue).getString(displayProp);
        }
        /** 多选基础 */
        else if (curProp instanceof MulBasedataProp) {
            final String displayProp = ((MulBasedataProp)curProp).getDispProp().getName();
            final List<String> names = new ArrayList<>(((DynamicObjectCollection)curValue).size());
            ((DynamicObjectCollection)curValue)
                .forEach(d -> names.add(((DynamicObject)d.get(1)).getString(displayProp)));
            return String.join(";", names);
        }
        /** 下拉 */
        else if (curProp instanceof ComboProp) {
            // The stored value is passed as text to the combo property's item lookup by name.
            return ((ComboProp)curProp).getItemByName(curValue.toString());
        }
        /** 布尔 */
        else if (curProp instanceof BooleanProp) {
            // Gives localized yes or no text from the resource bundle.
            return (boolean)curValue ? ResManager.loadKDString("是", "DynamicObjectHelper_0", "mpscmm-msbd-common")
                : ResManager.loadKDString("否", "DynamicObjectHelper_1", "mpscmm-msbd-common");
        } else {
            // Any other property type returns the raw value unchanged.
            return curValue;
        }

    }

    private static Object decimalFmt(final DynamicObject parentDym, final DynamicObject row, final DecimalProp prop,
        final Object value) {
        // Decimal-field values that are not BigDecimal pass through unchanged.
        if (value instanceof BigDecimal) {
            return bigDecimalFmt(parentDym, row, prop, (BigDecimal)value);
        }
        else {
            return value;
        }
    }

    private static Object bigDecimalFmt(final DynamicObject parentDym, final DynamicObject row, final DecimalProp prop,
        final BigDecimal value) {
        BigDecimal param = value;
        final int scale = prop.getScale();
        // A scale of 0 means no field-level rounding; otherwise HALF_UP applies, so scale 2 turns
        // 1.005 into 1.01.
        if (scale != 0) {/** 按照属性的设定精度得到值 */
            param = param.setScale(scale, RoundingMode.HALF_UP);
        }
        String ctlPropName = prop.getControlPropName();
        if (StringUtils.isEmpty(ctlPropName)) {
            // With no control property, the value goes through the default-locale NumberFormat,
            // which groups digits and keeps at most three fraction digits.
            return NumberFormat.getNumberInstance().format(param);
        }
        IDataEntityProperty ctlProp =
            ((BillEntityType)parentDym.getDynamicObjectType()).findProperty(ctlPropName);
        // The control property may sit on an entry or on the header, so its value is read from the
        // row or from the bill to match; that value supplies the precision fields read below.
        DynamicObject ctlPropValue = (ctlProp.getParent() instanceof EntryType) ? (DynamicObject)ctlProp.getValue(row)
            : (DynamicObject)ctlProp.getValue(parentDym);
        // With no control value set, the value falls back to plain number formatting.
        if (ctlPropValue == null) {
            return NumberFormat.getNumberInstance().format(param);
        }
        if (prop instanceof PriceProp) {
            // An empty user preference falls back to the control object's "sign" field, "none"
            // drops the prefix, and any other result is used as it stands; prices round to the
            // "priceprecision" field.
            String sign = getCurrencySign(ctlPropValue);
            if (StringUtils.isEmpty(sign)) {
                sign = ctlPropValue.getString("sign");
            } else if ("none".equals(sign)) {
                /** 全都不显示 */
                sign = "";
            }
            return formatBigDecimal(param, ctlPropValue.getInt("priceprecision"), sign);
        } else if (prop instanceof AmountProp) {
            // Amounts use the same sign rules with "amtprecision"; for example, 1234.5 with
            // amtprecision 2 and sign "$" gives "$1234.50".
            String sign = getCurrencySign(ctlPropValue);
            if (StringUtils.isEmpty(sign)) {
                sign = ctlPropValue.getString("sign");
            } else if ("none".equals(sign)) {
                /** 全都不显示 */
                sign = "";
            }
            return formatBigDecimal(param, ctlPropValue.getInt("amtprecision"), sign);
        } else if (prop instanceof QtyProp) {
            // Quantities round to the control object's "precision" and never get a prefix.
            return formatBigDecimal(param, ctlPropValue.getInt("precision"), "");
        } else {
            // Other decimal subtypes return the rounded BigDecimal, not text.
            return param;
        }
    }

    private static String getCurrencySign(DynamicObject ctlPropValue) {
        String sign = "";
        // The user's cnyShowPrefix setting decides the sign: "1" takes the control object's "sign"
        // field, "2" its "number" field, and "3" the marker "none"; any other value leaves "", so
        // the caller falls back to "sign".
        Map<String, String> currency = InteServiceHelper.getCurrencyFormat(UserServiceHelper.getCurrentUserId());
        if ("1".equals(currency.get("cnyShowPrefix"))) {
            sign = ctlPropValue.getString("sign");
        }
        if ("2".equals(currency.get("cnyShowPrefix"))) {
            sign = ctlPropValue.getString("number");
        }
        if ("3".equals(currency.get("cnyShowPrefix"))) {
            sign = "none";
        }
        return sign;
    }

    private static String formatBigDecimal(final BigDecimal value, final int precision, final String sign) {
        StringBuffer decimal = new StringBuffer();
        // A nonzero value, or any value at precision 0, is rounded HALF_UP to the precision and
        // printed with no exponent and no grouping; for example, 2.5 at precision 4 gives
        // "2.5000".
        if (precision == 0 || !(value.compareTo(BigDecimal.ZERO) == 0)) {
            decimal.append(value.setScale(precision, RoundingMode.HALF_UP).toPlainString());
        } else {
            // Zero with a positive precision is built by hand as "0." followed by that many zeros,
            // so precision 2 gives "0.00".
            decimal.append(precision == 0 ? "0" : "0.");
            for (int i = 0; i < precision; i++) {
                decimal.append('0');
            }
        }
        // An empty sign leaves the bare number.
        if (!StringUtils.isEmpty(sign)) {
            return sign + decimal;
        } else {
            return decimal.toString();
        }
    }
}
