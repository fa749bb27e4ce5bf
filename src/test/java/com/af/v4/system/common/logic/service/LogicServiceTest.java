/*
 * Integration tests that start the whole application on port 18080 with test Logic scripts, three
 * in-memory H2 databases and a discovery entry named self pointing back at this server. They then
 * exercise LogicService end to end. deleteCache needs a reachable Redis server.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.resource.constant.CacheKey;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each H2 URL creates table T with one NAME row naming its own database, so a query's result shows
 * which source served it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18080",
        "logic.dir=classpath:test-logic/",
        "application.values.region=north",
        "spring.datasource.url=jdbc:h2:mem:main;INIT=CREATE TABLE IF NOT EXISTS T AS SELECT 'default' NAME",
        "logic.datasource.a=jdbc:h2:mem:a;INIT=CREATE TABLE IF NOT EXISTS T AS SELECT 'a' NAME",
        "logic.datasource.b=jdbc:h2:mem:b;INIT=CREATE TABLE IF NOT EXISTS T AS SELECT 'b' NAME",
        "spring.cloud.discovery.client.simple.instances.self[0].uri=http://localhost:18080"})
class LogicServiceTest {
    @Autowired
    private LogicService logicService;

    @Test
    void has() {
        assertTrue(logicService.has("calc"));
        assertFalse(logicService.has("nope"));
    }

    @Test
    void runComputesFromDataResourceAndEnv() {
        // Input a=1 yields sum 3, and region comes from application.values.region set above.
        Map<?, ?> result = (Map<?, ?>) logicService.run("calc", new JSONObject("{\"a\":1}"));
        assertEquals(3, result.get("sum"));
        assertEquals("north", result.get("region"));
    }

    @Test
    void runWithString() {
        // Non-JSON text is trimmed and wrapped under xml, and an object passes through. An object
        // holding only data is unwrapped, with the original text kept as standardData. An object
        // with data plus other keys is left as is, an array is wrapped under arr, and a bare
        // number is rejected.
        assertEquals("{\"xml\":\"<a/>\"}", logicService.run("echo", " <a/> ").toString());
        assertEquals("{\"x\":1}", logicService.run("echo", "{\"x\":1}").toString());
        JSONObject unwrapped = (JSONObject) logicService.run("echo", "{\"data\":{\"x\":1}}");
        assertEquals(1, unwrapped.get("x"));
        assertEquals("{\"data\":{\"x\":1}}", unwrapped.get("standardData"));
        assertTrue(((JSONObject) logicService.run("echo", "{\"data\":{\"x\":1},\"y\":2}")).has("data"));
        assertEquals("{\"arr\":[1,2]}", logicService.run("echo", "[1,2]").toString());
        assertThrows(IllegalArgumentException.class, () -> logicService.run("echo", "42"));
    }

    @Test
    void runExpression() {
        assertEquals(3, logicService.runExpression("data.x + 1", Map.of("data", new JSONObject("{\"x\":2}"))));
    }

    @Test
    void failures() {
        // The outer exception keeps its own script path and nests the LogicException thrown by
        // fail.
        LogicException outer = assertThrows(LogicException.class, () -> logicService.run("outer", new JSONObject()));
        assertEquals("outer.logic", outer.getLogicPath());
        assertEquals("fail", outer.getLogicException().getLogicName());
        LogicException missing = assertThrows(LogicException.class, () -> logicService.run("callMissing", new JSONObject()));
        assertEquals("Logic[nope]不存在", missing.getMessage());
    }

    @Test
    void runOnDataSource() {
        JSONObject none = new JSONObject();
        // An explicit name beats the Logic's declared source (rowsA with b reads b). A declared
        // source applies otherwise, a withDataSource binding applies when neither is given, and
        // with none the default is used.
        assertEquals(rows("a"), logicService.run("rows", none, "a"));
        assertEquals(rows("a"), logicService.run("rowsA", none));
        assertEquals(rows("b"), logicService.run("rowsA", none, "b"));
        assertEquals(rows("a"), DynamicDataSource.withDataSource("a", () -> logicService.run("rows", none)));
        assertEquals(rows("default"), logicService.run("rows", none));
    }

    private static List<Map<String, Object>> rows(String name) {
        return List.of(Map.of("NAME", name));
    }

    @Test
    void runAsync(@Autowired JdbcTemplate jdbcTemplate) {
        jdbcTemplate.execute("create table job(name varchar)");
        // With result set the insert commits and returns it; without it the run fails, join wraps
        // that in CompletionException, and the row is rolled back.
        assertEquals("ok", logicService.runAsync("insert", new JSONObject("{\"name\":\"kept\",\"result\":\"ok\"}")).join());
        assertThrows(CompletionException.class, () -> logicService.runAsync("insert", new JSONObject("{\"name\":\"gone\"}")).join());
        assertEquals(List.of("kept"), jdbcTemplate.queryForList("select name from job", String.class));
        // Blank names and null params are rejected before any future is returned.
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("", new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("insert", (JSONObject) null));
    }

    @Test
    void remoteRun() {
        // Calls travel over HTTP via the self entry back to this server; a remote failure's path
        // is the request URL.
        assertEquals(3, logicService.remoteRun("self", "calc", "{\"a\":1}").get("sum"));
        assertEquals(4, logicService.remoteRun("self", "calc", new JSONObject("{\"a\":2}")).get("sum"));
        LogicException failed = assertThrows(LogicException.class, () -> logicService.remoteRun("self", "fail", "{}"));
        assertEquals("http://self/logic/fail", failed.getLogicPath());
    }

    @Test
    void deleteCache(@Autowired StringRedisTemplate redis) {
        String own = CacheKey.getLogicDataCacheKey("calc", "1");
        // calcX shares the text prefix logic:data:calc, so its key surviving shows deletion covers
        // only calc's own keys.
        String other = CacheKey.getLogicDataCacheKey("calcX", "1");
        redis.opsForValue().set(own, "x");
        redis.opsForValue().set(other, "x");
        logicService.deleteCache("calc");
        assertFalse(redis.hasKey(own));
        assertTrue(redis.hasKey(other));
    }
}
