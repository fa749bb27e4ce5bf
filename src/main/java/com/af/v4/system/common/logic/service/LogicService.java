/*
 * Runs named logic scripts and reports on each run. run looks up a logic resource by name, picks a
 * data source and builds a parameter map from plugin entries plus data, log, ENV, RESOURCE and the
 * service itself. It then evaluates the script source through Expression inside logicMonitor,
 * which binds the data source, times the call, logs by duration and turns failures into
 * LogicException. runAsync limits concurrency with a semaphore and runs each call on a virtual
 * thread inside its own programmatic transaction. remoteRun sends a call to another service
 * through a Feign client and reuses the same monitoring and exception wrapping.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class); // 在定义的logic中，需要用log来记录信息
    /**
     * Each task gets a fresh virtual thread and nothing is queued, so the only limit on async
     * concurrency is the semaphore acquired in runAsync.
     */
    private static final Executor ASYNC_LOGIC_VIRTUAL_EXECUTOR = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("logic-async-run").factory()
    );
    /**
     * Static, so it is shared JVM-wide by every runAsync caller that passes no semaphore: at most
     * four such runs hold a permit at once.
     */
    private static final Semaphore DEFAULT_ASYNC_LOGIC_SEMAPHORE = new Semaphore(4);

    private final LogicNewTranService logicNewTranService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final LogicMapper logicMapper;
    private final ApplicationUtils applicationUtils;
    private final RedisService redisService;
    private final PlatformTransactionManager transactionManager;

    public LogicService(LogicNewTranService logicNewTranService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory, LogicMapper logicMapper, ApplicationUtils applicationUtils, RedisService redisService, PlatformTransactionManager transactionManager) {
        this.logicNewTranService = logicNewTranService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.transactionManager = transactionManager;
    }

    /**
     * 检查logic数据源：优先取由调用方传入的数据源，若无则取数据表{LOGIC}中logic声明的数据源，若数据表也无人工声明，则取当前请求线程中上下文的数据源
     */
    private static String getDataSourceName(String dataSourceName, LogicMapper.LogicResource resource) {
        // Example: with a null argument and no data source declared on the resource, the data
        // source bound to the current thread is used.
        return dataSourceName != null ? dataSourceName : (resource.getDataSource() != null ? resource.getDataSource() : DynamicDataSource.getDataSource());
    }

    /**
     * 是否存在名字为{name}的Logic
     *
     * @param logicName 逻辑名
     * @return true - 存在<br>false - 不存在
     */
    public boolean has(String logicName) {
        return logicMapper.hasResource(logicName);
    }

    /**
     * 调用名字为{logicName}的Logic
     *
     * @param logicName      逻辑名
     * @param param          参数
     * @param dataSourceName 数据源，优先级高于数据表{LOGIC}中的声明
     * @return 返回结果
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        // The alias, not logicName, is what appears in logs and in the wrapped exception.
        String name = resource.getAlias();
        // The cache flag is only logged here; nothing in this method reads or writes a cache.
        boolean cache = resource.isCache();
        String dataSource = getDataSourceName(dataSourceName, resource);
        LOGGER.info("执行Logic[{}]，useCache: {}，params: {}，dataSource：{}", name, cache, param, dataSource);
        // Deprecation warnings are emitted only when the environment type is LOCAL.
        if (applicationUtils.getEnvType() == EnvType.LOCAL && resource.isDeprecated()) {
            String replacedBy = resource.getReplacedBy();
            if (replacedBy != null) {
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除，请迁移到新API[{}]", name, replacedBy);
            } else {
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除", name);
            }
        }
        String source = resource.getSource();
        // Copies the plugin map, so the puts below do not change the shared map; these keys
        // overwrite any plugin entry with the same name.
        Map<String, Object> params = new HashMap<>(PluginMapper.getPluginMap());
        // 以下参数优先级高于插件map
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // Exposing this service lets a script call other logic, for example through logic.run.
        params.put("logic", this);
        // The supplier is deferred, so the expression is evaluated only after logicMonitor has
        // bound the data source.
        return logicMonitor(name, resource.getPath(), dataSource,
                param.toString(), () -> runExpression(source, params));
    }

    /**
     * 调用名字为{logicName}的Logic
     *
     * @param logicName 逻辑名
     * @param param     参数
     * @return 返回结果
     */
    public Object run(String logicName, JSONObject param) {
        // A null data source falls back to the resource's declared data source, then to the thread
        // context.
        return run(logicName, param, null);
    }

    /**
     * 调用名字为{logicName}的Logic
     *
     * @param logicName 逻辑名
     * @param paramStr  参数字符串，必须由JSON或XML格式组成
     * @return 返回结果
     * @apiNote 由{@link #buildLogicParams(String)}对{@code paramStr}进行处理
     */
    public Object run(String logicName, String paramStr) {
        return run(logicName, buildLogicParams(paramStr));
    }

    /**
     * 异步调用Logic。
     *
     * @param logicName Logic 名称。
     * @param param     Logic 参数。
     * @return 返回异步执行的 Logic 结果，类型为 {@link CompletableFuture}。
     */
    public CompletableFuture<Object> runAsync(String logicName, JSONObject param, Semaphore semaphore) {
        // Arguments are checked before a permit is taken, so rejected calls never hold a permit.
        if (logicName == null || logicName.isEmpty()) {
            throw new IllegalArgumentException("Logic 名称不能为空");
        }
        if (param == null) {
            throw new IllegalArgumentException("参数不能为空");
        }
        Semaphore finalSemaphore = Objects.requireNonNullElse(semaphore, DEFAULT_ASYNC_LOGIC_SEMAPHORE);
        try {
            // Blocks the calling thread, not a virtual thread, until a permit is free; with the
            // default semaphore a fifth concurrent caller waits here.
            finalSemaphore.acquire();
            // The permit is released in whenComplete on success and on failure alike; the returned
            // stage still carries the original result or exception.
            return CompletableFuture
                    .supplyAsync(() -> runWithTransaction(() -> this.run(logicName, param)), ASYNC_LOGIC_VIRTUAL_EXECUTOR)
                    .whenComplete((result, throwable) -> {
                        finalSemaphore.release();
                        if (throwable != null) {
                            LOGGER.error("异步 Logic 执行失败. Logic 名称: {}, 参数: {}", logicName, param, throwable);
                        }
                    });
        } catch (InterruptedException e) {
            LOGGER.error("线程中断异常. Logic 名称: {}", logicName, e);
            Thread.currentThread().interrupt(); // 重新设置线程中断状态
            throw new ServiceException("线程被中断");
        }
    }

    /**
     * 异步调用Logic。
     *
     * @param logicName Logic 名称。
     * @param param     Logic 参数。
     * @return 返回异步执行的 Logic 结果，类型为 {@link CompletableFuture}。
     */
    public CompletableFuture<Object> runAsync(String logicName, JSONObject param) {
        // Null selects the shared default semaphore of four permits.
        return runAsync(logicName, param, null);
    }

    /**
     * 调用名字为{logicName}的Logic
     *
     * @param logicName 逻辑名
     * @param paramStr  参数字符串，必须由JSON或XML格式组成
     * @return 返回结果
     * @apiNote 由{@link #buildLogicParams(String)}对{@code paramStr}进行处理
     */
    public CompletableFuture<Object> runAsync(String logicName, String paramStr) {
        return runAsync(logicName, buildLogicParams(paramStr));
    }

    /**
     * 远程调用名字为{logicName}的logic
     *
     * @param serviceName 服务名
     * @param logicName   逻辑名
     * @param params      参数
     * @return 返回结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("远程调用{}的Logic[{}]，参数：{}", serviceName, logicName, params);
        // The URL serves only as the path in error reports; a null data source is passed, and the
        // result is cast to JSONObject after logicMonitor returns.
        return (JSONObject) logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, null,
                params, () -> {
                    // The Feign client is resolved on each call from the service name.
                    RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
                    R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
                    return logicResult.parseResponseJson();
                });
    }

    /**
     * 远程调用名字为{logicName}的logic
     *
     * @param serviceName 服务名
     * @param logicName   逻辑名
     * @param params      参数
     * @return 返回结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * 执行表达式
     */
    public Object runExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }

    /**
     * 构建Logic调用参数
     *
     * @param paramStr 参数字符串，若类型为JSONArray，将自动封装为JSONObject传递至Logic，字段名为arr
     * @return 参数JSONObject
     */
    private JSONObject buildLogicParams(String paramStr) {
        JSONObject param = null;
        // Trimming keeps surrounding whitespace from defeating the XML check below.
        paramStr = paramStr.trim();
        // Anything that starts with "<" and ends with ">" is treated as XML without parsing and
        // handed to the logic under the key xml.
        if (paramStr.startsWith("<") && paramStr.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", paramStr);
        } else {
            // nextValue reads only the first JSON value; a bare string or number reaches the final
            // else and is rejected.
            Object json = new JSONTokener(paramStr).nextValue();
            if (json instanceof JSONObject jsonObj) {
                param = jsonObj;
                // Example: {"data":{"a":1}} becomes {"a":1,"standardData":"{\"data\":{\"a\":1}}"}.
                // But {"data":{"a":1},"b":2}, or a data value that is not an object, is passed on
                // unchanged.
                if (!param.isNull("data") && param.keySet().size() == 1) {
                    Object dataParam = param.get("data");
                    // 仅含data且data为JSONObject时，以data作为参数，并保留原始报文到standardData
                    if (dataParam instanceof JSONObject) {
                        param = (JSONObject) dataParam;
                        // The original text is parsed again, so standardData holds the full
                        // original object and not the inner object being modified.
                        param.put("standardData", new JSONObject(paramStr).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                param = new JSONObject();
                // Example: [1,2] becomes {"arr":[1,2]}.
                param.put("arr", jsonArray);
            } else {
                throw new IllegalArgumentException("参数必须为JSON对象、JSON数组或XML格式：" + paramStr);
            }
        }
        return param;
    }

    /**
     * 封装Logic调用的处理耗时
     */
    private Object logicMonitor(String name, String path, String dataSource,
                                String params, Supplier<Object> business) {
        long begin = System.currentTimeMillis();
        try {
            // The data source stays bound only while the supplier runs.
            return DynamicDataSource.withDataSource(dataSource, business);
        } catch (Exception e) {
            // Every Exception, including one raised inside the script or the remote call, leaves
            // as a LogicException carrying the name, path and parameters.
            throw buildServiceException(name, path, params, e);
        } finally {
            long time = System.currentTimeMillis() - begin;
            String engMessage = "Logic[" + name + "]处理耗时:" + time + "ms";
            // Example: a 5000 ms run is logged at warn, 8000 ms or more at error, and anything
            // under 4000 ms at info.
            if (time >= 8000) {
                LOGGER.error(engMessage);
            } else if (time >= 4000) {
                LOGGER.warn(engMessage);
            } else {
                LOGGER.info(engMessage);
            }
        }
    }

    private Object runWithTransaction(Supplier<Object> business) {
        // The default definition uses PROPAGATION_REQUIRED, so it joins a transaction already
        // bound to this thread or starts a new one.
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            Object result = business.get();
            transactionManager.commit(status);
            return result;
        } catch (Exception e) {
            // Rolls back and rethrows the same exception, usually the LogicException built by
            // logicMonitor.
            transactionManager.rollback(status);
            throw e;
        }
    }

    /**
     * 构建Logic相关异常信息
     *
     * @param logicName    Logic名
     * @param logicPath    Logic路径
     * @param logicParams  Logic参数
     * @param ex           其他异常
     * @return 实际应抛出的业务异常
     */
    private ServiceException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // Only the direct cause is examined, unwrapping one InvocationTargetException. Example: ex
        // wrapping an InvocationTargetException around a ServiceException keeps that exception's
        // message and code.
        Throwable cause = ex.getCause();
        if (cause instanceof InvocationTargetException targetException) {
            cause = targetException.getTargetException();
        }
        // LogicException is tested first because it is also a ServiceException; this branch passes
        // the inner logic exception along so nested logic failures stay chained.
        if (cause instanceof LogicException logicException) {
            return new LogicException(logicException.getMessage(), logicException.getCode(), ex, logicName, logicParams, logicPath, logicException);
        } else if (cause instanceof ServiceException serviceException) {
            return new LogicException(serviceException.getMessage(), serviceException.getCode(), ex, logicName, logicParams, logicPath);
        }
        // Reached when the cause is neither kind or is absent; ex itself is not inspected, only
        // its cause.
        return new LogicException(ex, logicName, logicParams, logicPath);
    }

    /**
     * 清除Logic缓存
     */
    public void deleteCache(String logicName) {
        // The "*" argument makes a key pattern that matches every cached entry for this logic, not
        // one key.
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, "*");
        Iterable<String> cacheKeyList = redisService.getKeys(cacheKey);
        // All keys matched by the pattern are deleted in one call.
        redisService.deleteList(cacheKeyList);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }
}
