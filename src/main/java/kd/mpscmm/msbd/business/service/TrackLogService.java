/*
 * Records operation traces to the "msbd_tracklog" entity without blocking the caller. Each public
 * method builds a TrackLogInfo with a type (start, mid or end) and a level. Its constructor runs
 * on the calling thread and captures the caller's class, method and line from the stack, the user
 * id, the trace id and the time. saveTrackLog hands the record to the SCMC track-log thread pool.
 * There, the pool thread checks "msbd_logmanage" for a registration matching the appId, the
 * service class name and the level, and only then serializes and saves it. Failures at any step
 * are logged and never thrown to the caller.
 */
package kd.mpscmm.msbd.business.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志服务
 *
 */
public class TrackLogService {

    private final static Log log = LogFactory.getLog(TrackLogService.class);

    /** 类型 */
    private static final String TYPE_START = 	"start";
    /**
     * Shared by info, warn and error, which differ only in level; start and end are used only by
     * startInfo and endInfo.
     */
    private static final String TYPE_MID = 		"mid";
    private static final String TYPE_END = 		"end";

    /** 级别 */
    private static final String LEVEL_INFO = 	"info";
    /**
     * Levels are compared with logwritelevel in checkEnableLogging using the "match" operator.
     */
    private static final String LEVEL_WARN = 	"warn";
    private static final String LEVEL_ERROR = 	"error";


    /** 被记录的服务类 */
    private Class<?> classValue = null;

    /** appid */
    private String appId = "";

    /**
     * The class name serves two purposes: it locates the caller's frame in the stack, and it is
     * the mskey used to look up logging registration. With a null class, nothing is ever saved,
     * because the pool thread fails at getName inside its try block and only logs the exception.
     */
    public TrackLogService(Class<?> classValue, String appId) {
        this.classValue = classValue;
        this.appId = appId;
    }

    /**
     * 保存入参信息
     */
    public void startInfo(String methodParams) {
        // Built here on the caller's thread; built on the pool thread, the stack trace would hold
        // no frame of the service class.
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(TYPE_START);
        trackLogInfo.setLevel(LEVEL_INFO);
        // Only startInfo fills methodParams; the other methods put their text in trackLog.
        trackLogInfo.setMethodParams(methodParams);

        saveTrackLog(trackLogInfo);
    }

    /**
     * 保存运行信息
     */
    public void info(String trackLog) {
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(TYPE_MID);
        trackLogInfo.setLevel(LEVEL_INFO);
        trackLogInfo.setTrackLog(trackLog);

        saveTrackLog(trackLogInfo);
    }

    /**
     * 保存运行警告信息
     */
    public void warn(String trackLog) {
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(TYPE_MID);
        trackLogInfo.setLevel(LEVEL_WARN);
        trackLogInfo.setTrackLog(trackLog);

        saveTrackLog(trackLogInfo);
    }

    /**
     * 保存错误信息
     */
    public void error(String trackLog) {
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(TYPE_MID);
        trackLogInfo.setLevel(LEVEL_ERROR);
        trackLogInfo.setTrackLog(trackLog);

        saveTrackLog(trackLogInfo);
    }

    /**
     * 保存出参信息
     */
    public void endInfo(String trackLog) {
        // Marks the close of the call; it carries the result text as trackLog, with level info.
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(TYPE_END);
        trackLogInfo.setLevel(LEVEL_INFO);
        trackLogInfo.setTrackLog(trackLog);

        saveTrackLog(trackLogInfo);
    }

    /**
     * 新建线程保存日志
     */
    private void saveTrackLog(TrackLogInfo trackLogInfo) {
        // The registration check and the save both run on the pool thread, so the caller never
        // waits for the cache lookup or the database write.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String level = trackLogInfo.getLevel();
                    // Checked again for each record, so a change in log management applies to
                    // records queued after it is loaded.
                    boolean checkEnableLogging = checkEnableLogging(appId, classValue.getName(), level);
                    if (!checkEnableLogging) {
                        log.info("未在日志管理中注册应用：{}中的服务：{}", appId, classValue.getName());
                        return;
                    }

                    DynamicObject trackLogDyn = trackLogInfo.seriaTrackLogInfo();
                    SaveServiceHelper.save(new DynamicObject[]{trackLogDyn});
                } catch (Exception e) {
                    // 日志记录保存抛出异常，不影响主流程处理
                    log.error("msbd_tracklog seria and save failer", e);
                }
            }
        };
        // If getting the pool or submitting the task fails, the record is dropped and only the
        // exception is logged.
        try {
            // 使用线程池执行操作日志
            SCMCThread trackLogThread = SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG);
            trackLogThread.execute(runnable);
        } catch (Exception e) {
            log.error(e);
            // 日志记录保存抛出异常，不影响主流程处理
        }
    }

    /**
     * 查询日志管理中是否启用该服务在该级别的日志记录
     */
    private boolean checkEnableLogging(String appNumber, String msKey, String level) {
        // Needs an msbd_logmanage row for this app with an entry whose mskey is the class name and
        // whose logwritelevel matches the level.
        QFilter filter = new QFilter("appnumber", "=", appNumber);
        filter.and("entry.mskey", "=", msKey);
        filter.and("entry.logwritelevel", "match", level);

        Map<Object, DynamicObject> logManageData = BusinessDataServiceHelper.loadFromCache("msbd_logmanage",
                "id", filter.toArray());
        boolean flag = false;
        // Any non-empty result enables logging; the ids loaded are not otherwise used.
        if (logManageData != null && logManageData.size() > 0) {
            flag = true;
        }
        return flag;
    }

            /**
             * 操作日志信息
             */
        public class TrackLogInfo {

            /** 类型 */
            private String type;
            /** 日期时间 */
            private Date dateTime;
            /** 操作人 */
            private Long user;
            /** AppId */
            private String appId;
            /** 调用者代码位置 */
            private String invokedCodePosition;
            /** 代码位置 */
            private String codePosition;
            /** 类名称 */
            private String className;
            /** 方法名称 */
            private String methodName;
            /** 方法参数 */
            private String methodParams;
            /** 操作记录 */
            private String trackLog;
            /** 追踪Id */
            private String traceId;
            /** 级别 info, warn, error*/
            private String level;


            /**
             * Frames of the current thread start with getStackTrace itself, this constructor and
             * the TrackLogService method. The loop takes the first frame whose class name equals
             * classValue's exactly, so an inner or anonymous class such as "a.B$1" does not match
             * "a.B", and the caller fields stay empty. When classValue is null or blank, or no
             * stack is available, the constructor returns early and leaves every field null,
             * including user, time and appId.
             */
            public TrackLogInfo() {
                // classValue未设置则不记录日志
                if (classValue == null) {
                    return;
                }
                // 判断是否设置类路径，未路径则不记录
                String classValueName = classValue.getName();
                if (StringUtils.isBlank(classValueName)) {
                    return;
                }

                String classNameStr = "";
                String methodNameStr = "";
                String codePositionStr = "";
                String invokedCodePositionStr = "";

                StackTraceElement[] stackTraces = null;
                try {
                    stackTraces = Thread.currentThread().getStackTrace();
                } catch(Exception e) {
                    // 日志记录未获取到调用信息
                    log.error("msbd_tracklog Thread getStackTrace failer", e);
                }

                if (stackTraces == null || stackTraces.length == 0) {
                    // 未获取到调用信息，则不记录日志
                    return;
                }

                for(int i=0; i < stackTraces.length; i++) {

                    StackTraceElement stackTrace = stackTraces[i];
                    if (stackTrace == null) {
                        continue;
                    }

                    String className = stackTrace.getClassName();
                    String methodName = stackTrace.getMethodName();

                    if (classValueName.equals(className)) {
                        classNameStr = className;
                        methodNameStr = methodName;

                        // Produces text such as "com.x.Foo.run()[42]".
                        codePositionStr = classNameStr + '.' + methodNameStr + "()[" + stackTrace.getLineNumber() + ']';
                        break;
                    }
                }

                // 获取操作人
                Long userID = 0L;
                String traceID = " ";
                try{
                    RequestContext requestContext = RequestContext.get();
                    if (requestContext != null) {
                        String userId = requestContext.getUserId();
                        if (StringUtils.isNotBlank(userId)) {
                            // A non-numeric user id throws here; the catch below leaves userID at
                            // 0 and traceID at its default, because the trace id line is skipped.
                            userID = Long.valueOf(userId);
                        }
                        traceID = requestContext.getTraceId();
                    }
                } catch (Exception e) {
                    // 日志记录打印请求上下文发生异常
                    log.error("RequestContext exception", e);
                }

                this.user = userID;
                this.traceId = traceID;
                this.dateTime = new Date();
                // Copies the outer service's appId, since this inner class's own appId field
                // shadows it.
                this.appId = TrackLogService.this.appId;

                this.invokedCodePosition = invokedCodePositionStr;
                this.codePosition = codePositionStr;
                this.className = classNameStr;
                this.methodName = methodNameStr;
            }

            /**
             * 序列化日志信息
             * @return DynamicObject
             */
            public DynamicObject seriaTrackLogInfo() {
                DynamicObject trackLogDyn = BusinessDataServiceHelper.newDynamicObject("msbd_tracklog");
                trackLogDyn.set("type", getType());
                trackLogDyn.set("datetime", getDateTime());
                trackLogDyn.set("user", getUser());
                trackLogDyn.set("appid", getAppId());
                trackLogDyn.set("traceid", getTraceId());
                trackLogDyn.set("invokedcodeposition", getInvokedCodePosition());
                trackLogDyn.set("codeposition", getCodePosition());
                trackLogDyn.set("classname", getClassName());
                trackLogDyn.set("methodname", getMethodName());
                trackLogDyn.set("level", getLevel());

                String methodParams = getMethodParams();
                String trackLog = getTrackLog();
                // 数据库单字段长度相对较小，进行部分裁剪只做隐藏，并记录具体内容
                if (methodParams != null) {
                    // The short field keeps at most 50 characters plus "...", while the _tag field
                    // keeps the full text. A 40-character value is stored unchanged, and a
                    // 60-character one becomes its first 50 characters plus "...".
                    if (methodParams.length() < 500) {
                        if(methodParams.length() > 50) {
                            trackLogDyn.set("methodparam", methodParams.substring(0, 50) + "...");
                        } else {
                            trackLogDyn.set("methodparam", methodParams);
                        }
                        trackLogDyn.set("methodparam_tag", methodParams);
                    } else {
                        // Cutting at 500 and then at 50 gives the same first 50 characters as
                        // cutting at 50 directly.
                        String substring = methodParams.substring(0, 500) + "...";
                        trackLogDyn.set("methodparam", substring.substring(0, 50) + "...");
                        trackLogDyn.set("methodparam_tag", methodParams);
                    }
                }

                // The same trimming rule applies to the log text, with the full text in
                // tracklog_tag.
                if (trackLog != null) {
                    if (trackLog.length() < 500) {
                        if(trackLog.length() > 50) {
                            trackLogDyn.set("tracklog", trackLog.substring(0, 50) + "...");
                        } else {
                            trackLogDyn.set("tracklog", trackLog);
                        }
                        trackLogDyn.set("tracklog_tag", trackLog);
                    } else {
                        String substring = trackLog.substring(0, 500) + "...";
                        trackLogDyn.set("tracklog", substring.substring(0, 50) + "...");
                        trackLogDyn.set("tracklog_tag", trackLog);
                    }
                }
                return trackLogDyn;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public Date getDateTime() {
                return dateTime;
            }

            public void setDateTime(Date dateTime) {
                this.dateTime = dateTime;
            }

            /**
             * Holds 0 when no numeric user id was available at construction.
             */
            public Long getUser() {
                return user;
            }

            public void setUser(Long user) {
                this.user = user;
            }

            public String getAppId() {
                return appId;
            }

            public void setAppId(String appId) {
                this.appId = appId;
            }

            public String getCodePosition() {
                return codePosition;
            }

            public void setCodePosition(String codePosition) {
                this.codePosition = codePosition;
            }

            public String getClassName() {
                return className;
            }

            public void setClassName(String className) {
                this.className = className;
            }

            public String getMethodName() {
                return methodName;
            }

            public void setMethodName(String methodName) {
                this.methodName = methodName;
            }

            public String getMethodParams() {
                return methodParams;
            }

            public void setMethodParams(String methodParams) {
                this.methodParams = methodParams;
            }

            public String getTrackLog() {
                return trackLog;
            }

            public void setTrackLog(String trackLog) {
                this.trackLog = trackLog;
            }

            public String getTraceId() {
                return traceId;
            }

            public void setTraceId(String traceId) {
                this.traceId = traceId;
            }

            public String getLevel() {
                return level;
            }

            public void setLevel(String level) {
                this.level = level;
            }

            /**
             * The constructor always sets this to an empty string whenever it runs past its
             * early-return checks.
             */
            public String getInvokedCodePosition() {
                return invokedCodePosition;
            }

            public void setInvokedCodePosition(String invokedCodePosition) {
                this.invokedCodePosition = invokedCodePosition;
            }
        }
}
