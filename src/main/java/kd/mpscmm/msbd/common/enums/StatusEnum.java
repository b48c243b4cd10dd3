/*
 * Maps the three document status codes "A", "B" and "C" to display names that come from the
 * multi-language resource bundle.
 */
package kd.mpscmm.msbd.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据业务状态枚举：保存、提交、审核
 */

@SdkDeprecated
public enum StatusEnum {

	// 保存
	SAVE(new MultiLangEnumBridge("保存", "StatusEnum_1", "mpscmm-msbd-common", new Object[0]), "A"),
	// 已提交
	SUBMIT(new MultiLangEnumBridge("已提交", "StatusEnum_2", "mpscmm-msbd-common", new Object[0]), "B"),
	// 已审核
	AUDIT(new MultiLangEnumBridge("已审核", "StatusEnum_3", "mpscmm-msbd-common", new Object[0]), "C");

	/**
	 * Holds the localized text source. The name is loaded from it on every getName call rather
	 * than stored once.
	 */
	private MultiLangEnumBridge bridge = null;

	private String value;

	private StatusEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	/**
	 * Because the text is loaded on each call, the returned name follows the language in effect at
	 * the time of the call.
	 */
	public String getName() {
		return bridge.loadKDString();

	}

	public String getValue() {
		return this.value;

	}

	/**
	 * 根据状态值获取状态名称，未匹配时返回null
	 *
	 * @param value 状态值
	 * @return 状态名称
	 */
	public static String getName(String value) {
		String name = null;
		for (StatusEnum s : StatusEnum.values()) {
			// The code is always called on a non-null constant value, so a null argument matches
			// nothing and the method returns null without throwing.
			if (s.getValue().equals(value)) {
				name = s.getName();
				break;
			}
		}
		return name;
	}
}
