/*
 * Before the upgrade SQL runs, this checks the sys route for any accounting-system row, and when
 * there is none it sets the currency_exchange_rate_upper parameter in the scm route's
 * t_msbd_dbparam table to 'false'. It updates the row if the key already exists and inserts one
 * otherwise. Any failure is logged and swallowed, and the caller gets back the same empty
 * UpgradeResult in every case.
 */
package kd.mpscmm.msbd.business.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.utils.DbUtil;

/**
 * @Description 本位币和汇率取值方式升级服务
 */
public class CurrencyExchangeRateUpgradeServiceImpl implements IUpgradeService {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(CurrencyExchangeRateUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        // Nothing is set on this result, so the caller sees the same outcome whether the parameter
        // changed, was left alone or failed to update.
        UpgradeResult result = new UpgradeResult();
        DBRoute sys = new DBRoute("sys");
        try {
            // 无核算体系数据时，将后台参数置为 false
            try (final DataSet data = DbUtil.queryDataSet(CurrencyExchangeRateUpgradeServiceImpl.class.getName(), sys,
                "SELECT top 1  fid FROM t_bd_accountingsys_base");) {
                // Only an empty accounting-system table triggers the change; if even one row
                // exists, the parameter is left untouched.
                if (!data.hasNext()) {
                    DBRoute scm = new DBRoute("scm");
                    try (final DataSet exitRow = DbUtil.queryDataSet(CurrencyExchangeRateUpgradeServiceImpl.class.getName(),
                        scm, "SELECT fid FROM t_msbd_dbparam where fkey = 'currency_exchange_rate_upper' ");) {
                        // Updating an existing key instead of always inserting keeps a single
                        // parameter row per key when the upgrade runs again.
                        if (exitRow.hasNext()) {
                            DbUtil.execute(scm,
                                "update t_msbd_dbparam set fvalue = 'false' where fkey = 'currency_exchange_rate_upper' ");
                        } else {
                            String sql = "insert into t_msbd_dbparam(fid,fkey,fvalue) values(?,?,?)";
                            Object[] values = new Object[] {DB.genLongId("t_msbd_dbparam"),
                                MsbdDbParamConst.CURRENCY_EXCHANGE_RATE_UPPER, "false"};
                            DbUtil.execute(scm, sql, values);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors from the queries or the writes end here and are only logged, so the upgrade
            // carries on.
            logger.error("升级本位币和汇率取值方式后台参数失败", e);
        }
        return result;
    }
}
