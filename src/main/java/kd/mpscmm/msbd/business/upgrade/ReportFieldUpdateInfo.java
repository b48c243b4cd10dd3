/*
 * Adds one report column, newField, to the column-mapping JSON in T_SCMC_RPT_COLMAP and to every
 * matching report definition in T_SCMC_RPT_CF and T_SCMC_RPT_CF_COLS on the scm route, and
 * optionally places it right after a given column. The caller sets the target through the setters,
 * calls initDataSourceInfo, optionally calls setAfterField on the returned object, and then calls
 * updateReportInfo. updateReportInfo first runs read-only queries to collect batch parameters:
 * mapping rewrites, new column and locale rows, and seq shifts. buildUpdateExistFieldSeqParams and
 * calcSeqUpdate add reorders for definitions that already hold the column. All writes then run as
 * batches under one transaction handle. Only rows whose modify date is at or before
 * modifyDateUpdate are touched, and touched rows get that same date back.
 */
package kd.mpscmm.msbd.business.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ReportFieldUpdateInfo {

    private static final Log logger = LogFactory.getLog(ReportFieldUpdateInfo.class);

    /**
     * Cutoff in yyyy-MM-dd HH:mm:ss form. Rows modified later than this, or with no date, are
     * skipped, and rows that are updated get this value as their new FMODIFYDATE.
     */
    private String modifyDateUpdate = "2024-04-08 00:00:00";

    /**
     * Matched against FREPORTENTITY in the mapping table and FREPO in the definition table.
     */
    private String reportFieldEntity = "sm_salprofitmidresult";

    /**
     * Filters only the mapping query, through FSRCENTITY.
     */
    private String srcEntity = "im_saloutbill";

    /**
     * Matched against FREPORT in the definition table.
     */
    private String reportSign = "sm_salgrossprofitrptx";

    /**
     * The column key added to the mapping's repocol array and written as FREPO_COL of the new
     * definition rows.
     */
    private String newField = "salgrossprofitrate";

    /**
     * Appended to the srccol array for new mapping entries; when it is empty, an existing entry's
     * srccol value is kept.
     */
    private String srcCol = "";

    /**
     * Same role as srcCol, but for the fullsrccol array.
     */
    private String fullSrcCol = "";

    /**
     * Written to the definition headers together with dataSegOrgName, only when both are
     * non-empty.
     */
    private String dataSegOrg;

    private String dataSegOrgName;

    /**
     * Stays null until initDataSourceInfo runs; the insert path and the reorder path both read it.
     */
    private DataSourceInfo dataSourceInfo;

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    /**
     *
     * @param showRefProp    是否参考字段
     * @param showProp       是否显示字段
     * @param colName_CN     显示字段中文名称
     * @param colName_TW     显示字段台湾中文名称
     * @param defShow        是否默认显示
     * @param calType        字段类型
     * @param dataSegType    初始化数据隔离模式
     * @return 数据源定义
     *
     */
    public DataSourceInfo initDataSourceInfo(String showRefProp, String showProp, String colName_CN, String colName_TW,
                                             String defShow, String calType, String dataSegType) {
        // Each call builds a new instance, and init does not set afterField, so setAfterField has
        // to be called on the object returned here and not on an earlier one.
        dataSourceInfo = new DataSourceInfo();
        dataSourceInfo.init(showRefProp, showProp, colName_CN, colName_TW, defShow, calType, dataSegType);
        return dataSourceInfo;
    }


    /**
     * 主方法：升级新字段相关信息
     *
     * @param fieldLog 日志标识，为空时取新字段名
     */
    public void updateReportInfo(String fieldLog) {
        // fieldLog only prefixes the log lines; it has no effect on what is written.
        if (StringUtils.isEmpty(fieldLog)) {
            fieldLog = newField;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifyDateUpdate = getModifyDateUpdate();
        try {
            List<Object[]> updateParamList = new LinkedList<>();
            // A malformed cutoff throws here and is caught by the outer handler before any query
            // or write.
            java.util.Date modifyDateUp = sdf.parse(modifyDateUpdate);
            logger.info(new StringBuilder(fieldLog).append(" updated start.").toString());
            //update import info
            StringBuilder mappingSql = new StringBuilder("SELECT FID,FMAPINFO_TAG,FMODIFYDATE FROM T_SCMC_RPT_COLMAP WHERE FREPORTENTITY='").append(reportFieldEntity).append("' AND FSRCENTITY='").append(srcEntity).append("'");
            // Collects mapping rewrites in memory; the actual UPDATE runs later inside the
            // transaction.
            DB.query(DBRoute.of("scm"), mappingSql.toString(), resultSet -> {
                while (resultSet.next()) {
                    Long fid = resultSet.getLong("FID");
                    String fieldTag = resultSet.getString("FMAPINFO_TAG");
                    java.util.Date modifyDate = resultSet.getDate("FMODIFYDATE");
                    // A row qualifies when the cutoff is at or after its modify date. Because
                    // updated rows are stamped with the cutoff itself, they still qualify on a
                    // rerun with the same cutoff, and the contains check then stops a duplicate
                    // entry.
                    if (StringUtils.isNotEmpty(fieldTag) && modifyDate != null && modifyDateUp.compareTo(modifyDate) >= 0) {
                        JSONObject mapInfo = JSONObject.parseObject(fieldTag);
                        JSONArray colInfos = mapInfo.getJSONArray("repocol");
                        JSONArray fullsrccols = mapInfo.getJSONArray("fullsrccol");
                        JSONArray defvals = mapInfo.getJSONArray("defval");
                        JSONArray remarks = mapInfo.getJSONArray("remark");
                        JSONArray srccols = mapInfo.getJSONArray("srccol");

                        // The five arrays are parallel, so index i of repocol pairs with index i
                        // in each of the others; appending one item to each keeps them aligned.
                        if (!colInfos.contains(newField)) {
                            colInfos.add(newField);
                            fullsrccols.add(fullSrcCol);
                            defvals.add("");
                            remarks.add("");
                            srccols.add(getSrcCol());
                            Object[] updateParam = new Object[3];
                            updateParam[0] = JSONObject.toJSONString(mapInfo);
                            updateParam[1] = modifyDateUp;
                            updateParam[2] = fid;
                            updateParamList.add(updateParam);
                        } else {//update field in tag
                            // Only non-empty configured values overwrite the existing positions.
                            // The row is queued for rewrite even when nothing changed.
                            int idx = colInfos.indexOf(newField);
                            if (idx >= 0) {
                                if (StringUtils.isNotEmpty(fullSrcCol)) {
                                    fullsrccols.set(idx, fullSrcCol);
                                }
                                if (StringUtils.isNotEmpty(getSrcCol())) {
                                    srccols.set(idx, getSrcCol());
                                }
                                Object[] updateParam = new Object[3];
                                updateParam[0] = JSONObject.toJSONString(mapInfo);
                                updateParam[1] = modifyDateUp;
                                updateParam[2] = fid;
                                updateParamList.add(updateParam);
                            }
                        }
                    }
                }
                return null;
            });

            //获取当前定义单是否含有该字段与当前待升级相同
            List<Long> existSrcFids = new ArrayList<>();
            // Definitions that already contain newField; these are reorder candidates and never
            // get a second copy of the column.
            StringBuilder existSrcFidsSql = new StringBuilder("SELECT T1.FID FID,T2.FREPO_COL FREPO_COL FROM T_SCMC_RPT_CF T1 INNER JOIN T_SCMC_RPT_CF_COLS T2 ON T1.FID=T2.FID ")
                    .append("WHERE T1.FREPO='").append(reportFieldEntity).append("' AND T1.FREPORT='").append(reportSign).append("' AND T2.FREPO_COL='").append(newField).append("'");
            DB.query(DBRoute.of("scm"), existSrcFidsSql.toString(), resultSet -> {
                while (resultSet.next()) {
                    Long fid = resultSet.getLong("FID");
                    existSrcFids.add(fid);
                }
                return null;
            });

            //update data define info
            List<Long> fids = new ArrayList<>();
            StringBuilder srcFidsSql = new StringBuilder("SELECT FID,FMODIFYDATE FROM T_SCMC_RPT_CF WHERE FREPO='").append(reportFieldEntity).append("' AND FREPORT='").append(reportSign).append("'");
            DB.query(DBRoute.of("scm"), srcFidsSql.toString(), resultSet -> {
                while (resultSet.next()) {
                    Long fid = resultSet.getLong("FID");
                    java.util.Date modifyDate = resultSet.getDate("FMODIFYDATE");
                    // A definition that already holds the column is reordered only within the
                    // cutoff too.
                    if (modifyDate == null || modifyDateUp.compareTo(modifyDate) < 0) {
                        // removeIf drops every copy of this id, so a definition modified after the
                        // cutoff is neither reordered nor given a new column. Any other in-range
                        // definition without the column becomes an insert target.
                        existSrcFids.removeIf(fid::equals);
                    } else if (!existSrcFids.contains(fid)) {
                        fids.add(fid);
                    }
                }
                return null;
            });
            List<Object[]> insertDataSrcParamList = new LinkedList<Object[]>();
            List<Object[]> insertDataSrcParamList_l2 = new LinkedList<Object[]>();
            List<Object[]> updateDataSrcSeqParamList = new LinkedList<Object[]>();
            List<Object[]> updateExistFieldSeqParamList = this.buildUpdateExistFieldSeqParams(existSrcFids);
            // The guard keeps the IN list from being empty. For fids [5, 9] the loop builds "FID
            // IN (5,9)".
            if (fids.size() > 0) {
                StringBuilder selectDataSrcEntry = new StringBuilder("SELECT FID,FSEQ,FENTRYID,FREPO_COL FROM T_SCMC_RPT_CF_COLS WHERE FID IN (");
                for (int i = 0; i < fids.size() - 1; i++) {
                    selectDataSrcEntry.append(fids.get(i)).append(",");
                }
                selectDataSrcEntry.append(fids.get(fids.size() - 1));
                // The ordering is required because the loop starts a new definition whenever FID
                // changes and counts positions with seqCursor in seq order.
                selectDataSrcEntry.append(") ORDER BY FID,FSEQ");
                DB.query(DBRoute.of("scm"), selectDataSrcEntry.toString(), resultSet -> {
                    // The sentinel differs from the first row's FID, so the first row opens a
                    // group.
                    Long dataSrcID = 0L;
                    int seqCursor = 0;
                    Object[] updateParam = null;
                    while (resultSet.next()) {
                        Long fid = resultSet.getLong("FID");
                        // The first row of each definition creates exactly one new column row for
                        // it. Its array order matches the column list of the INSERT into
                        // T_SCMC_RPT_CF_COLS.
                        if (!fid.equals(dataSrcID)) {//insert to tail
                            //base
                            seqCursor = 1;
                            updateParam = new Object[10];
                            updateParam[0] = fid;
                            updateParam[1] = getDataSourceInfo().getShowRefProp();
                            updateParam[2] = getDataSourceInfo().getShowProp();
                            updateParam[3] = getDataSourceInfo().getColName_CN();
                            updateParam[4] = newField;
                            updateParam[5] = getDataSourceInfo().getDefShow();
                            // This generated entry id is reused as FENTRYID for the locale-name
                            // rows.
                            updateParam[6] = DB.genGlobalLongId();
                            updateParam[7] = getDataSourceInfo().getCalType();
                            // Placeholder seq; the positioning logic below overwrites it while the
                            // definition's rows are read, unless afterField is set and never
                            // found.
                            updateParam[8] = 100;
                            updateParam[9] = getDataSourceInfo().getDataSegType();
                            insertDataSrcParamList.add(updateParam);
                            dataSrcID = fid;

                            //l2
                            Object[] updateParam_l2 = new Object[4];
                            //pkid
                            updateParam_l2[0] = DB.genStringId("T_SCMC_RPT_CF_COLS_L");
                            //zh_CN
                            updateParam_l2[1] = "zh_CN";
                            // A zh_CN name row is added for every new column, and a zh_TW row only
                            // when a TW name was given.
                            updateParam_l2[2] = getDataSourceInfo().getColName_CN();
                            updateParam_l2[3] = updateParam[6];
                            insertDataSrcParamList_l2.add(updateParam_l2);

                            if (StringUtils.isNotEmpty(getDataSourceInfo().getColName_TW())) {
                                updateParam_l2 = new Object[4];
                                //pkid
                                updateParam_l2[0] = DB.genStringId("T_SCMC_RPT_CF_COLS_L");
                                //zh_TW
                                updateParam_l2[1] = "zh_TW";
                                updateParam_l2[2] = getDataSourceInfo().getColName_TW();
                                updateParam_l2[3] = updateParam[6];
                                insertDataSrcParamList_l2.add(updateParam_l2);
                            }
                        } else {
                            seqCursor += 1;
                        }
                        //move seq to after repo_col
                        if (updateParam != null) {
                            // With an after field, the new column takes the seq just after the
                            // after-field row. Each row is renumbered to its position, plus one
                            // for rows after the after field, and only seqs that differ are
                            // queued. If the after field never appears, the new column keeps seq
                            // 100.
                            if (StringUtils.isNotEmpty(getDataSourceInfo().getAfterField())) {
                                int currentSeq = resultSet.getInt("FSEQ");
                                String currentRepoCol = resultSet.getString("FREPO_COL");
                                // Example with rows A(1), B(2), C(3) and afterField B: A and B
                                // match their positions, so nothing is queued. At B the new column
                                // gets seq 3 and the cursor moves to 3. C then gets cursor 4,
                                // which differs from 3, so (4, C's entry id) is queued. The result
                                // is A1, B2, new 3, C4.
                                if (seqCursor != currentSeq) {
                                    Object[] updateSeqParam = new Object[2];
                                    updateSeqParam[0] = seqCursor;
                                    updateSeqParam[1] = resultSet.getLong("FENTRYID");
                                    updateDataSrcSeqParamList.add(updateSeqParam);
                                }
                                if (StringUtils.isNotEmpty(currentRepoCol) && currentRepoCol.equals(getDataSourceInfo().getAfterField())) {
                                    updateParam[8] = seqCursor + 1;
                                    seqCursor += 1;
                                }
                            } else {
                                // Updated on every row, so it ends as the row count plus one; for
                                // three rows the new column gets seq 4. Existing seqs are not
                                // renumbered in this case.
                                updateParam[8] = seqCursor + 1;
                            }
                        }
                    }
                    return null;
                });
            }


            // All batch writes below share this handle, so a failure in any of them marks the
            // whole set for rollback.
            TXHandle h = TX.required(this.getClass().getName());
            try {
                if (updateParamList.size() > 0) {
                    String updateSql = "UPDATE T_SCMC_RPT_COLMAP SET FMAPINFO_TAG=?,FMODIFYDATE=? WHERE FID = ?";
                    DB.executeBatch(DBRoute.of("scm"), updateSql, updateParamList);
                    logger.info(new StringBuilder(fieldLog).append(" COLMAP updated success.").toString());
                }
                // The header date, segment and locale writes sit inside this block, so they run
                // only when at least one new column row was built.
                if (insertDataSrcParamList.size() > 0) {
                    String insertSql = "INSERT INTO T_SCMC_RPT_CF_COLS(FID,FSHOWREFPROP,FSHOWPROP,FCOLNAME,FREPO_COL,FDEFSHOW,FENTRYID,FCALTYPE,FSEQ,FDATASEGTYPE) VALUES (?,?,?,?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("scm"), insertSql, insertDataSrcParamList);
                    //update header
                    String updateDataSourceHeadSql = "UPDATE T_SCMC_RPT_CF SET FMODIFYDATE=? WHERE FID =?";
                    List<Object[]> updateDataSrcHeadParamList = new LinkedList<Object[]>();
                    for (Long fid : fids) {
                        Object[] param = new Object[2];
                        // Stamping the cutoff means that on a rerun these definitions pass the
                        // date filter but appear in existSrcFids, so they are reordered and not
                        // given a second column.
                        param[0] = modifyDateUp;
                        param[1] = fid;
                        updateDataSrcHeadParamList.add(param);
                    }

                    // The segment organisation is written only when both its id and name are
                    // configured.
                    if (StringUtils.isNotEmpty(dataSegOrg) && StringUtils.isNotEmpty(dataSegOrgName)) {
                        String updateDataSourceHeadSegSql = "UPDATE T_SCMC_RPT_CF SET FDATASEGORG=?,FDATASEGORGNAME=? WHERE FID =?";
                        List<Object[]> updateDataSrcHeadParamSegList = new LinkedList<>();
                        for (Long fid : fids) {
                            Object[] param = new Object[3];
                            param[0] = dataSegOrg;
                            param[1] = dataSegOrgName;
                            param[2] = fid;
                            updateDataSrcHeadParamSegList.add(param);
                        }

                        DB.executeBatch(DBRoute.of("scm"), updateDataSourceHeadSegSql, updateDataSrcHeadParamSegList);
                    }


                    DB.executeBatch(DBRoute.of("scm"), updateDataSourceHeadSql, updateDataSrcHeadParamList);
                    logger.info(new StringBuilder(fieldLog).append(" dataSource updated success.").toString());

                    //l2
                    if (insertDataSrcParamList_l2.size() > 0) {
                        String insertSql_l2 = "INSERT INTO T_SCMC_RPT_CF_COLS_L(FPKID,FLOCALEID,FCOLNAME,FENTRYID) VALUES (?,?,?,?)";
                        DB.executeBatch(DBRoute.of("scm"), insertSql_l2, insertDataSrcParamList_l2);
                        logger.info(new StringBuilder(fieldLog).append(" dataSource_l2 updated success.").toString());
                    }
                }
                // Shifts the existing rows of newly extended definitions to make room after
                // afterField.
                if (updateDataSrcSeqParamList.size() > 0) {
                    String updateSql = "UPDATE T_SCMC_RPT_CF_COLS SET FSEQ=? WHERE FENTRYID = ?";
                    DB.executeBatch(DBRoute.of("scm"), updateSql, updateDataSrcSeqParamList);
                }

                // Reorders definitions that already held the column.
                if (updateExistFieldSeqParamList.size() > 0) {
                    String updateSeqSql = "UPDATE T_SCMC_RPT_CF_COLS SET FSEQ=? WHERE FENTRYID=?";
                    DB.executeBatch(DBRoute.of("scm"), updateSeqSql, updateExistFieldSeqParamList);
                }
            } catch (Exception e) {
                // The exception is not rethrown, so callers can learn of the failure only from the
                // log.
                h.markRollback();
                logger.info(new StringBuilder(fieldLog).append("  updated fail.").append(e.getMessage()).toString());
            } finally {
                if (h != null) {
                    h.close();
                }
            }

        } catch (Exception e) {
            logger.info(new StringBuilder(fieldLog).append("  occer exp.").append(e.getMessage()).toString());
        }


    }

    public String getModifyDateUpdate() {
        return modifyDateUpdate;
    }

    public void setModifyDateUpdate(String modifyDateUpdate) {
        this.modifyDateUpdate = modifyDateUpdate;
    }

    public String getReportFieldEntity() {
        return reportFieldEntity;
    }

    public void setReportFieldEntity(String reportFieldEntity) {
        this.reportFieldEntity = reportFieldEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public void setReportSign(String reportSign) {
        this.reportSign = reportSign;
    }

    public void setNewField(String newField) {
        this.newField = newField;
    }

    public void setFullSrcCol(String fullSrcCol) {
        this.fullSrcCol = fullSrcCol;
    }

    public void setDataSegOrg(String dataSegOrg) {
        this.dataSegOrg = dataSegOrg;
    }

    public void setDataSegOrgName(String dataSegOrgName) {
        this.dataSegOrgName = dataSegOrgName;
    }

    /**
     * 数据源定义
     */
    public class DataSourceInfo {

        /**
         * init overwrites every default here except afterField; these defaults matter only for an
         * instance that init never touched.
         */
        private String showRefProp = " ";

        private String showProp = "0";

        private String colName_CN = "";

        private String colName_TW = "";

        private String defShow = "1";

        private String calType = "C";

        /**
         * Null or empty means the new column goes at the end of each definition and existing
         * definitions are not reordered.
         */
        private String afterField;

        private String dataSegType;

        /**
         * afterField is left unchanged here, so it is set on its own through setAfterField.
         */
        private void init(String showRefProp, String showProp, String colName_CN, String colName_TW, String defShow, String calType, String dataSegType) {
            this.calType = calType;
            this.colName_CN = colName_CN;
            this.colName_TW = colName_TW;
            this.defShow = defShow;
            this.showProp = showProp;
            this.showRefProp = showRefProp;
            this.dataSegType = dataSegType;
        }


        public String getShowRefProp() {
            return showRefProp;
        }

        public String getShowProp() {
            return showProp;
        }

        public String getColName_CN() {
            return colName_CN;
        }

        public String getColName_TW() {
            return colName_TW;
        }

        public String getDefShow() {
            return defShow;
        }

        public String getCalType() {
            return calType;
        }

        public String getAfterField() {
            return afterField;
        }

        public String getDataSegType() {
            return dataSegType;
        }

        /**
         * 插入位置，非必填
         *
         * @param afterField 新字段排在该字段之后
         */
        public void setAfterField(String afterField) {
            this.afterField = afterField;

        }
    }

    public String getSrcCol() {
        return srcCol;
    }

    public void setSrcCol(String srcCol) {
        this.srcCol = srcCol;
    }

    /**
     * Joins the four keys with "||"; with the defaults it gives
     * "sm_salprofitmidresult||im_saloutbill||sm_salgrossprofitrptx||salgrossprofitrate".
     */
    @Override
    public String toString() {
        return new StringBuilder(reportFieldEntity).append("||").append(srcEntity).append("||")
                .append(reportSign).append("||").append(newField).toString();
    }

    /**
     * Returns seq updates that move newField right after afterField in definitions that already
     * hold it. It reads their rows ordered by FID and seq, groups them by FID, and hands each
     * group to calcSeqUpdate.
     */
    private List<Object[]> buildUpdateExistFieldSeqParams(List<Long> existSrcFids) {
        List<Object[]> result = new LinkedList<>();
        // Returns an empty list when there is nothing to reorder or no afterField is set; this
        // also avoids building an empty IN list.
        if (existSrcFids.isEmpty() || dataSourceInfo == null || StringUtils.isEmpty(dataSourceInfo.getAfterField())) {
            return result;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < existSrcFids.size() - 1; i++) {
            in.append(existSrcFids.get(i)).append(",");
        }
        in.append(existSrcFids.get(existSrcFids.size() - 1));
        String sql = "SELECT FID,FSEQ,FENTRYID,FREPO_COL FROM T_SCMC_RPT_CF_COLS WHERE FID IN (" + in + ") ORDER BY FID,FSEQ";
        DB.query(DBRoute.of("scm"), sql, rs -> {
            // The flush on the first row sees empty lists, and calcSeqUpdate ignores those.
            Long curFid = -1L;
            final List<long[]> entryIds = new ArrayList<>(32);
            final List<String> cols = new ArrayList<>(32);
            while (rs.next()) {
                Long fid = rs.getLong("FID");
                if (!fid.equals(curFid)) {
                    this.calcSeqUpdate(entryIds, cols, result);
                    entryIds.clear();
                    cols.clear();
                    curFid = fid;
                }
                // Each pair is stored as {entry id, current seq}.
                entryIds.add(new long[] {rs.getLong("FENTRYID"), rs.getInt("FSEQ")});
                cols.add(rs.getString("FREPO_COL"));
            }
            // Flushes the last group, which no FID change closes.
            this.calcSeqUpdate(entryIds, cols, result);
            return null;
        });

        return result;
    }

    /**
     * Moves the newField row to just after the afterField row, renumbers the rows 1 to n in order,
     * and emits only changed seqs. For example, with cols [A,N,B,C] at seqs 1 to 4 and afterField
     * C, the new order is [A,B,C,N], so B becomes 2, C becomes 3 and N becomes 4, while A is
     * unchanged.
     */
    private void calcSeqUpdate(List<long[]> entryIds, List<String> cols, List<Object[]> result) {
        if (entryIds.isEmpty()) {
            return;
        }
        // indexOf finds the first occurrence, so only the first matching row of each column is
        // considered.
        int srcIdx = cols.indexOf(newField);
        int dstIdx = cols.indexOf(dataSourceInfo.getAfterField());
        // Nothing to do when either column is absent, or when newField already sits at the index
        // just after the after field.
        if (srcIdx < 0 || dstIdx < 0 || srcIdx == dstIdx + 1) {
            return;
        }
        List<long[]> newOrder = new ArrayList<>(entryIds);
        long[] moved = newOrder.remove(srcIdx);
        List<String> newCols = new ArrayList<>(cols);
        newCols.remove(srcIdx);
        // The index is computed again because removing the moved row shifts every later index down
        // by one when newField came before afterField.
        int newDstIdx = newCols.indexOf(dataSourceInfo.getAfterField());
        newOrder.add(newDstIdx + 1, moved);
        for (int i = 0; i < newOrder.size(); i++) {
            int newSeq = i + 1;
            // Rows whose seqs were not already a contiguous run from 1 are normalised too, since
            // every position is compared against its stored seq.
            if (newSeq != (int) newOrder.get(i)[1]) {
                result.add(new Object[] {newSeq, newOrder.get(i)[0]});
            }
        }
    }
}
