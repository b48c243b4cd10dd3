/*
 * Fills two grid entries from the comma-separated form keys typed into the page when the search
 * button is clicked. For each form, getHoldBaseData collects the IDs of the base data entities its
 * fields refer to. click lists those per form in entryentity. It then takes the union over all
 * forms and writes one entryentitylang row per multilingual text field of each entity, with the
 * table holding its translations, the foreign key column, the route key and the app and cloud
 * names.
 */
package kd.mpscmm.msbd.formplugin.tool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.CloudMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * desc : 通过选择单据查询出包含的基础资料.<br/>
 * 
 */
public class SearchBasedataRelationPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(SearchBasedataRelationPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 按钮监听事件绑定
		Button s = this.getControl("search");
		s.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 清空数据
		this.getModel().deleteEntryData("entryentity");
		this.getModel().deleteEntryData("entryentitylang");

		// 读取页面输入的单据标识（逗号分隔）
		String billform = (String) this.getModel().getValue("billform");

		// An empty input only clears the grids and adds no rows.
		if (StringUtils.isNotEmpty(billform)) {
			// 1.逐个单据列出其引用的基础资料
			String[] billFormSigns = billform.trim().split("\\s*,\\s*");
			for (String billFormSign : billFormSigns) {
				// Looks up one form at a time so each form gets its own group of rows. Duplicates
				// within a form are removed by the set, but the same entity can appear again under
				// another form.
				Set<String> singleBaseEntityIDSet = this.getHoldBaseData(new String[] { billFormSign });
				List<String> singleBaseEntityIDSetList = new ArrayList<>(singleBaseEntityIDSet);
				for (int i = 0; i < singleBaseEntityIDSetList.size(); i++) {
					int subIndex = this.getModel().createNewEntryRow("entryentity");
					// Writes the form's name only on the first row of its group. A form that
					// cannot be resolved gets an empty set and no rows, so the lookup on the next
					// line runs only for forms that resolved.
					if (i == 0) {
						this.getModel().setValue("billformname",
								EntityMetadataCache.getDataEntityType(billFormSign).getDisplayName().getLocaleValue(),
								subIndex);
					}
					MainEntityType baseDataType = EntityMetadataCache
							.getDataEntityType(singleBaseEntityIDSetList.get(i));
					this.getModel().setValue("basedataname", baseDataType.getDisplayName(), subIndex);
					this.getModel().setValue("tablename", baseDataType.getAlias(), subIndex);
					this.getModel().setValue("dbrount", baseDataType.getDBRouteKey(), subIndex);
				}
			}

			// The set merges the entities of all forms, so each shared entity produces translation
			// rows only once. HashSet iteration gives no fixed row order.
			Set<String> baseEntityIDSet = this.getHoldBaseData(billFormSigns);

			for (String baseEntityID : baseEntityIDSet) {
				MainEntityType baseDataType = EntityMetadataCache.getDataEntityType(baseEntityID);
				// Entities without a table alias are skipped, since no translation table name can
				// be built for them.
				if (StringUtils.isNotEmpty(baseDataType.getAlias())) {
					// The translation table name is the main table alias with "_l" appended, for
					// example t_x becomes t_x_l.
					String langTableName = new StringBuilder(baseDataType.getAlias()).append("_l").toString();
					String appName = "", cloudName = "";
					// If the app or cloud lookup fails, the error is logged and the names stay
					// empty, so the fields are still listed.
					try {
						String appID = baseDataType.getBizAppNumber();
						AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appID);
						appName = appInfo.getName().getLocaleValue();
						CloudInfo cloudInfo = CloudMetadataCache.getAllCloudInfo().get(appInfo.getCloudNum());
						cloudName = cloudInfo.getName().getLocaleValue();
					} catch (Exception e) {
						log.error("获取 app 或者 cloud信息失败", e);
					}
					// Copies the names into an array because the lambda below cannot capture the
					// reassigned local variables.
					final String[] appAndCloud = new String[] { appName, cloudName };
					
					baseDataType.getAllFields().forEach((key, value) -> {
						if (value instanceof MuliLangTextProp) {
							// For a field inside an entry, the translation table and the foreign
							// key come from the entry's own alias and primary key rather than from
							// the main table.
							if (value.getParent() instanceof EntryType) {
								if (StringUtils.isNotEmpty(value.getParent().getAlias())) {
									String langTableName_fill = new StringBuilder(value.getParent().getAlias())
											.append("_l").toString();
									if (StringUtils.isNotEmpty(value.getAlias())) {
										int subIndex1 = this.getModel().createNewEntryRow("entryentitylang");
										this.getModel().setValue("basedata",
												baseDataType.getDisplayName().getLocaleValue(), subIndex1);
										this.getModel().setValue("langtablename", langTableName_fill, subIndex1);
										this.getModel().setValue("langfieldsname", value.getAlias(), subIndex1);
										this.getModel().setValue("dbrountlang", baseDataType.getDBRouteKey(),
												subIndex1);
										this.getModel().setValue("foreignkey",
												value.getParent().getPrimaryKey().getAlias(), subIndex1);
										this.getModel().setValue("remark",
												value.getDisplayName().getLocaleValue(), subIndex1);
										this.getModel().setValue("app",
												appAndCloud[0], subIndex1);
										this.getModel().setValue("cloud",
												appAndCloud[1], subIndex1);
									}
								}
							} else {
								// Fields on the main entity use the main translation table and the
								// entity's primary key as the foreign key.
								if (StringUtils.isNotEmpty(value.getAlias())) {
									int subIndex1 = this.getModel().createNewEntryRow("entryentitylang");
									this.getModel().setValue("basedata",
											baseDataType.getDisplayName().getLocaleValue(), subIndex1);
									this.getModel().setValue("langtablename", langTableName, subIndex1);
									this.getModel().setValue("langfieldsname", value.getAlias(), subIndex1);
									this.getModel().setValue("dbrountlang", baseDataType.getDBRouteKey(), subIndex1);
									this.getModel().setValue("foreignkey", baseDataType.getPrimaryKey().getAlias(),
											subIndex1);
									this.getModel().setValue("remark", value.getDisplayName().getLocaleValue(),
											subIndex1);
									this.getModel().setValue("app",	appAndCloud[0], subIndex1);
									this.getModel().setValue("cloud", appAndCloud[1], subIndex1);
								}
							}
						}
					});
				}
			}

		}

	}

	private Set<String> getHoldBaseData(String[] billFormSigns) {
		// A set, so an entity referenced by several fields or forms is kept once.
		Set<String> baseEntityIDSet = new HashSet<>();
		for (String billFormSign : billFormSigns) {
			MainEntityType billType;
			try {
				billType = EntityMetadataCache.getDataEntityType(billFormSign);
			} catch (Exception e) {
				// Keys that do not resolve to an entity type are skipped instead of aborting the
				// whole search.
				continue;
			}

			Map<String, IDataEntityProperty> fields = billType.getAllFields();
			fields.forEach((key, value) -> {
				// Fields without a column alias and flexible fields are ignored. Single and
				// multi-select base data fields give one entity ID each, while item-class fields
				// can give several.
				if (StringUtils.isNotEmpty(value.getAlias())) {
					if (!(value instanceof FlexProp)) {
						if (value instanceof BasedataProp) {
							String baseEntityID = ((BasedataProp) value).getBaseEntityId();
							if (StringUtils.isNotEmpty(baseEntityID)) {
								baseEntityIDSet.add(baseEntityID);
							}
						} else if (value instanceof MulBasedataProp) {
							String baseEntityID = ((MulBasedataProp) value).getBaseEntityId();
							if (StringUtils.isNotEmpty(baseEntityID)) {
								baseEntityIDSet.add(baseEntityID);
							}
						} else if (value instanceof ItemClassTypeProp) {
							ItemClassTypeProp prop = (ItemClassTypeProp) value;
							List<String> baseEntityIDs = prop.getBaseEntityIds();
							// The list may be null, and empty IDs within it are dropped.
							if (baseEntityIDs != null) {
								for (String baseEntityID : baseEntityIDs) {
									if (StringUtils.isNotEmpty(baseEntityID)) {
										baseEntityIDSet.add(baseEntityID);
									}
								}
							}
						}
					}
				}
			});
		}
		return baseEntityIDSet;
	}

}
